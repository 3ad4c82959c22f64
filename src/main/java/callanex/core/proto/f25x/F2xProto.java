/*
 * Talks to the radio over a serial line in frames made of FEND, an address (0 going out, 1
 * expected back), a command, a payload length, the payload and a CRC8 over the preceding bytes;
 * FEND and FESC inside a sent payload are replaced by two-byte escapes. Each request method writes
 * one frame and then calls waitAnswer, which polls the single answer slot that serialEvent fills
 * through parseRxData as bytes arrive. The run loop finds and opens a port with connect, which
 * keeps the port only if an echo is answered. After that it sends an echo only when nothing was
 * written for a second, so ongoing requests also serve as keep-alives. Settings payloads are
 * turned into objects, and back into bytes, through RadioSettingsFactory.
 */
package callanex.core.proto.f25x;

import cnt.forcom.micpttdevice.impl.KD01PTTSource;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.RXTXPort;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import callanex.core.ProgressController;

/**
 * Singleton driver for a serial link to the radio. Its own thread keeps the link alive and
 * reconnects it. Request methods run on the caller's thread and share one answer slot, so each
 * exchange, a request and its answer, holds this instance's lock: only one is in flight at a time.
 */
public class F2xProto extends Thread implements SerialPortEventListener {

    private static final Logger logger = Logger
            .getLogger("Main");

    /**
     * Inside a payload FEND goes out as FESC TFEND and FESC as FESC TFESC; parseRxData turns these
     * pairs back into single bytes for every byte after the opening FEND.
     */
    public static final int FEND = 0xC0;
    public static final int FESC = 0xDB;
    public static final int TFEND = 0xDC;
    public static final int TFESC = 0xDD;

    // command
    public static final int C_ECHO = 0;
    public static final int C_INFO = 1;
    public static final int C_ERR = 2;
    /**
     * These are not commands but the status values found at index 4 of a C_ERR reply; C_ERR_OK is
     * the only one treated as success.
     */
    public static final int C_ERR_OK = 0;
    public static final int C_ERR_CRC = 1;
    public static final int C_ERR_UNKNW = 2;
    public static final int C_WRITE = 3;
    public static final int C_READ = 4;
    public static final int C_GEN_SETTINGS_GET = 0x30;
    public static final int C_GEN_SETTINGS_SAVE = 0x31;
    public static final int C_CH_SETTINGS_GET = 0x32;
    public static final int C_CH_SETTINGS_SAVE = 0x33;
    public static final int C_PROG = 5;
    public static final int C_RESET = 6;
    /**
     * The instance is created and started during class initialization, so the port search in run
     * begins as soon as any static member of the class is first used.
     */
    private static final F2xProto instance = new F2xProto();

    static {
        instance.start();
    }
    private static final F2xCRCCalculator crcCalculator = new F2xCRCCalculator();

    public static F2xProto getInstance() {
        return instance;
    }

    /**
     * Reflects the last echo result recorded by connect or the run loop, not a live check of the
     * port.
     */
    public static boolean isConnected() {
        if (instance != null) {
            return instance.connected;
        } else {
            return false;
        }
    }

    /**
     * Null becomes "auto", which lets run try every listed port; any other value makes it open
     * only the port whose name equals it exactly. The run loop reads the new value the next time
     * it scans for a port.
     */
    public static void setSelectedPort(String port) {
        if (instance != null) {
            if (port == null) {
                port = "auto";
            }
            instance.selectedPort = port;
        }
    }
    /**
     * Station name from the latest C_Info reply, refreshed by the run loop about once a second
     * while connected; it keeps its last value after a disconnect.
     */
    private static String info = "";

    public static String getInfo() {
        return info;
    }
    private boolean work = true;
    private boolean connected = false;
    private String selectedPort;
    private static final int PORT_SPEED = 9600;
    private OutputStream out;

    private F2xProto() {
        selectedPort = "auto";
    }

