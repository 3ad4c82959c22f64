/*
 * STAND-IN for an F25H or F24K radio, for machines that have none. It is not part of the
 * program: it sits on one end of a socat pseudo-terminal pair and answers the F2x frames that
 * F2xProto sends, from its own memory, which keeps what is written. It starts with no channels
 * and with general settings as a radio has them: a 1000 Hz call tone (F24K: priority channel 1).
 *
 *   java stubs/RadioStandIn.java <device> <F25H|F24K>
 *
 * Frames: FEND, direction (0 from the program, 1 from the radio), command, length, payload, CRC
 * over the unescaped frame. Its answers escape FEND and FESC in every byte after the first FEND,
 * which F2xProto's parser undoes. JDK only.
 */

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class RadioStandIn {

    static final int FEND = 0xC0, FESC = 0xDB, TFEND = 0xDC, TFESC = 0xDD;
    static final int C_ECHO = 0, C_INFO = 1, C_ERR = 2, C_WRITE = 3, C_READ = 4, C_PROG = 5, C_RESET = 6;
    static final int C_GEN_SETTINGS_GET = 0x30, C_GEN_SETTINGS_SAVE = 0x31;
    static final int C_CH_SETTINGS_GET = 0x32, C_CH_SETTINGS_SAVE = 0x33;
    static final int ERR_OK = 0, ERR_CRC = 1, ERR_UNKNOWN = 2;
    /** One length byte carries at most 7 channel records of 32 bytes. */
    static final int RECORDS_PER_BLOCK = 7;

    final int modelId;
    final byte[] memory = new byte[0x0440];
    final Map<Integer, byte[]> channels = new TreeMap<>();
    byte[] generalSettings = new byte[32];
    Iterator<byte[]> nextChannel = null;
    final OutputStream out;

    RadioStandIn(int modelId, OutputStream out) {
        this.modelId = modelId;
        this.out = out;
        memory[0x403] = 0x01; // F25H: call tone divider 335, 1000 Hz
        memory[0x404] = 0x4F;
        generalSettings[6] = (byte) 0xE8; // F24K: call tone 1000 Hz, little-endian
        generalSettings[7] = 0x03;
        generalSettings[20] = 1;
    }

    public static void main(String[] args) throws IOException {
        int modelId = args[1].equals("F25H") ? 0x10 : 0;
        try (InputStream in = new FileInputStream(args[0]); OutputStream out = new FileOutputStream(args[0])) {
            System.out.println("Radio " + args[1] + " on " + args[0]);
            new RadioStandIn(modelId, out).serve(in);
        }
    }

    /** The CRC-8 of F2xCRCCalculator: polynomial 0x70, rotated right within a byte. */
    static int crc(byte[] frame, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            int b = frame[i] & 0xFF;
            for (int m = 0; m < 8; m++) {
                crc ^= b & 1;
                b >>= 1;
                if ((crc & 1) == 1) {
                    crc ^= 0x70;
                }
                crc = ((crc & 1) == 1) ? (crc >> 1) | 0x80 : crc >> 1;
            }
        }
        return crc & 0xFF;
    }

    /**
     * Reads frames: after the four header bytes it takes the payload by its length, undoing the
     * escapes, and then the CRC byte as it comes.
     */
    void serve(InputStream in) throws IOException {
        ByteArrayOutputStream frame = null;
        boolean escaped = false;
        int b;
        while ((b = in.read()) != -1) {
            int size = frame == null ? 0 : frame.size();
            boolean crcByte = size >= 4 && size == (frame.toByteArray()[3] & 0xFF) + 4;
            if (b == FEND && !crcByte) {
                frame = new ByteArrayOutputStream();
                frame.write(b);
                escaped = false;
                continue;
            }
            if (frame == null) {
                continue;
            }
            if (!crcByte && b == FESC) {
                escaped = true;
                continue;
            }
            if (escaped) {
                b = (b == TFEND) ? FEND : (b == TFESC) ? FESC : b;
                escaped = false;
            }
            frame.write(b);
            if (crcByte) {
                handle(frame.toByteArray());
                frame = null;
            }
        }
    }

    void handle(byte[] f) throws IOException {
        int command = f[2] & 0xFF;
        byte[] payload = Arrays.copyOfRange(f, 4, f.length - 1);
        if (crc(f, f.length - 1) != (f[f.length - 1] & 0xFF)) {
            answer(C_ERR, ERR_CRC);
            return;
        }
        switch (command) {
            case C_ECHO:
                answer(C_ECHO);
                break;
            case C_INFO:
                answer(C_INFO, modelId);
                break;
            case C_PROG:
                nextChannel = null;
                answer(C_ERR, ERR_OK);
                break;
            case C_RESET:
            case C_ERR:
                break;
            case C_READ: {
                int offset = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
                byte[] data = new byte[18];
                data[0] = payload[0];
                data[1] = payload[1];
                System.arraycopy(memory, offset, data, 2, Math.max(0, Math.min(16, memory.length - offset)));
                answer(C_READ, data);
                break;
            }
            case C_WRITE: {
                int offset = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
                int len = Math.max(0, Math.min(payload.length - 2, memory.length - offset));
                System.arraycopy(payload, 2, memory, offset, len);
                answer(C_ERR, ERR_OK);
                break;
            }
            case C_CH_SETTINGS_SAVE:
                channels.put(payload[8] & 0xFF, payload);
                answer(C_ERR, ERR_OK);
                break;
            case C_CH_SETTINGS_GET: {
                if (nextChannel == null) {
                    nextChannel = channels.values().iterator();
                }
                ByteArrayOutputStream block = new ByteArrayOutputStream();
                for (int i = 0; i < RECORDS_PER_BLOCK && nextChannel.hasNext(); i++) {
                    block.write(nextChannel.next());
                }
                answer(C_CH_SETTINGS_GET, block.toByteArray());
                break;
            }
            case C_GEN_SETTINGS_SAVE:
                generalSettings = payload;
                answer(C_ERR, ERR_OK);
                break;
            case C_GEN_SETTINGS_GET:
                answer(C_GEN_SETTINGS_GET, generalSettings);
                break;
            default:
                answer(C_ERR, ERR_UNKNOWN);
        }
    }

    void answer(int command, int... payload) throws IOException {
        byte[] data = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            data[i] = (byte) payload[i];
        }
        answer(command, data);
    }

    void answer(int command, byte[] payload) throws IOException {
        byte[] f = new byte[payload.length + 5];
        f[0] = (byte) FEND;
        f[1] = 1;
        f[2] = (byte) command;
        f[3] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 4, payload.length);
        f[f.length - 1] = (byte) crc(f, f.length - 1);

        ByteArrayOutputStream escaped = new ByteArrayOutputStream();
        escaped.write(FEND);
        for (int i = 1; i < f.length; i++) {
            int b = f[i] & 0xFF;
            if (b == FEND || b == FESC) {
                escaped.write(FESC);
                escaped.write(b == FEND ? TFEND : TFESC);
            } else {
                escaped.write(b);
            }
        }
        out.write(escaped.toByteArray());
        out.flush();
    }
}
