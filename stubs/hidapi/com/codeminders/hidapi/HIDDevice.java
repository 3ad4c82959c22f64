/*
 * STAND-IN for com.codeminders.hidapi.HIDDevice: the virtual device's input reports are the
 * lines of a file or pipe, each as hex bytes, read in order.
 */
package com.codeminders.hidapi;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Parses each hex-byte line of a file into a report on a daemon thread and queues it, and
 * readTimeout takes the reports from that queue in order.
 */
public class HIDDevice {

    private final LinkedBlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();
    private final Thread reader;

    HIDDevice(String reportsPath) {
        reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new FileReader(reportsPath))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] hex = line.trim().split("\\s+");
                    byte[] report = new byte[hex.length];
                    for (int i = 0; i < hex.length; i++) {
                        report[i] = (byte) Integer.parseInt(hex[i], 16);
                    }
                    reports.add(report);
                }
            } catch (IOException ex) {
                System.err.println("HID stand-in: " + ex.getMessage());
            }
        }, "HID stand-in reports");
        reader.setDaemon(true);
        reader.start();
    }

    public String getManufacturerString() throws IOException {
        return "stand-in";
    }

    public String getProductString() throws IOException {
        return "virtual HID device";
    }

    public String getSerialNumberString() throws IOException {
        return "0";
    }

    /**
     * Does nothing in this stub, unlike hidapi, where it puts the device into blocking read mode.
     */
    public void enableBlocking() throws IOException {
    }

    /**
     * Gives the next report's length, or 0 when none comes within the timeout.
     */
    public int readTimeout(byte[] buf, int milliseconds) {
        try {
            byte[] report = reports.poll(milliseconds, TimeUnit.MILLISECONDS);
            if (report == null) {
                return 0;
            }
            int len = Math.min(buf.length, report.length);
            System.arraycopy(report, 0, buf, 0, len);
            return len;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    public void close() throws IOException {
        reader.interrupt();
    }
}
