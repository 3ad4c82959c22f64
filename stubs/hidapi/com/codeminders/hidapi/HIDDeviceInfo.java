/*
 * STAND-IN for com.codeminders.hidapi.HIDDeviceInfo: the ids of the virtual device that
 * HIDManager (stand-in) lists.
 */
package com.codeminders.hidapi;

public class HIDDeviceInfo {

    private final int vendorId;
    private final int productId;

    HIDDeviceInfo(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    public int getVendor_id() {
        return vendorId;
    }

    public int getProduct_id() {
        return productId;
    }

    @Override
    public String toString() {
        return String.format("HIDDeviceInfo [vendor_id=%04x, product_id=%04x, stand-in]", vendorId, productId);
    }
}
