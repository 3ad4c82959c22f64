package cnt.forcom.utils;

import org.tritonus.share.sampled.TConversionTool;

/**
 * MDC-1200 raw encoder class.
 */
public class MDC1200Encode {

    /**
     * Use unsigned PCM data.
     */
    private final static boolean UNSIGNED = false;
    /**
     * When true, every encoded block is printed as hex to standard error each time a packet is
     * set.
     */
    private final static boolean _debug = true;
    /**
     * Local constants.
     */
    private final static double TWOPI = 6.28318530717958622;
    /**
     * Unsigned PCM table.
     */
    private static int[] sintable_unsigned = {32768, 33552, 34337, 35120, 35902, 36682, 37460, 38235, 39007, 39775, 40538, 41297, 42051, 42799, 43542,
            44277, 45006, 45728, 46441, 47147, 47843, 48531, 49209, 49877, 50535, 51182, 51819,
            52443, 53056, 53657, 54245, 54820, 55381, 55930, 56464, 56984, 57489, 57980, 58455,
            58915, 59359, 59787, 60199, 60594, 60972, 61334, 61678, 62005, 62314, 62606, 62879,
            63134, 63371, 63590, 63790, 63971, 64134, 64278, 64402, 64508, 64595, 64662, 64710,
            64739, 64749, 64739, 64710, 64662, 64595, 64508, 64402, 64278, 64134, 63971, 63790,
            63590, 63371, 63134, 62879, 62606, 62314, 62005, 61678, 61334, 60972, 60594, 60199,
            59787, 59359, 58915, 58455, 57980, 57489, 56984, 56464, 55930, 55381, 54820, 54245,
            53657, 53056, 52443, 51819, 51182, 50535, 49877, 49209, 48531, 47843, 47147, 46441,
            45728, 45006, 44277, 43542, 42799, 42051, 41297, 40538, 39775, 39007, 38235, 37460,
            36682, 35902, 35120, 34337, 33552, 32768, 31983, 31198, 30415, 29633, 28853, 28075,
            27300, 26528, 25760, 24997, 24238, 23484, 22736, 21993, 21258, 20529, 19807, 19094,
            18388, 17692, 17004, 16326, 15658, 15000, 14353, 13716, 13092, 12479, 11878, 11290,
            10715, 10154, 9605, 9071, 8551, 8046, 7555, 7080, 6620, 6176, 5748, 5336, 4941, 4563,
            4201, 3857, 3530, 3221, 2929, 2656, 2401, 2164, 1945, 1745, 1564, 1401, 1257, 1133,
            1027, 940, 873, 825, 796, 787, 796, 825, 873, 940, 1027, 1133, 1257, 1401, 1564,
            1745, 1945, 2164, 2401, 2656, 2929, 3221, 3530, 3857, 4201, 4563, 4941, 5336, 5748,
            6176, 6620, 7080, 7555, 8046, 8551, 9071, 9605, 10154, 10715, 11290, 11878, 12479,
            13092, 13716, 14353, 15000, 15658, 16326, 17004, 17692, 18388, 19094, 19807, 20529,
            21258, 21993, 22736, 23484, 24238, 24997, 25760, 26528, 27300, 28075, 28853, 29633,
            30415, 31198, 31983};
    /**
     * Signed PCM table.
     */
    private static int[] sintable_signed = {0, 784, 1569, 2352, 3134, 3914, 4692, 5467, 6239, 7007, 7770, 8529, 9283, 10031, 10774,
            11509, 12238, 12960, 13673, 14379, 15075, 15763, 16441, 17109, 17767, 18414, 19051,
            19675, 20288, 20889, 21477, 22052, 22613, 23162, 23696, 24216, 24721, 25212, 25687,
            26147, 26591, 27019, 27431, 27826, 28204, 28566, 28910, 29237, 29546, 29838, 30111,
            30366, 30603, 30822, 31022, 31203, 31366, 31510, 31634, 31740, 31827, 31894, 31942,
            31971, 31981, 31971, 31942, 31894, 31827, 31740, 31634, 31510, 31366, 31203, 31022,
            30822, 30603, 30366, 30111, 29838, 29546, 29237, 28910, 28566, 28204, 27826, 27431,
            27019, 26591, 26147, 25687, 25212, 24721, 24216, 23696, 23162, 22613, 22052, 21477,
            20889, 20288, 19675, 19051, 18414, 17767, 17109, 16441, 15763, 15075, 14379, 13673,
            12960, 12238, 11509, 10774, 10031, 9283, 8529, 7770, 7007, 6239, 5467, 4692, 3914,
            3134, 2352, 1569, 784, 0, -784, -1569, -2352, -3134, -3914, -4692, -5467, -6239, -7007,
            -7770, -8529, -9283, -10031, -10774, -11509, -12238, -12960, -13673, -14379, -15075,
            -15763, -16441, -17109, -17767, -18414, -19051, -19675, -20288, -20889, -21477, -22052,
            -22613, -23162, -23696, -24216, -24721, -25212, -25687, -26147, -26591, -27019, -27431,
            -27826, -28204, -28566, -28910, -29237, -29546, -29838, -30111, -30366, -30603, -30822,
            -31022, -31203, -31366, -31510, -31634, -31740, -31827, -31894, -31942, -31971, -31981,
            -31971, -31942, -31894, -31827, -31740, -31634, -31510, -31366, -31203, -31022, -30822,
            -30603, -30366, -30111, -29838, -29546, -29237, -28910, -28566, -28204, -27826, -27431,
            -27019, -26591, -26147, -25687, -25212, -24721, -24216, -23696, -23162, -22613, -22052,
            -21477, -20889, -20288, -19675, -19051, -18414, -17767, -17109, -16441, -15763, -15075,
            -14379, -13673, -12960, -12238, -11509, -10774, -10031, -9283, -8529, -7770, -7007,
            -6239, -5467, -4692, -3914, -3134, -2352, -1569, -784};
    /**
     * Single packet: 12 leader bytes plus one 14-byte block gives 26. Double packet: 12 + 14 + 14
     * = 40, which fills data exactly.
     */
    private int loaded;     /* number of loaded bytes to send, 0 = no packet */
    private int bpos;       /* current byte position in streaming mode */
    private int ipos;       /* current bit position in current byte */
    private double th;       /* current sin table position */
    private double tth;      /* current 2*sin position */
    private double incr;     /* current incremental 1*sin position */
    private int state;      /* current encoder state */
    private int lb;         /* last bit */
    private boolean xorb;         /* xor next bit */
    private int data[] = new int[40];       /* data words to send */

