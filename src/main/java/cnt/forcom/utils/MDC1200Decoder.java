/*
 * Decodes data packets from 16-bit PCM audio that arrives buffer by buffer. process_samples scales
 * each sample, counts slope reversals and advances five bit clocks at staggered phases. Each time
 * a clock completes a bit period, its reversal count becomes one differential bit. _shiftin first
 * matches these bits against a 40-bit sync pattern and then gathers them into a 112-bit block.
 * _procbits deinterleaves the block, checks its CRC and either reports a single packet or waits
 * for the second block of a double packet, notifying the registered listeners. All state persists
 * across calls, so a burst may span many buffers.
 */
package cnt.forcom.utils;

import java.util.Collection;
import java.util.LinkedList;

import org.tritonus.share.sampled.TConversionTool;

public class MDC1200Decoder {

    public static final int PTT_ID = 1;
    public static final int ACK = 3;
    public static final int RADIO_CHECK = 99;
    /**
     * Samples counted down from the first sync of a burst until RxEnded fires, if no packet
     * completes first; at 8000 samples per second this is 187.5 ms.
     */
    private static final int START_END_SAMPLES_TIMEOUT = 1500;
    private static final boolean UNSIGNED = false;
    private static final boolean ZEROCROSSING = true;
    private static final boolean DIFFERENTIATOR = true;
    /**
     * When set, the bytes of every block that fails its CRC are printed to standard error.
     */
    private static final boolean _debug = true;
    private static final double TWOPI = 2.0 * Math.PI;
    /**
     * Number of parallel decoders, each sampling the bit clock at its own phase.
     */
    private static final int MDC_ND = 5;
    /**
     * The most differing bits, out of 40, still accepted as a sync match.
     */
    private static final int MDC_GDTHRESH = 5;

    /**
     * The smallest change between consecutive scaled samples that counts as a slope reversal.
     */
    private double hyst;
    private double incr;

    /**
     * Bit-clock phase of each decoder in radians; a wrap past 2π ends one bit period.
     */
    private final double[/* mdc_nd */] th = new double[MDC_ND];
    /**
     * 1 after a rise beyond hyst and 0 after a fall, so each flip is one reversal.
     */
    private int level;
    private double lastvalue;
    /**
     * Reversals seen by each decoder in its current bit period, cleared at each wrap.
     */
    private final int[/* mdc_nd */] zc = new int[MDC_ND];
    /**
     * Current bit of each decoder; it is toggled on an odd reversal count, so each bit depends on
     * the one before it.
     */
    private final boolean[/* (MDC_ND) */] xorb = new boolean[MDC_ND];
    private final boolean[/* (MDC_ND) */] invert = new boolean[MDC_ND];
    private final int[/* (MDC_ND) */] nlstep = new int[MDC_ND]; // counter for
    // nonlinear
    // analysis
    // Diff
    // storage space
    private final double[/* ND */][/* 10 */] nlevel = new double[MDC_ND][10];

    /**
     * synchigh and synclow together hold the 40 latest bits of a decoder while it hunts for sync.
     */
    private final int[/* (MDC_ND) */] synclow = new int[MDC_ND];
    private final int[/* (MDC_ND) */] synchigh = new int[MDC_ND];
    /**
     * -1 means the sync register needs clearing, 0 hunting for sync, 1 collecting a first block,
     * and 2 collecting the second block of a double packet.
     */
    private final int[/* (MDC_ND) */] shstate = new int[MDC_ND];
    private final int[/* (MDC_ND) */] shcount = new int[MDC_ND];
    private final boolean[/* (ND) */][] bits = new boolean[MDC_ND][112];
    /**
     * Result of the current process_samples call: 1 for a single packet, 2 for a double packet,
     * otherwise 0.
     */
    private int good;
    /**
     * True from a valid first block of a double packet until its second block arrives or the burst
     * ends.
     */
    private boolean indouble;
    /**
     * op, arg and unitID keep the first block so that it can be reported together with the second
     * one.
     */
    private int op;
    private int arg;
    private int unitID;
    private int crc;
    private final int[/* 4 */] extra = new int[4];
    /**
     * Samples left in the burst countdown; 0 means no burst is active.
     */
    private int startFrame;
    /**
     * Calls to process_samples whose buffer is still silenced regardless of detection.
     */
    private int isFirstPkt;

