package cnt.forcom.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MDC1200Test {

    static final int RATE = 16000;

    /** The encoder's audio with silence around it, as a receiver would hear it. */
    static byte[] air(MDC1200Encode encoder) {
        byte[] buf = new byte[RATE * 2];
        int len = encoder.mdc_encoder_get_samples(buf);
        byte[] air = new byte[len + RATE];
        System.arraycopy(buf, 0, air, RATE / 2, len);
        return air;
    }

    static List<String> decode(byte[] air) {
        List<String> heard = new ArrayList<>();
        MDC1200Decoder decoder = new MDC1200Decoder(RATE);
        decoder.addListener(new MDC1200Decoder.MDC1200Listener() {
            @Override
            public void RxStarted() {
            }

            @Override
            public void RxEnded() {
            }

            @Override
            public void msgReceived(int op, int unitID, int arg) {
                heard.add(op + "/" + unitID + "/" + arg);
            }

            @Override
            public void doubleMsgReceived(int op, int unitID, int arg, int[] extra) {
                heard.add(op + "/" + unitID + "/" + arg + Arrays.toString(Arrays.copyOf(extra, 4)));
            }
        });
        decoder.process_samples(air, air.length);
        return heard;
    }

    @Test
    void singleAndDoublePacketsRoundTrip() {
        MDC1200Encode encoder = new MDC1200Encode(RATE);
        assertEquals(0, encoder.mdc_encoder_set_packet(MDC1200Decoder.PTT_ID, 0x80, 0x1234));
        assertEquals(-1, encoder.mdc_encoder_set_packet(MDC1200Decoder.PTT_ID, 0x80, 0x1234), "one packet at a time");
        assertEquals(List.of(MDC1200Decoder.PTT_ID + "/" + 0x1234 + "/" + 0x80), decode(air(encoder)));

        assertEquals(0, encoder.mdc_encoder_set_double_packet(0x35, 0x89, 0x0BCD, 1, 2, 3, 4));
        assertEquals(List.of(0x35 + "/" + 0x0BCD + "/" + 0x89 + "[1, 2, 3, 4]"), decode(air(encoder)));
    }
}