    /**
     * Create a new MDC-1200 encoder.
     *
     * @param sampleRate sample rate.
     */
    public MDC1200Encode(int sampleRate) {
        // Phase step per sample for a 1200 Hz bit clock. At 8000 Hz it is about 0.942 rad, so one
        // bit lasts about 6.67 samples.
        incr = (TWOPI * 1200.0) / sampleRate;
        loaded = 0;
    }

    /**
     * Write leader header data.
     */
    private int _enc_leader(int data[]) {
        // The leader always takes 12 bytes. The returned count is the offset where the first block
        // starts.
        data[0] = 0x55;
        data[1] = 0x55;
        data[2] = 0x55;
        data[3] = 0x55;
        data[4] = 0x55;
        data[5] = 0x55;
        data[6] = 0x55;
        data[7] = 0x07;
        data[8] = 0x09;
        data[9] = 0x2a;
        data[10] = 0x44;  /* 0x46 has the four unused bits set.  0x44 does not. */
        data[11] = 0x6f;  /* 0x6f is the official alternate for 0xef, which has all
								   the unused bits set. */
        return (12);
    }

    /**
     * Encoder a block of data with CRC.
     */
    private int _enc_str(int data[], int off) {
        int csr[] = new int[7];
        boolean lbits[] = new boolean[112];
        int i, j, k, m;
        int b, ccrc;

        /* Encode the CRC */
        ccrc = MDC1200Decoder.docrc(data, off, 4);
        // The low 16 bits of the checksum go in low byte first. Byte 6 is zeroed so that all seven
        // bytes feed the check bytes.
        data[4 + off] = ccrc & 0xff;
        data[5 + off] = (ccrc >> 8) & 0xff;
        data[6 + off] = 0;

        /* Encode Triple Error Correction */
        for (i = 0; i < 7; i++)
            csr[i] = 0;

        /* Compute 7 check bytes for the 7 data bytes */
        for (i = 0; i < 7; i++) {
            /* Do one byte at a time */
            data[i + 7 + off] = 0;
            // The register is never cleared between bytes, so check bits depend on the previous
            // bytes of this block. Bits are taken least significant first.
            for (j = 0; j <= 7; j++) {
                /* Do one bit at a time */
                for (k = 6; k > 0; k--)
                    csr[k] = csr[k - 1];
                csr[0] = (data[i + off] >> j) & 1;
                // Each check bit is the parity of register taps 0, 2, 5 and 6.
                b = csr[0] + csr[2] + csr[5] + csr[6];
                b &= 1;
                data[i + 7 + off] |= b << j;
            }
        }
        /* Now we interleave the 14 data values for a depth of 16 */
        if (_debug)
            for (i = 0; i < 14; i++)
                System.err.printf("%02x ", data[i + off]);
        if (_debug)
            System.err.printf("\n");

        /* Fill lbits with interleaved, error correction encoded data words
		   * bit by bit.  */
        for (i = k = m = 0; i < 14; i++) {
            for (j = 0; j <= 7; j++) {
                b = ((data[i + off] >> j) & 1);
                lbits[k] = !(b == 0);
                k += 16;
                if (k > 111) {
                    m++;
                    k = m;
                }
            }
        }

        /* First write out all bits of word 1 the msb first, and then word 2,
		   * etc. */
        k = 0;
        // Repacks the interleaved bits most significant bit first, overwriting the 14 bytes in
        // place.
        for (i = 0; i < 14; i++) {
            data[i + off] = 0;
            for (j = 7; j >= 0; j--) {
                if (lbits[k])
                    data[i + off] |= 1 << j;
                k++;
            }
        }
        /* Return the offset past the 14 encoded bytes. */
        return (14 + off);
    }