    public MDC1200Decoder(int sampleRate) {
        hyst = 0.01171875;

        // With sampleRate 8000, incr = 2π·1200/8000 ≈ 0.942 rad, so each clock wraps about every
        // 6.67 samples, which is one bit period.
        incr = (TWOPI * 1200.0) / sampleRate;

        good = 0;
        indouble = false;
        level = 0;

        for (int i = 0; i < MDC_ND; i++) {
            // Phases start 2π/5 apart (0, 1.257, 2.513 … rad), so the five decoders sample each
            // bit at different points.
            th[i] = 0.0 + i * (TWOPI / MDC_ND);
            zc[i] = 0;

            xorb[i] = false;
            invert[i] = false;

            // -1 makes the first bit each decoder receives clear its sync register.
            shstate[i] = -1;
            shcount[i] = 0;

            nlstep[i] = i;
        }
        isFirstPkt = 5;
    }

    /**
     * Null is ignored; adding the same listener twice makes it receive every event twice.
     */
    public void addListener(MDC1200Listener l) {
        if (l != null) {
            listeners.add(l);
        }
    }

    public void removeListener(MDC1200Listener l) {
        if (l != null) {
            listeners.remove(l);
        }
    }

    private void fireRxStarted() {
        // Only the first sync of a burst notifies listeners and arms the countdown; later syncs
        // from any decoder do nothing until the burst ends.
        if (startFrame != 0) {
            return;
        }
        startFrame = START_END_SAMPLES_TIMEOUT;
        for (MDC1200Listener l : listeners) {
            l.RxStarted();
        }
    }

    /**
     * Clearing startFrame lets the next sync fire RxStarted again. A double packet whose second
     * block never came right ends with the burst.
     */
    private void fireRxEnded() {
        startFrame = 0;
        indouble = false;
        for (MDC1200Listener l : listeners) {
            l.RxEnded();
        }
    }

    private void fireMsgReceived(int op, int unitID, int arg) {
        for (MDC1200Listener l : listeners) {
            l.msgReceived(op, unitID, arg);
        }
    }

    private void fireDoubleMsgReceived(int op, int unitID, int arg, int[/* MAX */] extra) {
        for (MDC1200Listener l : listeners) {
            l.doubleMsgReceived(op, unitID, arg, extra);
        }
    }

    /**
     * Reverses the lowest bitnum bits; e.g. _flip(0x01, 8) returns 0x80 and _flip(0x06, 8) returns
     * 0x60.
     */
    private static int _flip(int crc, int bitnum) {
        int j = 1;
        int crcout = 0;

        crc = crc & 0xffff;

        for (int i = 1 << (bitnum - 1); i != 0; i >>= 1) {
            if ((crc & i) != 0) {
                crcout |= j;
            }
            j <<= 1;
        }
        return crcout;
    }

    /**
     * Computes a 16-bit CRC over len values from off. Each value's low byte is bit-reversed and
     * fed MSB first through a register that starts at 0 with feedback 0x1021, and the result is
     * reversed and inverted.
     */
    public static int docrc(int[/* len */] p, int off, int len) {
        int _crc = 0;

        for (int i = 0; i < len; i++) {
            int c = p[i + off] & 0xff;
            c = _flip(c, 8) & 0xffff;
            for (int j = 0x80; j != 0; j >>= 1) {
                int bit = _crc & 0x8000;
                _crc = (_crc << 1) & 0xffff;
                if ((c & j) != 0) {
                    bit ^= 0x8000;
                }
                if (bit != 0) {
                    _crc = (_crc ^ 0x1021) & 0xffff;
                }
            }
        }
        _crc = _flip(_crc, 16) & 0xffff;

        _crc = _crc ^ 0xffff;

        _crc = _crc & 0xffff;

        return _crc;
    }

    public static int docrc(int[/* len */] p, int len) {
        return docrc(p, 0, len);
    }

    private void _clearbits(int x) {
        for (int i = 0; i < 112; i++) {
            bits[x][i] = false;
        }
    }

