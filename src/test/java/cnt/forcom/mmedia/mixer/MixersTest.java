/*
 * Checks three audio paths on a sound card whose capture and playback are files under HOME. One is
 * an in-memory Mixer_impl that sums two raw sources into u-law. Another is the singleton
 * sound-card line, which plays an AudioWriter and reports to its sink. The last is the microphone
 * pushing into a raw mixer. @BeforeAll writes seeded random capture bytes before any audio class
 * opens the device, and the microphone test finds its frame in that array.
 */
package cnt.forcom.mmedia.mixer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cnt.forcom.mmedia.encoders.ULAWEncoder_impl;
import cnt.forcom.mmedia.local.AudioWriter_ToMixerImpl;
import cnt.forcom.mmedia.mixer.impl.MicMixerSource;
import cnt.forcom.mmedia.mixer.impl.MixerAudioLine_impl;
import cnt.forcom.mmedia.mixer.impl.MixerFrameFactory_impl;
import cnt.forcom.mmedia.mixer.impl.MixerULAWFrame;
import cnt.forcom.mmedia.mixer.impl.Mixer_impl;
import support.SoundCard;

/**
 * The in-memory mixer, the sound-card mixer and the microphone as a mixer source, on the
 * sound-card stand-in.
 */
class MixersTest {

    static final byte[] microphone = new byte[3 * 16000];

    @BeforeAll
    static void soundCard() throws Exception {
        // The fixed seed gives the same captured bytes on every run.
        new Random(2).nextBytes(microphone);
        // Also deletes earlier playback, so played() sees only this run's output.
        SoundCard.install(microphone);
    }

    static MixerSource source(String name) {
        return new MixerSource() {
            @Override
            public int getEncoding() {
                return MixerFrame.RAW_PACKET;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    @Test
    void mixesTwoSourcesIntoOneEncodedStream() throws Exception {
        // Any code but raw and GSM is u-law, in the frames as in the codecs.
        assertInstanceOf(MixerULAWFrame.class, new MixerFrameFactory_impl(2).createFrame());
        // A u-law mixer gives one byte per sample, so 160 summed samples come back as 160 bytes,
        // not 320.
        Mixer mixer = new Mixer_impl(MixerFrame.ULAW_PACKET);
        MixerSource a = source("a");
        MixerSource b = source("b");
        mixer.connectSource(a);
        mixer.connectSource(b);
        // Peaks of 6000 and 5000 keep the sum within ±11000, so the expected short below never
        // wraps.
        byte[] toneA = SoundCard.tone(300, 6000, 160);
        byte[] toneB = SoundCard.tone(1100, 5000, 160);
        mixer.write(a, toneA, 0, toneA.length);
        mixer.write(b, toneB, 0, toneB.length);
        assertEquals(2, mixer.getSourcesNum());

        mixer.startMixer();
        byte[] mixed = new byte[160];
        assertEquals(160, mixer.read(mixed, 0, mixed.length));
        mixer.stopMixer();

        byte[] sum = new byte[320];
        for (int i = 0; i < 320; i += 2) {
            // Each little-endian sample is rebuilt with its high byte signed and its low byte
            // masked, and the two are added; at i = 0 both tones are sin(0) = 0, so the first sum
            // is 0.
            short s = (short) (((toneA[i + 1] << 8) | (toneA[i] & 0xFF)) + ((toneB[i + 1] << 8) | (toneB[i] & 0xFF)));
            sum[i] = (byte) s;
            sum[i + 1] = (byte) (s >> 8);
        }
        assertArrayEquals(new ULAWEncoder_impl().encode(sum, 0, sum.length), mixed);
    }

    @Test
    void soundCardMixerPlaysWritersAndTellsItsSink() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Set before the writer starts so the first "continued" is not missed.
        MixerAudioLine_impl.getInstance().setMixerSink(new MixerSink() {
            @Override
            public void mxFrameReady(Mixer mx) {
                events.add("frame");
            }

            @Override
            public void mxPaused(Mixer mx) {
                events.add("paused");
            }

            @Override
            public void mxContinued(Mixer mx) {
                events.add("continued");
            }
        });
        AudioWriter_ToMixerImpl writer = new AudioWriter_ToMixerImpl();
        writer.setName("test writer");
        writer.start();
        // 1600 samples with ten "frame" events expected below means 160 samples a frame.
        byte[] pcm = SoundCard.tone(440, 8000, 1600);
        writer.write(pcm, 0, pcm.length);

        assertEquals("continued", events.poll(10, TimeUnit.SECONDS));
        for (int i = 0; i < 10; i++) {
            assertEquals("frame", events.poll(10, TimeUnit.SECONDS));
        }
        assertEquals("paused", events.poll(10, TimeUnit.SECONDS));
        writer.close();
        // indexOf allows any offset, so silence played before the tone does not matter.
        assertTrue(SoundCard.indexOf(SoundCard.played(), pcm) >= 0);
    }

    @Test
    void microphoneFeedsAMixer() throws Exception {
        Mixer mixer = new Mixer_impl(MixerFrame.RAW_PACKET);
        MicMixerSource mic = MicMixerSource.getInstance();
        mixer.connectSource(mic);
        mic.connectMixer(mixer);
        mixer.startMixer();
        byte[] frame = new byte[320];
        // Skips frames that start with three zero bytes, treating them as silence.
        do {
            mixer.read(frame, 0, frame.length);
        } while (frame[0] == 0 && frame[1] == 0 && frame[2] == 0);
        mic.disconnectlMixer(mixer);
        mic.setStarted(false);
        mixer.stopMixer();
        // indexOf gives -1 when the frame is absent, and -1 % 2 is -1, so a missing frame fails;
        // an even offset puts the frame on a 16-bit sample boundary.
        assertEquals(0, SoundCard.indexOf(microphone, frame) % 2, "the microphone's samples");
    }
}