    /**
     * Add single operation packet to transmit.
     *
     * @param op     operation.
     * @param arg    argument.
     * @param unitID unit ID.
     * @return 0 - success, -1 - error.
     */
    public int mdc_encoder_set_packet(int op, int arg, int unitID) {
        // A new packet is refused until get_samples has sent the loaded one, because only that
        // resets loaded to 0.
        if (loaded != 0)
            return -1;
        state = 0;
        int off = _enc_leader(data);
        data[0 + off] = op;
        data[1 + off] = arg;
        data[2 + off] = (unitID >> 8) & 0xff;
        data[3 + off] = unitID & 0xff;
        // The return value is not needed, because a single packet ends at byte 26.
        _enc_str(data, off);
        loaded = 26;
        return 0;
    }

    /**
     * Add double operation packet to transmit.
     *
     * @param op     operation.
     * @param arg    argument.
     * @param unitID unit ID.
     * @return 0 - success, -1 - error.
     */
    public int mdc_encoder_set_double_packet(int op, int arg, int unitID, int extra0, int extra1, int extra2, int extra3) {
        if (loaded != 0)
            return -1;
        state = 0;
        int off = _enc_leader(data);
        data[0 + off] = op;
        data[1 + off] = arg;
        data[2 + off] = (unitID >> 8) & 0xff;
        data[3 + off] = unitID & 0xff;
        // The second block starts at byte 26 and ends at 40, the end of data.
        off = _enc_str(data, off);
        data[0 + off] = extra0;
        data[1 + off] = extra1;
        data[2 + off] = extra2;
        data[3 + off] = extra3;
        _enc_str(data, off);
        loaded = 40;
        return 0;
    }

    /**
     * Get a signed sample from the sine table.
     *
     * @return sine sample.
     */
    private int _enc_get_samp() {
        // th wraps once per bit period, and that is when the next bit is fetched.
        th += incr;
        if (th >= TWOPI) {
            th -= TWOPI;
            ipos++;
            if (ipos > 7) // i/o bit offset
            {
                ipos = 0;
                bpos++;
                // Ends the transmission. state 0 makes get_samples clear loaded, and the
                // data.length check keeps a 40-byte packet inside the array.
                if (bpos > loaded || bpos >= data.length) {
                    state = 0;
                    return (sintable_signed[0]);
                }
            }
            // Bits are sent most significant first within each byte.
            int b = 1 & (data[bpos] >> (7 - ipos));
            // xor with last bit
            if (b != lb) {
                xorb = true;
                lb = b;
            } else
                xorb = false;
        }
        if (xorb)
            tth += 1.5 * incr;
        else
            tth += incr;
        // A single subtraction keeps tth below 2π, and so ofs within 0..255, as long as 1.5 × incr
        // is less than 2π, that is, for sample rates above 1800.
        if (tth >= TWOPI)
            tth -= TWOPI;
        // get scaled sine position
        // 40.74366543152521 = sintable_signed.length (256) / TWOPI
        int ofs = (int) (tth * 40.74366543152521);
        return (sintable_signed[ofs]);
    }

    /**
     * Chunk method.
     *
     * @param samples - pcm buffer.
     * @return number of bytes written in buffer, two per 16-bit sample
     */
    public int mdc_encoder_get_samples(byte[] samples) {
        int i, s;
        // exit if no loaded data
        if (loaded == 0)
            return (0);
        // init vars for state 0
        if (state == 0) {
            // init sine table index
            th = 0.0;
            tth = 0.0;
            bpos = 0;
            ipos = 0;
            state = 1;
            xorb = true;
            /*
							 * This keeps the initial phase reversal the MDC-1200
							 * spec calls for
							 */
            lb = 0;
        }

        // The loop stops early once the packet ends, so the returned count can be smaller than the
        // buffer.
        for (i = 0; i < samples.length - 1 && state != 0; ) {
            s = _enc_get_samp();
            s = s & 0xffff; // Mask simulates an unsigned 16 bit number
            TConversionTool.intToBytes16(s, samples, i, false);
            i += 2;
        }
        if (state == 0)
            loaded = 0;
        // if state == 0 we are done
        return i;
    }
}