    private void _procbits(int x) {
        boolean[/* 112 */] lbits = new boolean[112];
        int lbc = 0;

        int[] data = new int[14];
        int i;
        // The 112 bits arrive as 7 rows of 16, and reading them column by column restores their
        // order: lbits[0..6] come from bits 0, 16, 32 … 96, and lbits[7] from bit 1.
        for (i = 0; i < 16; i++) {
            for (int j = 0; j < 7; j++) {
                int k = j * 16 + i;
                lbits[lbc] = bits[x][k];
                lbc++;
            }
        }
        // Packs 14 bytes least significant bit first, so lbits[8] becomes bit 0 of data[1].
        for (i = 0; i < 14; i++) {
            data[i] = 0;
            for (int j = 0; j < 8; j++) {
                int k = i * 8 + j;
                if (lbits[k]) {
                    data[i] |= (1 << j) & 0xff;
                }
            }
        }
        // The CRC covers bytes 0–3 and is sent low byte first in bytes 4 and 5; e.g. data[4]=0x34
        // and data[5]=0x12 give 0x1234.
        int ccrc = docrc(data, 4);
        int rcrc = (data[5] << 8) | data[4];

        if (ccrc == rcrc) {

            // A valid block in state 2 is the second block of a double packet: its first four
            // bytes become extra, and every decoder goes back to reset.
            if (shstate[x] == 2) {
                extra[0] = data[0];
                extra[1] = data[1];
                extra[2] = data[2];
                extra[3] = data[3];

                for (int k = 0; k < MDC_ND; k++) {
                    shstate[k] = -1;
                }

                good = 2;
                indouble = false;

                fireDoubleMsgReceived(op, unitID, arg, extra);

                fireRxEnded();
            } else if (!indouble) {
                good = 1;
                op = data[0];
                arg = data[1];
                unitID = (data[2] << 8) | data[3];
                crc = ((data[4] << 8) | data[5]) & 0xffff;
                // Opcodes 0x35 and 0x55 announce a second block, so nothing is reported yet and
                // only this decoder switches to collecting it.
                switch (data[0]) {
                    case 0x35:
                    case 0x55:
                        good = 0;
                        indouble = true;
                        shstate[x] = 2;
                        shcount[x] = 0;
                        _clearbits(x);
                        break;
                    default:
                        fireMsgReceived(op, unitID, arg);

                        for (int k = 0; k < MDC_ND; k++) {
                            shstate[k] = -1;
                        }

                        fireRxEnded();

                        break;
                }
            } else {
                // This decoder also decoded a valid first block after indouble was set, so it too
                // is switched to collect the second block.
                shstate[x] = 2;
                shcount[x] = 0;
                _clearbits(x);
            }
        } else {
            if (_debug) {
                System.err.printf("bad: ");
                for (i = 0; i < 14; i++) {
                    System.err.printf("%02x ", data[i]);
                }
                System.err.printf("%x\n", ccrc);
            }

            // A CRC failure sends only this decoder back to reset; the others keep running.
            shstate[x] = -1;
        }
    }

    private int NumberOfSetBits(int i) {
        i = i - ((i >> 1) & 0x55555555);
        i = (i & 0x33333333) + ((i >> 2) & 0x33333333);
        return ((((i + (i >> 4)) & 0xF0F0F0F) * 0x1010101) >> 24);
    }

    private int _onebits(long n) {
        int c = 0;
        for (; n != 0 && c < 32; n = n & (n - 1), c++) {
            ;
        }
        return c;
    }

    private void _shiftin(int x) {
        boolean bit = xorb[x];

        // State -1 clears the sync register and then, like state 0, shifts this bit in; states 1
        // and 2 only store the bit.
        switch (shstate[x]) {
            case -1:
                synchigh[x] = 0;
                synclow[x] = 0;
                shstate[x] = 0;

                break;

            case 0:
                break;

            case 1:
            case 2:
                bits[x][shcount[x]] = bit;
                shcount[x]++;

                // After the 112th bit the block is full and gets checked; every path in _procbits
                // resets either shstate or shcount for this decoder.
                if (shcount[x] > 111) {
                    _procbits(x);
                }

                return;

            default:
                return;
        }

        // The bit leaving the top of synclow moves into synchigh, and only the low byte of
        // synchigh takes part in the comparison.
        synchigh[x] <<= 1;
        if ((synclow[x] & 0x80000000) != 0) {
            synchigh[x] |= 1;
        }
        synclow[x] <<= 1;
        if (bit) {
            synclow[x] |= 1;
        }

        int gcount;

        // gcount counts how many of the 40 latest bits differ from 0x07 followed by 0x092a446f; 0
        // is an exact match and 40 the exact inverse.
        gcount = Integer.bitCount(0x000000ff & (7 ^ synchigh[x]));
        gcount += Integer.bitCount(0x92a446f ^ synclow[x]);

        if (gcount <= MDC_GDTHRESH) // START
        {
            fireRxStarted();

            shstate[x] = 1;
            shcount[x] = 0;
            _clearbits(x);
        } else if (gcount >= 35) // REVERSED SENSE, RESTART
        {
            // Five or fewer matching bits mean the sync arrived inverted; toggling xorb flips
            // every following bit of this decoder.
            fireRxStarted();

            shstate[x] = 1;
            shcount[x] = 0;
            xorb[x] = !xorb[x];
            invert[x] = !invert[x];
            _clearbits(x);
        }
    }

    private void _zcproc(int x) {
        // The reversal count over one bit period decides the bit: 3 toggles xorb, 2 or 4 keeps it,
        // and any other count drops the period without shifting in a bit.
        switch (zc[x]) {
            case 2:
                break;
            case 3:
                xorb[x] = !xorb[x];
                break;
            case 4:
                break;
            default:
                return;
        }
        _shiftin(x);
    }

