/*
 * STAND-IN for com.codeminders.hidapi.HIDManager, for machines with no HID headset; tests and
 * runs here put stubs/hidapi ahead of the real library. It presents one virtual device, set by
 * system properties: hidapi.standin.vendor and hidapi.standin.product (for example 0x22B6 for
 * Imtradex, 0x0D8C for KD01M) and hidapi.standin.reports, a file or pipe whose lines are the
 * device's input reports as hex bytes ("01", "00 01"). No vendor property: no device.
 */
package com.codeminders.hidapi;

import java.io.IOException;

public class HIDManager {

    private static HIDManager instance;

    public static synchronized HIDManager getInstance() throws IOException {
        if (instance == null) {
            instance = new HIDManager();
        }
        return instance;
    }

    public HIDDeviceInfo[] listDevices() throws IOException {
        String vendor = System.getProperty("hidapi.standin.vendor");
        if (vendor == null) {
            return new HIDDeviceInfo[0];
        }
        return new HIDDeviceInfo[]{new HIDDeviceInfo(Integer.decode(vendor),
                Integer.decode(System.getProperty("hidapi.standin.product", "0x0001")))};
    }

    /**
     * Gives null when no listed device has these ids.
     */
    public HIDDevice openById(int vendor, int product, String serial) throws IOException {
        for (HIDDeviceInfo info : listDevices()) {
            if (info.getVendor_id() == vendor && info.getProduct_id() == product) {
                return new HIDDevice(System.getProperty("hidapi.standin.reports"));
            }
        }
        return null;
    }

    public void release() {
    }
}
