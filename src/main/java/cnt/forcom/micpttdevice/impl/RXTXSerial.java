/*
 * Wraps one RXTX serial port. connect sets the given speed with 8 data bits, 1 stop bit and no
 * parity, opens the streams and registers a SerialReader. The reader collects incoming characters
 * and hands each chunk ending in CRLF to the single PortListener. writeln sends text with CRLF
 * appended, and close shuts the streams and the port.
 */
package cnt.forcom.micpttdevice.impl;

import gnu.io.CommPort;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RXTXSerial  {

    private PortListener portReceiveListener = null;
    private OutputStream out;
    private InputStream in;
    private SerialPort serialPort = null;

    /**
     * Only a SerialPort is configured. Any other CommPort leaves the streams unset, and writeln
     * then fails silently because it drops its exceptions.
     */
    void connect(CommPort commPort, int speed) throws Exception {
        if (commPort instanceof SerialPort) {
            serialPort = (SerialPort) commPort;
            serialPort.setSerialPortParams(speed,
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);
            out = serialPort.getOutputStream();
            in = serialPort.getInputStream();
            // The listener is added before data notification is enabled, so the first event
            // already has a handler.
            serialPort.addEventListener(new SerialReader(in));
            serialPort.notifyOnDataAvailable(true);
        }
    }

    public class SerialReader implements SerialPortEventListener {

        private InputStream in;
        /**
         * Kept across events, so a line split over several events is joined.
         */
        private StringBuilder sb = new StringBuilder();

        public SerialReader(InputStream in) {
            this.in = in;
        }

        /**
         * Delivers only text that contains CRLF, terminator included, then starts a new buffer;
         * any other text stays buffered.
         */
        private void sendEvent(String text) {
            if (text.contains("\r\n")) {
                if (portReceiveListener != null) {
                    portReceiveListener.stringReceived(text);
                }
                sb = new StringBuilder();
            }
        }

        @Override
        public void serialEvent(SerialPortEvent event) {
            try {
                int data;
                // Each byte becomes one char, and reading stops at the first CRLF. For incoming
                // "AB\r\nCD", "AB\r\n" is delivered and "CD" is left in the stream.
                while ((data = in.read()) > -1) {
                    sb.append((char) data);
                    String pending = sb.toString();
                    if (pending.contains("\r\n")) {
                        sendEvent(pending);
                        return;
                    }
                }
                String pending = sb.toString();
                sendEvent(pending);
            } catch (Exception e) {
                Logger.getLogger(RXTXSerial.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }

    public interface PortListener {
        void stringReceived(String message);
    }

    public void setPortReceiveListener(PortListener portReceiveListener) {
        this.portReceiveListener = portReceiveListener;
    }

    public void writeln(String line) {
        try {
            out.write((line + "\r\n").getBytes());
        } catch (Exception e) {
        }
    }
    
    /**
     * Closes the streams before the port, and does nothing if connect never received a SerialPort.
     */
    public void close() {
        if (serialPort != null) {
            try {
                out.close();
                in.close();
            } catch (IOException ex) {
                Logger.getLogger(RXTXSerial.class.getName()).log(Level.SEVERE, null, ex);
            }
            serialPort.close();
        }
    }

}
