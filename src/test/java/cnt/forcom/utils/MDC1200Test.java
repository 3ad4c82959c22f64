/*
 * Round-trips MDC1200 packets at a rate of 16000. MDC1200Encode renders a pending packet as 16-bit
 * audio, and air pads it with silence. MDC1200Decoder is fed through process_samples and reports
 * to a listener that records each message as op/unit/arg and, when asked, burst starts and ends.
 * The tests cover single and double packets, the encoder taking one packet at a time, and a
 * decoder that keeps working after a cut burst or a garbled second block.
 */
package cnt.forcom.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import support.SoundCard;

class MDC1200Test {

    static final int RATE = 16000;

    /** The encoder's audio with silence around it, as a receiver would hear it. */
    static byte[] air(MDC1200Encode encoder) {
        // One second of 16-bit audio; the returned length is the number of bytes filled.
        byte[] buf = new byte[RATE * 2];
        int len = encoder.mdc_encoder_get_samples(buf);
        byte[] air = new byte[len + RATE];
        // RATE / 2 = 8000 zero bytes (4000 samples) go before and after the packet.
        System.arraycopy(buf, 0, air, RATE / 2, len);
        return air;
    }

    static List<String> decode(byte[] air) {
        List<String> heard = new ArrayList<>();
        // A fresh decoder on each call, so nothing carries over between packets.
        decoder(heard, false).process_samples(air, air.length);
        return heard;
    }

    /** A decoder that adds what it hears to heard; with bursts, their starts and ends too. */
    static MDC1200Decoder decoder(List<String> heard, boolean bursts) {
        MDC1200Decoder decoder = new MDC1200Decoder(RATE);
        decoder.addListener(new MDC1200Decoder.MDC1200Listener() {
            @Override
            public void RxStarted() {
                if (bursts) {
                    heard.add("started");
                }
            }

            @Override
            public void RxEnded() {
                if (bursts) {
                    heard.add("ended");
                }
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
        return decoder;
    }


    @Test
    void singleAndDoublePacketsRoundTrip() {
        MDC1200Encode encoder = new MDC1200Encode(RATE);
        assertEquals(0, encoder.mdc_encoder_set_packet(MDC1200Decoder.PTT_ID, 0x80, 0x1234));
        // A second packet set before the first is read out is refused with -1.
        assertEquals(-1, encoder.mdc_encoder_set_packet(MDC1200Decoder.PTT_ID, 0x80, 0x1234), "one packet at a time");
        // Arguments go in as op, arg, unit and come out as op/unit/arg.
        assertEquals(List.of(MDC1200Decoder.PTT_ID + "/" + 0x1234 + "/" + 0x80), decode(air(encoder)));

        assertEquals(0, encoder.mdc_encoder_set_double_packet(0x35, 0x89, 0x0BCD, 1, 2, 3, 4));
        assertEquals(List.of(0x35 + "/" + 0x0BCD + "/" + 0x89 + "[1, 2, 3, 4]"), decode(air(encoder)));
    }

    @Test
    void eachCallAndBurstStartsAfresh() {
        MDC1200Encode encoder = new MDC1200Encode(RATE);
        String single = MDC1200Decoder.PTT_ID + "/" + 0x1234 + "/" + 0x80;
        List<String> heard = new ArrayList<>();
        MDC1200Decoder decoder = decoder(heard, true);

        encoder.mdc_encoder_set_packet(MDC1200Decoder.PTT_ID, 0x80, 0x1234);
        byte[] packet = air(encoder);
        assertEquals(1, decoder.process_samples(packet.clone(), packet.length));
        assertEquals(0, decoder.process_samples(new byte[RATE], RATE), "nothing heard in silence");
        assertEquals(List.of("started", single, "ended"), heard);

        // A burst cut short ends after its countdown; what follows is heard, and passes unsilenced.
        heard.clear();
        // Leading silence plus half the packet's audio: with L audio bytes that is 8000 + L / 2
        // bytes, ending mid-burst.
        byte[] cut = Arrays.copyOf(packet, RATE / 2 + (packet.length - RATE) / 2);
        decoder.process_samples(cut, cut.length);
        decoder.process_samples(SoundCard.tone(1000, 8000, RATE / 2), RATE);
        assertEquals(List.of("started", "ended"), heard);
        decoder.process_samples(packet.clone(), packet.length);
        assertEquals(List.of("started", "ended", "started", single, "ended"), heard);
        byte[] voice = SoundCard.tone(1000, 8000, RATE / 2);
        decoder.process_samples(voice, voice.length);
        // Compared with a freshly made tone, because voice itself went through the decoder.
        assertArrayEquals(SoundCard.tone(1000, 8000, RATE / 2), voice);

        // A double packet whose second block is garbled: the single packet after it is heard.
        heard.clear();
        encoder.mdc_encoder_set_double_packet(0x35, 0x89, 0x0BCD, 1, 2, 3, 4);
        byte[] garbled = air(encoder);
        // Start of the last 14/40 of the packet audio; with L audio bytes that is 8000 + 26L / 40.
        int second = RATE / 2 + (garbled.length - RATE) * 26 / 40;
        // Reverses the order of the 16-bit samples from there to the last audio sample, with j
        // starting just before the trailing silence; each sample keeps its own byte order.
        for (int i = second, j = garbled.length - RATE / 2 - 2; i < j; i += 2, j -= 2) {
            byte lo = garbled[i], hi = garbled[i + 1];
            garbled[i] = garbled[j];
            garbled[i + 1] = garbled[j + 1];
            garbled[j] = lo;
            garbled[j + 1] = hi;
        }
        decoder.process_samples(garbled, garbled.length);
        decoder.process_samples(packet.clone(), packet.length);
        // The message must be second to last, followed by its "ended"; the whole list is printed
        // on failure.
        assertEquals(single, heard.get(heard.size() - 2), heard.toString());
    }
}