    private void _nlproc(int x) {
        double vpast;
        double vnow;
        // At steps 3 and 8 the bit is whether a weighted sum of two nlevel entries exceeds that of
        // two others, flipped when invert is set; other steps return without a bit.
        switch (nlstep[x]) {
            case 3:
                vnow = -0.6 * nlevel[x][3] + 0.97 * nlevel[x][1];
                vpast = -0.6 * nlevel[x][7] + 0.97 * nlevel[x][9];
                break;
            case 8:
                vnow = -0.6 * nlevel[x][8] + 0.97 * nlevel[x][6];
                vpast = -0.6 * nlevel[x][2] + 0.97 * nlevel[x][4];
                break;
            default:
                return;
        }

        xorb[x] = vnow > vpast;

        if (invert[x]) {
            xorb[x] = !xorb[x];
        }
        _shiftin(x);
    }

    public void firstPkt() {
        // Silences the next five buffers again and sends every decoder back to reset; startFrame
        // and indouble are left as they are.
        isFirstPkt = 5;

        for (int k = 0; k < MDC_ND; k++) {
            shstate[k] = -1;
        }
    }

    /**
     * numSamples is a byte count stepped two bytes per sample, so an odd trailing byte is ignored.
     * Returns good: 1 after a single packet in this call, 2 after a double, otherwise 0.
     */
    public int process_samples(byte[] samples, int numSamples) {
        boolean fskPresent = false;
        // Only a packet of this call is reported.
        good = 0;

        for (int i = 0; i < numSamples - 1; i += 2) {
            // When the countdown reaches 0, RxEnded fires and the countdown stops there.
            if (startFrame != 0) {
                startFrame--;
                if (startFrame == 0) {
                    fireRxEnded();
                }
                // fskPresent records that a burst countdown ran during this buffer, even if it
                // ended partway through.
                fskPresent = true;
            }

            int s = TConversionTool.bytesToShort16(samples, i, UNSIGNED) & 0xffff;

            double value;
            // Sign-extends by hand, turning 0xFFFF into -1 and 0x8000 into -32768; after dividing
            // by 65536 the values lie in [-0.5, 0.5).
            if ((s & 0x8000) != 0) {
                value = (32768 - (s & 0x7fff));
                value *= -1.0;
            } else {
                value = s & 0xffff;
            }

            value /= 65536.0;

            // lastvalue carries over from the previous call, so the first delta of a buffer spans
            // the buffer boundary.
            double delta = value - lastvalue;
            lastvalue = value;

            if (ZEROCROSSING) {
                // A reversal counts only when the change goes beyond hyst against the current
                // level; a rise of 0.01 stays below 0.0117 and is ignored.
                if (level == 0) {
                    if (delta > hyst) {
                        for (int k = 0; k < MDC_ND; k++) {
                            zc[k]++;
                        }
                        level = 1;
                    }
                } else {
                    if (delta < -1.0 * hyst) {
                        for (int k = 0; k < MDC_ND; k++) {
                            zc[k]++;
                        }
                        level = 0;
                    }
                }

                // On a wrap the clock finishes its bit, then subtracts 2π to keep the leftover
                // phase and clears the reversal count.
                for (int j = 0; j < MDC_ND; j++) {
                    th[j] += incr;

                    if (th[j] >= TWOPI) {
                        _zcproc(j);

                        th[j] -= TWOPI;
                        zc[j] = 0;
                    }
                }
            }
        }

        // The whole buffer is overwritten with zero samples, muting the audio while a burst
        // countdown ran or during the first five calls.
        if (fskPresent || isFirstPkt != 0) {
            for (int i = 0; i < numSamples - 1; i += 2) {
                TConversionTool.intToBytes16(0, samples, i, UNSIGNED);
            }

            if (isFirstPkt != 0) {
                isFirstPkt--;
            }
        }

        if (good != 0) {
            return good;
        }

        return 0;
    }

    /**
     * Callbacks run on the thread that calls process_samples, in the order the listeners were
     * added.
     */
    public interface MDC1200Listener {

        void RxStarted();

        void RxEnded();

        void msgReceived(int op, int unitID, int arg);

        void doubleMsgReceived(int op, int unitID, int arg, int[/* MAX */]extra);
    }
    
    
    
    
    
    
    /**
     * Field initializers run before the constructor body, so listeners can be added right after
     * construction even though this field is declared last.
     */
    private final Collection<MDC1200Listener> listeners = new LinkedList<>();
}
