/*
 * Checks the codecs and two analysers on synthetic tones from SoundCard: GSM, u-law and raw round
 * trips with their sizes and tolerances, the VoxEngine's threshold and hangover, and the
 * VoiceProcessor's split of energy between a low and a high band. Two helpers read little-endian
 * 16-bit samples out of PCM bytes and compute a normalised correlation, which judges the lossy GSM
 * output by shape rather than by exact values.
 */
package cnt.forcom.mmedia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import cnt.forcom.mmedia.decoders.GSMDecoder_impl;
import cnt.forcom.mmedia.decoders.RAWDecoder_impl;
import cnt.forcom.mmedia.decoders.ULAWDecoder_impl;
import cnt.forcom.mmedia.encoders.GSMEncoder_impl;
import cnt.forcom.mmedia.encoders.RAWEncoder_impl;
import cnt.forcom.mmedia.encoders.ULAWEncoder_impl;
import cnt.forcom.mmedia.processing.VoiceProcessor;
import support.SoundCard;

class CodecsAndAnalysisTest {

    static short sample(byte[] pcm, int i) {
        // Little-endian: the low byte is masked to stop sign extension, and the high byte carries
        // the sign. For example, bytes {0x00, 0x80} give -32768.
        return (short) ((pcm[2 * i + 1] << 8) | (pcm[2 * i] & 0xFF));
    }

    /**
     * Cosine similarity of the samples in [from, to): 1 for the same shape at any scale. If either
     * run is all zeros it gives 0/0, which is NaN.
     */
    static double correlation(byte[] a, byte[] b, int from, int to) {
        double ab = 0, aa = 0, bb = 0;
        for (int i = from; i < to; i++) {
            // The int products fit, since 32768 * 32768 is 2^30.
            ab += sample(a, i) * sample(b, i);
            aa += sample(a, i) * sample(a, i);
            bb += sample(b, i) * sample(b, i);
        }
        return ab / Math.sqrt(aa * bb);
    }

    @Test
    void gsmUlawAndRawRoundTrips() {
        // 1280 samples, eight 160-sample frames.
        byte[] pcm = SoundCard.tone(440, 8000, 8 * 160);

        byte[] gsm = new GSMEncoder_impl().encode(pcm, 0, pcm.length);
        // Eight frames at 33 bytes each, 264 bytes.
        assertEquals(8 * 33, gsm.length);
        byte[] fromGsm = new GSMDecoder_impl().decode(gsm, 0, gsm.length);
        assertEquals(pcm.length, fromGsm.length);
        // Only samples 640 to 1279, the last four frames, are compared.
        assertTrue(correlation(pcm, fromGsm, 4 * 160, 8 * 160) > 0.8, "GSM keeps the tone");

        // The first 320 bytes, 160 samples, become 160 u-law bytes.
        byte[] ulaw = new ULAWEncoder_impl().encode(pcm, 0, 320);
        assertEquals(160, ulaw.length);
        byte[] fromUlaw = new ULAWDecoder_impl().decode(ulaw, 0, 160);
        assertEquals(320, fromUlaw.length);
        for (int i = 0; i < 160; i++) {
            // The tolerance grows with the sample: 8 + |s|/16, so a sample of 4000 may differ by
            // up to 258.
            assertEquals(sample(pcm, i), sample(fromUlaw, i), 8 + Math.abs(sample(pcm, i)) / 16.0);
        }

        // Raw must round-trip byte for byte.
        assertArrayEquals(pcm, new RAWDecoder_impl().decode(new RAWEncoder_impl().encode(pcm, 0, pcm.length), 0, pcm.length));

        // 300 bytes are not a whole 320-byte frame, which must be rejected.
        assertThrows(IllegalArgumentException.class, () -> new GSMEncoder_impl().encode(new byte[300], 0, 300));
        // One frame needs 33 output bytes; a 32-byte buffer must be rejected.
        assertThrows(IllegalArgumentException.class, () -> new GSMEncoder_impl().encode(pcm, 0, 320, new byte[32], 0));
    }

    @Test
    void voxSwitchesOnAboveThresholdAndOffAfterTheHangover() {
        VoxEngine vox = new VoxEngine();
        assertFalse(vox.voxAnalyze(SoundCard.tone(440, 200, 160)), "below the threshold of 300");
        assertTrue(vox.voxAnalyze(SoundCard.tone(440, 1000, 160)));
        // The tone's peak is reported within 1.
        assertEquals(1000, vox.getLastMaxValue(), 1);
        // 12000 quiet samples are the hangover; the next one ends it.
        assertTrue(vox.voxAnalyze(new byte[2 * 12000]));
        // A quiet block during the hangover still reports on; only the sample after the hangover
        // switches it off.
        assertFalse(vox.voxAnalyze(new byte[2]));
        // A clipped sample, -32768, is the loudest there is.
        vox.voxAnalyze(new byte[]{0, (byte) 0x80});
        // Its magnitude, 32768, does not fit in a short, so 32767 is reported.
        assertEquals(Short.MAX_VALUE, vox.getLastMaxValue());
    }

    @Test
    void voiceBandsAndSilence() {
        VoiceProcessor low = new VoiceProcessor();
        // 800 samples are 1600 bytes; the second argument counts bytes.
        low.process(SoundCard.tone(300, 8000, 800), 1600);
        // The low band must hold over ten times the high band's energy, and the reverse holds for
        // the 3000 Hz tone.
        assertTrue(low.getLastLFEnergy() > 10 * low.getLastHFEnergy());

        VoiceProcessor high = new VoiceProcessor();
        high.process(SoundCard.tone(3000, 8000, 800), 1600);
        assertTrue(high.getLastHFEnergy() > 10 * high.getLastLFEnergy());

        // One 160-byte frame whose last 16 samples are quiet: they are filtered as a block of
        // their own, not again with the 48 loud samples of the block before.
        byte[] frame = SoundCard.tone(3000, 8000, 80);
        // Zeroes bytes 128 to 159, i.e. samples 64 to 79.
        Arrays.fill(frame, 128, 160, (byte) 0);
        VoiceProcessor whole = new VoiceProcessor();
        whole.process(frame, 160);
        VoiceProcessor head = new VoiceProcessor();
        // Only the 64 loud samples, as the reference.
        head.process(frame, 128);
        // The whole frame's high-band energy must stay under 1.5 times the loud part's alone; the
        // message shows both values.
        assertTrue(whole.getLastHFEnergy() < 1.5 * head.getLastHFEnergy(), whole.getLastHFEnergy() + " / " + head.getLastHFEnergy());

        VoiceProcessor silence = new VoiceProcessor();
        silence.process(new byte[1600], 1600);
        // All-zero input must give exactly zero energy in both bands.
        assertEquals(0, silence.getLastLFEnergy() + silence.getLastHFEnergy());
    }
}
