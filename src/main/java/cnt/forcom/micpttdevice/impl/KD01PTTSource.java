/*
 * Drives a serial push-to-talk console. It opens a port, reads XML-encoded maps from the device,
 * turns button messages into pressed or released calls on registered listeners, and sends LED
 * commands back. The constructor runs initComPort, which calls doConnect to wire an RXTXSerial
 * with this object as its line listener, and then starts a watchdog through initKATimer. Each line
 * the reader thread delivers goes through stringReceived into parseString, which refreshes
 * hConsoleLastKeepAlive on keep-alives. The watchdog reads that stamp and, once it is over 8 s
 * old, closes the port, reconnects and re-arms itself.
 */
package cnt.forcom.micpttdevice.impl;

import cnt.forcom.micpttdevice.PTTSource;
import cnt.forcom.utils.TimerPool;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.RXTXPort;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("FinalClass")
public class KD01PTTSource implements PTTSource, RXTXSerial.PortListener {

    private static final Logger logger = Logger.getLogger("Main");
    private static final int HC_SPEED = 57600;
    private final String portName;
    private RXTXSerial port;
    private final Collection<PTTSourceListener> listeners;
    /**
     * Each instance gets its own converter, which createXStream limits to maps of strings.
     */
    private final XStream xstream = createXStream();
    /**
     * Milliseconds of the last keep-alive or connect; written on the serial reader thread and read
     * by the watchdog task.
     */
    private long hConsoleLastKeepAlive = 0;

    /**
     * Denies every type first, then admits null, Map and its subtypes, and String. Any other type
     * named in the XML makes fromXML throw, and stringReceived catches and logs that.
     */
    private static XStream createXStream() {
        XStream xs = new XStream();
        xs.addPermission(NoTypePermission.NONE);
        xs.addPermission(NullPermission.NULL);
        xs.allowTypeHierarchy(Map.class);
        xs.allowTypes(new Class[]{String.class});
        return xs;
    }

    /**
     * Lists the serial port names RXTX knows. On Linux, when /dev/serial/by-path exists, that list
     * is replaced by the paths of the directory's entries.
     */
    public static String[] getPortList() {
        Enumeration ports = CommPortIdentifier.getPortIdentifiers();
        ArrayList<String> portList = new ArrayList<>();
        while (ports.hasMoreElements()) {
            CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
            if (port.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                portList.add(port.getName());
            }
        }

        String osName = System.getProperty("os.name");

        if (osName.contains("linux") || osName.contains("Linux")) {
            File dir = new File(File.separator + "dev" + File.separator + "serial" + File.separator + "by-path");
            if (dir.exists()) {
                portList.clear();
                File[] fs = dir.listFiles();
                for (File f : fs) {
                    portList.add(f.getPath());
                }
            }
        }

        return portList.toArray(new String[0]);
    }

    /**
     * Expects a map holding KEEP_ALIVE, or BUTTON and STATE. A keep-alive stamps the time, answers
     * LED:1,1 and ends. Otherwise BUTTON and STATE must both be present, though only STATE's value
     * is used; a case-sensitive PRESSED or RELEASED calls pressed or released on each listener in
     * registration order.
     */
    private void parseString(String message) {

        // A disallowed type or a non-map result throws here, and the exception passes up to
        // stringReceived.
        Map<String, String> content = (Map<String, String>) xstream.fromXML(message);

        if (content.get("KEEP_ALIVE") != null) {
            hConsoleLastKeepAlive = System.currentTimeMillis();
            port.writeln("LED:1,1");
            return;
        }

        String button = content.get("BUTTON");
        String state = content.get("STATE");

        if (button == null || state == null) {
            logger.log(Level.WARNING, "Malformed message: {0}", message);
            return;
        }

        if (state.contentEquals("PRESSED")) {
            for (PTTSourceListener e : listeners) {
                e.pressed();
            }
        } else if (state.contentEquals("RELEASED")) {
            for (PTTSourceListener e : listeners) {
                e.released();
            }
        } else {
            logger.log(Level.WARNING, "Button state unknown: {0}", state);
        }

    }

    /**
     * Same names as getPortList; PTTSourceFactory matches requested names against this list.
     */
    public static String[] getAvailablePTTSources() {
        return getPortList();
    }

    /**
     * Runs every 8000 ms. Example: last keep-alive at 10000, run at 18001, so 18000 < 18001 and
     * the port is closed and reopened under the same name. closePort removes this timer and keeps
     * the listeners, so initKATimer must run again afterwards.
     */
    private class KATimerTask extends TimerTask {

        @Override
        public void run() {
            long expTime = hConsoleLastKeepAlive;
            expTime += (8 * 1000);

            if (expTime < System.currentTimeMillis()) {
                logger.log(Level.SEVERE, "HConsole disconnected.");
                KD01PTTSource.this.closePort();
                try {
                    KD01PTTSource.this.initComPort(portName);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                }
                // Re-arms the timer that closePort removed. A failed reconnect leaves the stamp
                // more than 8 s old by the next run, so that run normally retries.
                KD01PTTSource.this.initKATimer();
            }
        }
    }