    /**
     * Failures are logged and swallowed, and nothing is sent while out is null; lastWriteMs moves
     * only after a successful write, and that is what holds back the run loop's keep-alive echoes.
     */
    private void write(byte[] data) {
        try {
            if (out != null) {
                out.write(data);
                lastWriteMs = System.currentTimeMillis();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }
    private SerialPort serialPort = null;

    /**
     * Sets 9600 baud, 8 data bits, 1 stop bit and no parity, wires both streams and this listener,
     * then keeps the port only if an echo is answered; on a failed echo the port is closed and
     * serialPort reset to null. A CommPort that is not a SerialPort gives false.
     */
    private boolean connect(CommPort commPort) throws Exception {
        if (commPort instanceof SerialPort) {
            serialPort = (SerialPort) commPort;
            serialPort.setSerialPortParams(PORT_SPEED,
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);

            out = serialPort.getOutputStream();
            in = serialPort.getInputStream();
            // The listener must be registered before the echo below, since the echo's reply
            // reaches waitAnswer only through serialEvent.
            serialPort.addEventListener(this);
            serialPort.notifyOnDataAvailable(true);
            connected = C_Echo();
            if (connected) {
                return true;
            } else {
                serialPort.close();
                serialPort = null;
            }
        }
        return false;
    }

    public String getStationInfo() {
        return info;
    }
    /**
     * Time of the last successful write; the run loop sends an echo only when more than 1000 ms
     * have passed since it.
     */
    private long lastWriteMs = System.currentTimeMillis();
    /**
     * While this is true and the link is connected, the run loop waits in 100 ms steps after its
     * regular pause, so it sends no echoes and probes no ports.
     */
    private boolean pauseKa = false;

    public void setPauseKa(boolean pauseKa) {
        this.pauseKa = pauseKa;
    }

    /**
     * Each pass either checks the open link or, with no port open, scans for one that answers an
     * echo, and then pauses about a second.
     */
    @Override
    public void run() {
        CommPortIdentifier portIdentifier;
        CommPort commPort;
        boolean win = false;

        String osName = System.getProperty("os.name");

        // The OS name decides how a port is opened: through CommPortIdentifier on Windows, or by
        // building an RXTXPort from a device path elsewhere.
        if (osName.contains("Windows") || osName.contains("windows")) {
            win = true;
        }

        while (work) {
            if (serialPort != null) {
                long now = System.currentTimeMillis();
                // Any request written in the last second counts as proof that the link is alive,
                // so no echo is sent on top of it.
                if (now - lastWriteMs > 1000) {
                    boolean echo = C_Echo();
                    if (!echo) {
                        logger.log(Level.WARNING, "C_Echo not received!");
                    }
                    if (echo != connected) {
                        connected = echo;
                    }
                    if (connected) {
                        info = C_Info();
                    } else if (selectedPort.contentEquals("auto")) {
                        if (serialPort != null) {
                            serialPort.close();
                            serialPort = null;
                        }
                        out = null;
                        in = null;
                    }
                }
            } else //serialPort == null 
            {
                // In auto mode ports are tried in the order getPortList returns them, and the
                // first one that answers an echo is kept.
                String[] portList = KD01PTTSource.getPortList();
                for (String port : portList) {
                    if (selectedPort.contentEquals("auto") || port.contentEquals(selectedPort)) {
                        try {
                            if (win) {
                                portIdentifier = CommPortIdentifier
                                        .getPortIdentifier(port);
                                // Waits up to 2000 ms if another owner holds the port, and
                                // registers this class's name as the new owner.
                                commPort = portIdentifier.open(
                                        this.getClass().getName(), 2000);

                                connected = connect(commPort);
                            } else {

                                File dev = new File(port);

                                // A missing device file is reported through the same
                                // NoSuchPortException branch that Windows uses.
                                if (!dev.exists()) {
                                    throw new NoSuchPortException();
                                }

                                commPort = new RXTXPort(port);
                                connected = connect(commPort);
                            }
                        } catch (NoSuchPortException ex) {
                            logger.log(Level.SEVERE, "No such port: {0}.", port);
                        } catch (PortInUseException ex) {
                            logger.log(Level.SEVERE, "Port in use.");
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, ex.getMessage());
                        }
                        if (connected) {
                            break;
                        }
                        // Covers an exception thrown inside connect after serialPort was set, so
                        // no serial port is left open before the next candidate is tried.
                        if (serialPort != null) {
                            serialPort.close();
                            serialPort = null;
                        }
                        out = null;
                        in = null;
                    }
                }
            }

            try {
                sleep(1000);

                while (pauseKa == true && connected == true) {
                    sleep(100);
                }
            } catch (InterruptedException ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }

    }

    /**
     * Sends a frame with no payload and accepts only the reply FEND, 1, C_ECHO, 0, 0x5E in the
     * first five bytes; the last byte is compared with a constant rather than computed. Gives
     * false when no port is open or no reply arrives within waitAnswer's limit.
     */
    public synchronized boolean C_Echo() {
        byte[] echo = {(byte) FEND, C_ECHO, 0x00, 0x00, 0x5D};
        if (out != null) {
            write(echo);
            Integer[] a = waitAnswer();
            if (a != null) {
                if (a[0] == FEND && a[1] == 1 && a[2] == C_ECHO && a[3] == 0
                        && a[4] == 0x5E) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps the station id byte of an info reply to a model name; any other id gives an empty
     * string.
     */
    private String idToName(int id) {
        switch (id) {
            case 0:
                return "F24K";
            case 0x10:
                return "F25H";
            default:
                return "";
        }
    }

    /**
     * Unlike the other fixed requests, this one computes its last byte with crcCalculator over the
     * four header bytes. The reply must be an info frame from the radio whose CRC over all bytes
     * but the last matches; the name comes from the first payload byte, a[4]. A mismatch or a
     * timeout gives an empty string, which the run loop then stores in info.
     */
    public synchronized String C_Info() {
        Integer[] a;

        Integer[] echoInt = {FEND, 0x00, C_INFO, 0x00};
        int crc = crcCalculator.CalcCRC8(echoInt);
        byte[] c_info = {(byte) FEND, 0x00, C_INFO, 0x00, (byte) crc};

        write(c_info);
        a = waitAnswer();

        if (a == null) {
            return "";
        }

        if (a[0] == FEND && a[1] == 1 && a[2] == C_INFO) {
            // check answer
            crc = crcCalculator.CalcCRC8(a, a.length - 1);
            if (crc != a[a.length - 1]) {
                return "";
            }

            /* stc name parsing */
            return idToName(a[4]);

        }
        return "";
    }

    /**
     * Sends the error frame without taking the lock or waiting for a reply, and always returns 0;
     * C_Read and C_ChSettingsGet send it when they give up.
     */
    public int C_Err() {
        byte[] err = {(byte) FEND, 0x00, C_ERR, 0x00, 0x0A};
        write(err);
        return 0;
    }

    /**
     * Success needs a C_ERR reply with length 1, a matching CRC and status C_ERR_OK in a[4]; a
     * missing or malformed reply gives false.
     */
    private synchronized boolean send_C_Prog() {
        byte[] err = {(byte) FEND, 0x00, C_PROG, 0x00, 0x60};
        write(err);
        Integer[] a = waitAnswer();
        if (a != null) {
            if (a[0] != FEND || a[1] != 1 || a[2] != C_ERR || a[3] != 1) {
                return false;
            }
            // crc check
            int crc = crcCalculator.CalcCRC8(a, a.length - 1);
            if (crc != a[a.length - 1]) {
                return false;
            }

            return (a[4] == 0x00);
        } else {
            return false;
        }
    }

    /**
     * The counter is checked after each failure, so there can be up to six sends: failures with
     * retrys at 5, 4, 3, 2 and 1 loop again, and the sixth, with retrys at 0, stops. The lock is
     * released between attempts because only send_C_Prog is synchronized.
     */
    public boolean C_Prog() {
        int retrys = 5;
        boolean ret = false;

        while ((ret = send_C_Prog()) == false) {
            if (retrys-- == 0) {
                break;
            }
        }

        return ret;
    }

    /**
     * Sends without waiting for a reply, so true only means the frame was handed to write.
     */
    public synchronized boolean C_Reset() {
        byte[] err = {(byte) FEND, 0x00, C_RESET, 0x00, (byte) 0xA4};
        write(err);
        return true;
    }

    /**
     * Returns null unless the frame is a C_GEN_SETTINGS_GET reply from the radio whose length byte
     * equals the payload size and whose CRC matches. The loop body returns on its first pass and
     * copies a[4] through a[a.length - 2]; for a 37-byte frame that is 32 payload bytes.
     */
    private RadioSettingsFactory.GeneralSettings C_GenSettingsGetParseAnswer(RadioSettingsFactory factory, Integer[] a) {

        if (a == null || a[0] != FEND || a[1] != 1 || a[2] != C_GEN_SETTINGS_GET || (a.length - 5) != a[3]) {
            return null;
        }

        int crc = a[a.length - 1];
        int crcNew = crcCalculator.CalcCRC8(a, a.length - 1);

        if (crc != crcNew) {
            return null;
        }

        // The payload alone: the bytes between the header and the CRC.
        byte[] set = new byte[a.length - 5];
        for (int i = 4; i + set.length <= a.length; i++) {
            for (int j = 0; j < set.length; j++) {
                set[j] = a[i + j].byteValue();
            }
            return factory.constructGeneralSettings(set);
        }
        return null;
    }

    public synchronized RadioSettingsFactory.GeneralSettings C_GenSettingsGet(RadioSettingsFactory factory) {
        byte[] genSettingsGet = {(byte) FEND, 0, C_GEN_SETTINGS_GET, 0, (byte) 0xB3};
        write(genSettingsGet);

        return C_GenSettingsGetParseAnswer(factory, waitAnswer());

    }

    /**
     * The frame is built unescaped so the CRC covers the raw header, length and payload; only the
     * payload is then escaped, and the header bytes and CRC byte go out as they are. The length
     * byte holds the raw size, so a 32-byte payload containing one 0xC0 is announced as 32 bytes
     * but sent as 33.
     */
    public synchronized boolean C_GenSettingsSave(RadioSettingsFactory.GeneralSettings genSettings) {

        byte[] data = genSettings.getData();
        Integer[] wr = new Integer[data.length + 5];
        Arrays.fill(wr, new Integer(0));
        wr[0] = FEND;
        wr[1] = 0; // stc mid
        wr[2] = C_GEN_SETTINGS_SAVE;
        wr[3] = data.length;
        int k = 4;
        for (byte word : data) {
            wr[k++] = word & 0xFF;
        }

        wr[wr.length - 1] = crcCalculator.CalcCRC8(wr, wr.length - 1);

        List<Integer> escaped = new LinkedList<>();
        escaped.add(wr[0]);
        escaped.add(wr[1]);
        escaped.add(wr[2]);
        escaped.add(wr[3]);

        for (int i = 4; i < (wr.length - 1); i++) {
            if (wr[i] == FEND) {
                escaped.add(FESC);
                escaped.add(TFEND);
            } else if (wr[i] == FESC) {
                escaped.add(FESC);
                escaped.add(TFESC);
            } else {
                escaped.add(wr[i]);
            }
        }
        escaped.add(wr[wr.length - 1]);

        data = new byte[escaped.size()];
        Integer[] tmp = escaped.toArray(new Integer[0]);

        for (int i = 0; i < data.length; i++) {
            data[i] = tmp[i].byteValue();
        }

        write(data);

        try {
            // A copy of the escaped frame is written to debug/gs.bin; any failure here, such as a
            // missing folder, is ignored, so the method still goes on to wait for its reply.
            FileOutputStream fos = new FileOutputStream("debug/gs.bin");
            fos.write(data);
            fos.flush();
            fos.close();
        } catch (Exception e) {
        }

        // Runs the same checks as C_WaitAck, but each failure is printed to standard output and
        // reported as false instead of thrown.
        Integer a[] = waitAnswer();
        if (a == null) {
            System.out.println("GEN: /a == null");
            return false;
        }
        // check FEND
        if (a[0] != FEND) {
            System.out.println("GEN: /Frame start not found.");
            return false;
        }
        // check for me
        if (a[1] != 1) {
            System.out.println("GEN: /Not for me.");
            return false;
        }
        // packet type
        if (a[2] != C_ERR) {
            System.out.println("GEN: /Pkt type error: " + a[2]);
            return false;
        }
        // packet len
        if (a[3] != 1) {
            System.out.println("GEN: /Pkt len error: " + a[3]);
            return false;
        }
        // packet data
        switch (a[4]) {

            case C_ERR_OK:
                // crc chack
                int crc = crcCalculator.CalcCRC8(a, a.length - 1);
                if (crc != a[a.length - 1]) {
                    System.out.println("GEN: /CRC error");
                } else {
                    return true;
                }
                break;
            case C_ERR_CRC:
                System.out.println("GEN:  /C_ERR = CRC error");
                break;
            case C_ERR_UNKNW:
                System.out.println("GEN: /C_ERR = Unknown CMD");
                break;
            default:
                System.out.println("GEN: /C_ERR = Unknown answer: " + a[4]);
        }
        return false;
    }

    /**
     * Gives an empty list, never null, unless the frame is a C_CH_SETTINGS_GET reply whose length
     * byte and CRC check out. The payload is cut into 32-byte records from index 4: a 64-byte
     * payload in a 69-byte frame gives records at 4 and 36, and the next start, 68, fails the
     * bound. Records that constructChSettings rejects with IllegalArgumentException are skipped.
     */
    private Collection<RadioSettingsFactory.ChSettings> C_ChSettingsGetParseAnswer(RadioSettingsFactory factory, Integer[] a) {
        LinkedList<RadioSettingsFactory.ChSettings> ret = new LinkedList<>();

        if (a == null || a[0] != FEND || a[1] != 1
                || a[2] != C_CH_SETTINGS_GET || (a.length - 5) != a[3]) {
            return ret;
        }

        int crc = a[a.length - 1];
        int crcNew = crcCalculator.CalcCRC8(a, a.length - 1);

        if (crc != crcNew) {
            return ret;
        }

        byte[] set = new byte[32];
        for (int i = 4; i + set.length <= a.length; i += set.length) {
            for (int j = 0; j < set.length; j++) {
                set[j] = a[i + j].byteValue();
            }

            try {
                ret.add(factory.constructChSettings(set));
            } catch (IllegalArgumentException ex) {
            }
        }

        return ret;
    }

    /**
     * Sends the same request until 12 replies with channels have arrived. Each good reply restores
     * a budget of 4 retries and each empty or failed reply uses one up, so four failures in a row
     * end the loop. A stop from pc ends it early and keeps the channels already read.
     */
    public synchronized RadioSettingsFactory.ChSettings[] C_ChSettingsGet(RadioSettingsFactory factory, ProgressController pc) {

        LinkedList<RadioSettingsFactory.ChSettings> list = new LinkedList<>();

        byte[] c_chSettingsGet = {(byte) FEND, 0, C_CH_SETTINGS_GET, 0, (byte) 0xE4};

        Integer a[];
        Collection<RadioSettingsFactory.ChSettings> chnls;

        // Integer division makes each step 8, so progress reaches 96, not 100, after the twelfth
        // reply.
        long step = (100 / 12);
        int i = 0, rtr = 4;

        while (i < 12 && rtr > 0) {
            if (pc.isStopped()) {
                break;
            }

            try {
                // Pauses 100 ms before every request; an interrupt skips to the next pass without
                // sending or spending a retry.
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                continue;
            }
            write(c_chSettingsGet);
            a = waitAnswer();

            chnls = C_ChSettingsGetParseAnswer(factory, a);

            if (chnls == null || chnls.isEmpty()) {
                rtr--;
                continue;
            } else {
                rtr = 4;
            }

            list.addAll(chnls);
            i++;
            pc.updateProgress((int) (step * i));
        }

        // ret null if no channels received
        if (list.size() == 0) {
            // An error frame is sent with C_Err before null is returned; a partial read still
            // returns everything collected.
            C_Err();
            return null;
        }

        RadioSettingsFactory.ChSettings[] ret = new RadioSettingsFactory.ChSettings[list.size()];
        int idx = 0;
        for (RadioSettingsFactory.ChSettings s : list) {
            ret[idx++] = s;
        }

        return ret;
    }

    /**
     * Reads one reply and returns true only for a C_ERR frame of length 1 with status C_ERR_OK and
     * a matching CRC. Every other outcome, a timeout included, throws IllegalStateException with a
     * message naming the check that failed.
     */
    private boolean C_WaitAck() {
        Integer a[] = waitAnswer();

        if (a == null) {
            throw new IllegalStateException("a == null");
        }
        // check FEND
        if (a[0] != FEND) {
            throw new IllegalStateException("Frame start not found.");
        }
        // check for me
        if (a[1] != 1) {
            throw new IllegalStateException("Not for me.");
        }
        // packet type
        if (a[2] != C_ERR) {
            throw new IllegalStateException("Pkt type error: " + a[2]);
        }
        // packet len
        if (a[3] != 1) {
            throw new IllegalStateException("Pkt len error: " + a[3]);
        }
        // packet data
        switch (a[4]) {
            case C_ERR_OK:
                // crc chack
                int crc = crcCalculator.CalcCRC8(a, a.length - 1);
                if (crc != a[a.length - 1]) {
                    throw new IllegalStateException("CRC error.");
                } else {
                    return true;
                }
            case C_ERR_CRC:
                throw new IllegalStateException("C_ERR = CRC error.");
            case C_ERR_UNKNW:
                throw new IllegalStateException("C_ERR = Unknown CMD.");
            default:
                throw new IllegalStateException("C_ERR = Unknown answer: " + a[4]);
        }
    }

    /**
     * Frames and escapes the record the same way as C_GenSettingsSave, but the result comes from
     * C_WaitAck, so a failed save throws IllegalStateException rather than returning false.
     */
    public synchronized boolean C_ChSettingsSave(RadioSettingsFactory.ChSettings chSettings) {
        byte data[] = chSettings.getData();
        Integer[] wr = new Integer[data.length + 5];
        Arrays.fill(wr, new Integer(0));
        wr[0] = FEND;
        wr[1] = 0; // stc mid
        wr[2] = C_CH_SETTINGS_SAVE;
        wr[3] = data.length;
        int k = 4;
        for (byte word : data) {
            wr[k++] = word & 0xFF;
        }

        wr[wr.length - 1] = crcCalculator.CalcCRC8(wr, wr.length - 1);

        List<Integer> escaped = new LinkedList<>();
        escaped.add(wr[0]);
        escaped.add(wr[1]);
        escaped.add(wr[2]);
        escaped.add(wr[3]);

        for (int i = 4; i < (wr.length - 1); i++) {
            if (wr[i] == FEND) {
                escaped.add(FESC);
                escaped.add(TFEND);
            } else if (wr[i] == FESC) {
                escaped.add(FESC);
                escaped.add(TFESC);
            } else {
                escaped.add(wr[i]);
            }
        }
        escaped.add(wr[wr.length - 1]);

        data = new byte[escaped.size()];
        Integer[] tmp = escaped.toArray(new Integer[0]);

        for (int i = 0; i < data.length; i++) {
            data[i] = tmp[i].byteValue();
        }

        write(data);
        return C_WaitAck();
    }
    // private wait answer
    private InputStream in = null;
    /**
     * The one slot for a complete reply frame: parseRxData fills it when a frame completes, and
     * waitAnswer empties it.
     */
    private Integer[] answer = null;
    /**
     * Holds the frame being assembled; it is null between frames, so any bytes received before an
     * FEND are dropped.
     */
    private LinkedList<Integer> answerBuffer = null;

    /**
     * Polls the slot every 100 ms. The counter is checked after each sleep and breaks on reaching
     * 0 from 10, so the wait ends after at most eleven sleeps, about 1.1 s. The slot is cleared on
     * return, so each reply is handed out once; null means a timeout or an interrupt.
     */
    private Integer[] waitAnswer() {
        Integer[] ret = null;
        try {
            int tmt = 10;
            while (answer == null) {
                Thread.sleep(100);

                if (tmt-- == 0) {
                    break;
                }
            }

            ret = answer;
            answer = null;
            return ret;
        } catch (InterruptedException e) {
        }
        return ret;
    }

    /**
     * Returns null for a frame that is not a C_READ reply with a consistent length byte, but
     * throws IllegalStateException on a CRC mismatch. It returns 16 bytes starting at a[6],
     * skipping the two bytes after the length byte.
     */
    private byte[] C_ReadParseAnswer(Integer[] a) {

        if (a == null || a[0] != FEND || a[1] != 1
                || a[2] != C_READ || (a.length - 5) != a[3]) {
            return null;
        }

        int crc = a[a.length - 1];
        int crcNew = crcCalculator.CalcCRC8(a, a.length - 1);

        if (crc != crcNew) {
            throw new IllegalStateException("calculated crc (" + crcNew + ") != received crc(" + crc + ")");
        }

        byte[] set = new byte[16];
        for (int i = 0, j = 6; i < set.length; i++, j++) {
            set[i] = a[j].byteValue();
        }

        return set;
    }

    /**
     * Offsets above 0x0430 are ignored without sending. The frame puts the offset, high byte
     * first, ahead of the data, and the length byte counts both: 16 data bytes at offset 0x0120
     * give length 18 and offset bytes 0x01 and 0x20. Escaping starts at index 4, so an offset byte
     * equal to FEND or FESC is escaped too.
     */
    public synchronized void C_Write(byte data[], int offset, ProgressController pc) {
        if (offset > 0x0430) {
            return;
        }

        Integer[] wr = new Integer[data.length + 7];
        Arrays.fill(wr, new Integer(0));
        wr[0] = FEND;
        wr[1] = 0; // stc mid
        wr[2] = C_WRITE;
        wr[3] = (data.length + 2);
        wr[4] = (offset >> 8) & 0xFF;
        wr[5] = offset & 0xFF;

        for (int j = 0; j < data.length; j++) {
            wr[j + 6] = data[j] & 0xFF;
        }

        wr[wr.length - 1] = crcCalculator.CalcCRC8(wr, wr.length - 1);

        List<Integer> escaped = new LinkedList<>();
        escaped.add(wr[0]);
        escaped.add(wr[1]);
        escaped.add(wr[2]);
        escaped.add(wr[3]);

        for (int i = 4; i < wr.length - 1; i++) {
            if (wr[i] == FEND) {
                escaped.add(FESC);
                escaped.add(TFEND);
            } else if (wr[i] == FESC) {
                escaped.add(FESC);
                escaped.add(TFESC);
            } else {
                escaped.add(wr[i]);
            }
        }
        escaped.add(wr[wr.length - 1]);

        byte c_write[] = new byte[escaped.size()];
        Integer[] tmp = escaped.toArray(new Integer[0]);

        for (int i = 0; i < c_write.length; i++) {
            c_write[i] = tmp[i].byteValue();
        }

        // At most four sends. The loop ends early on an acknowledged write or when the progress
        // controller is stopped; the fourth failure is thrown to the caller.
        int rtr = 4;
        while (rtr > 0) {
            if (pc.isStopped()) {
                break;
            }

            // An interrupt during the pause counts as a failed try but is never thrown to the
            // caller.
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                Logger.getLogger(F2xProto.class.getName()).log(Level.SEVERE, null, ex);
                rtr--;
                continue;
            }
            write(c_write);
            try {
                C_WaitAck();
                break;
            } catch (IllegalStateException ex) {
                Logger.getLogger(F2xProto.class.getName()).log(Level.SEVERE, null, ex);
                if (rtr == 1) {
                    throw ex;
                }
            }

            rtr--;
        }
    }

    /**
     * Returns null for offsets above 0x0430 without sending. The seven-byte request holds length 2
     * and the offset, high byte first, and its last byte is replaced by the CRC.
     */
    public synchronized byte[] C_Read(int offset, ProgressController pc) {
        Integer a[];
        if (offset > 0x0430) {
            return null;
        }

        byte c_read[] = {(byte) FEND, 0x00, C_READ, 2, 0x00,
            0, 0
        };

        c_read[4] = (byte) ((offset >> 8) & 0xFF);
        c_read[5] = (byte) (offset & 0xFF);

        Integer[] wr = new Integer[c_read.length];
        Arrays.fill(wr, new Integer(0));

        int j = 0;
        for (byte b : c_read) {
            wr[j++] = b & 0xFF;
        }

        wr[wr.length - 1] = crcCalculator.CalcCRC8(wr, wr.length - 1);

        List<Integer> escaped = new LinkedList<>();
        escaped.add(wr[0]);
        escaped.add(wr[1]);
        escaped.add(wr[2]);
        escaped.add(wr[3]);

        for (int i = 4; i < wr.length - 1; i++) {
            if (wr[i] == FEND) {
                escaped.add(FESC);
                escaped.add(TFEND);
            } else if (wr[i] == FESC) {
                escaped.add(FESC);
                escaped.add(TFESC);
            } else {
                escaped.add(wr[i]);
            }
        }
        escaped.add(wr[wr.length - 1]);

        c_read = new byte[escaped.size()];
        Integer[] tmp = escaped.toArray(new Integer[0]);

        for (int i = 0; i < c_read.length; i++) {
            c_read[i] = tmp[i].byteValue();
        }

        int rtr = 4;
        // Only a missing or empty reply is retried, with up to four sends; the first non-empty
        // reply goes to C_ReadParseAnswer, whose null or exception reaches the caller directly.
        while (rtr > 0) {
            if (pc.isStopped()) {
                break;
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                break;
            }
            write(c_read);
            a = waitAnswer();
            if (a == null || a.length == 0) {
                rtr--;
            } else {
                return C_ReadParseAnswer(a);
            }
        }

        // Reached after four unanswered sends, a stop from pc or an interrupt; the radio gets
        // C_Err before null is returned.
        C_Err();
        return null;
    }
    /**
     * Set when FESC arrives and kept between calls, because parseRxData sees only one byte per
     * call.
     */
    private boolean fesc = false;

    /**
     * Handles one received byte. FEND always starts a new frame and drops any half-built one; FESC
     * is not stored, but it makes a following TFEND or TFESC be stored as FEND or FESC.
     */
    private void parseRxData(int data) {
        int size;

        data &= 0xFF;

        if (data == FEND) {
            answerBuffer = new LinkedList<>();
            answerBuffer.add(data);
            return;
        }

        if (answerBuffer == null) {
            return;
        }

        switch (data) {
            case FESC:
                fesc = true;
                return;
            case TFEND:
                if (fesc) {
                    data = FEND;
                    fesc = false;
                }
                break;
            case TFESC:
                if (fesc) {
                    data = FESC;
                    fesc = false;
                }
                break;
        }

        answerBuffer.add(data);

        // check data
        size = answerBuffer.size();
        if (size < 5) {
            return;
        }

        Integer len = answerBuffer.get(3);

        // A frame is complete once its length byte equals the bytes received minus five, so a
        // frame with length 2 ends at its seventh byte. A length of 0 completes at five bytes:
        // FEND, address, command, length and CRC.
        if (len == 0
                || len == size - 5) {

            // Publishing overwrites any reply that waitAnswer has not taken yet.
            answer = answerBuffer.toArray(new Integer[0]);
            answerBuffer = null;

            if (fesc) {
                fesc = false;
                System.err.println("fesc == true!");
            }
        }
    }

    /**
     * Reads every available byte on each event without checking the event type; the loop stops at
     * end of stream or when available reports 0, and an IOException ends it quietly. It returns at
     * once while no input stream is wired.
     */
    @Override
    public void serialEvent(SerialPortEvent ev) {
        int data;
        if (in == null) {
            return;
        }

        try {
            do {
                data = in.read();

                if (data > -1) {
                    parseRxData(data);
                } else {
                    break;
                }

            } while (in.available() != 0);
        } catch (IOException ex) {
        }

    }
}