    /**
     * Registers the watchdog under this object as key, with first run and period both 8000 ms;
     * closePort removes it by the same key. An IllegalStateException from TimerPool is only
     * logged.
     */
    private void initKATimer() {
        try {
            TimerPool.addTimer(this, new KATimerTask(), 8000, 8000);
        } catch (IllegalStateException ise) {
            logger.log(Level.SEVERE, ise.getMessage());
        }
    }

    /**
     * Builds a fresh RXTXSerial for each connection and sets the listener before connect, so the
     * first lines already reach parseString. LED:1,1 is sent only after the optional check passes.
     */
    private void doConnect(CommPort commPort, boolean check) throws Exception {
        port = new RXTXSerial();
        port.setPortReceiveListener(KD01PTTSource.this);

        port.connect(commPort, HC_SPEED);

        port.writeln("LED:4,0");
        // The stamp is set before the wait, so only a keep-alive handled during the wait can move
        // it. Example: a keep-alive 350 ms into the wait gives time = 500 - 350 = 150, which is
        // accepted; with none, time is about 500 and the port is rejected.
        hConsoleLastKeepAlive = System.currentTimeMillis();

        if (check) {
            Thread.sleep(500);
            long time = (System.currentTimeMillis() - hConsoleLastKeepAlive);
            // No keep-alive in the last 300 ms of the wait: not a console.
            if (time >= 300) {
                KD01PTTSource.this.closePort();
                throw new NotRightPortException("Not right port.");
            }
        }
        port.writeln("LED:1,1");
    }

    /**
     * "Auto", in any case, tries the listed ports with the check in doConnect and stops at the
     * first that connects; a named port is tried alone without it. Failures are logged per port
     * and never rethrown, so the caller returns normally even when nothing connected.
     */
    private void initComPort(String portName) throws Exception {

        boolean auto = false;
        String[] portList = null;

        // The match is case-insensitive. The auto flag also turns on the keep-alive check in
        // doConnect.
        if (portName.equalsIgnoreCase("Auto")) {
            portList = getPortList();
            auto = true;
        } else {
            getPortList();
            portList = new String[]{portName};
        }

        String osName = System.getProperty("os.name");
        boolean isWindows = false;

        // On Windows the name is opened through CommPortIdentifier with a 2000 ms timeout.
        // Elsewhere the name is a device path that must exist and is opened with RXTXPort
        // directly.
        if (osName.contains("Windows") || osName.contains("windows")) {
            isWindows = true;
        }

        Exception lastException = null;
        for (String name : portList) {
            try {
                if (isWindows) {
                    CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(name);
                    CommPort commPort = portIdentifier.open(this.getClass().getName(), 2000);
                    doConnect(commPort, auto);
                } else {
                    File dev = new File(name);
                    if (!dev.exists()) {
                        throw new NoSuchPortException();
                    }
                    CommPort commPort = new RXTXPort(name);
                    doConnect(commPort, auto);
                }
                break;
            } catch (NoSuchPortException e) {
                logger.log(Level.SEVERE, "No such port: {0}.", name);
                lastException = e;
            } catch (PortInUseException e) {
                logger.log(Level.SEVERE, "Port in use.");
                lastException = e;
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage());
                lastException = e;
            }
        }
    }

    /**
     * The listener list is created before initComPort because parseString iterates it on the
     * reader thread as soon as a port connects. The watchdog starts even when no port opened, so
     * it keeps retrying portName.
     */
    protected KD01PTTSource(String portName) throws Exception {
        listeners = new LinkedList<>();
        this.portName = portName;

        initComPort(portName);
        initKATimer();
    }

    @Override
    public void addPTTSourceListener(PTTSourceListener l) {
        if (l == null) {
            throw new IllegalArgumentException("l == null");
        }
        listeners.add(l);
    }

    @Override
    public void removePTTSourceListener(PTTSourceListener l) {
        if (l == null) {
            throw new IllegalArgumentException("l == null");
        }
        listeners.remove(l);
    }

    /**
     * Does nothing while no port is open, for example between closePort and a reconnect; otherwise
     * sends LED:2,1 or LED:2,0.
     */
    @Override
    public void setPttLED(boolean state) {

        if (port == null) {
            return;
        }

        if (state) {
            port.writeln("LED:2,1");
        } else {
            port.writeln("LED:2,0");
        }
    }

    /**
     * The caller's close: the port, the watchdog and the listeners go.
     */
    @Override
    public void close() {
        closePort();
        listeners.clear();
    }

    /**
     * The timer is removed first so the watchdog stops. LED:1,0 is sent while the port is still
     * open. The listeners stay for the next connection.
     */
    private void closePort() {
        TimerPool.delTimer(this);
        if (port != null) {
            port.writeln("LED:1,0");
            port.close();
        }
        // With port null, setPttLED and a repeated closePort skip their writes.
        port = null;
    }

    /**
     * Runs on the serial reader thread for each line containing CRLF. Any exception from parsing
     * is logged as a warning with the raw message and never reaches the reader.
     */
    @Override
    public void stringReceived(String message) {
        try {
            parseString(message);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Button msg parsing error: {0}", message);
        }
    }

}
