package cnt.forcom.mmedia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cnt.forcom.mmedia.encoders.ULAWEncoder_impl;
import cnt.forcom.mmedia.local.AudioFactoryLocalAudio;
import cnt.forcom.mmedia.local.nullaudio.AudioFactoryNullAudio;
import support.SoundCard;

/**
 * Microphone capture, playback and no audio, on the sound-card stand-in.
 */
class AudioLineTest {

    /**
     * 48000 bytes, i.e. 24000 16-bit samples.
     */
    static final byte[] microphone = new byte[3 * 16000];

    @BeforeAll
    static void soundCard() throws Exception {
        // Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(microphone);
        SoundCard.install(microphone);
    }

    @Test
    void captureGivesRawChunksAndEncodedPackets() throws Exception {
        AudioReader reader = AudioLine.getReader(AudioLine.CODEC_G711u);
        assertEquals(AudioLine.CODEC_G711u, reader.getCodec());
        ArrayBlockingQueue<byte[]> raw = new ArrayBlockingQueue<>(10);
        ArrayBlockingQueue<byte[]> encoded = new ArrayBlockingQueue<>(10);
        reader.attachToRawStream(raw);
        reader.attachToCompressedStream(encoded);

        byte[] chunk = raw.poll(10, TimeUnit.SECONDS);
        byte[] packet = encoded.poll(10, TimeUnit.SECONDS);
        // Detached before the checks so the reader stops feeding these queues.
        reader.deattachClient(raw);
        reader.deattachClient(encoded);

        // 320 bytes are 160 16-bit samples.
        assertEquals(320, chunk.length);
        // The chunk must start on a sample boundary. A match at byte 1 gives 1 and fails, and a
        // chunk not found gives -1, whose remainder -1 also fails.
        assertEquals(0, SoundCard.indexOf(microphone, chunk) % 2, "a chunk of the microphone's samples");
        // 5 u-law frames of 160 samples, each the encoding of the microphone's samples.
        assertEquals(800, packet.length);
        // One u-law byte per sample, so 24000 bytes.
        byte[] allEncoded = new ULAWEncoder_impl().encode(microphone, 0, microphone.length);
        // The packet must start on a 160-byte frame boundary of the full encoding; for example,
        // offsets 0 and 160 pass and 80 fails.
        assertEquals(0, SoundCard.indexOf(allEncoded, packet) % 160);
    }

    @Test
    void playbackWritesToTheLine() throws Exception {
        AudioWriter writer = AudioLine.newWriter(AudioLine.CODEC_G711u, "test playback");
        byte[] pcm = SoundCard.tone(440, 8000, 4000);
        // write must report every byte as taken.
        assertEquals(pcm.length, writer.write(pcm, 0, pcm.length));
        writer.close();
        ((Thread) writer).join(10000);
        assertTrue(SoundCard.indexOf(SoundCard.played(), pcm) >= 0);
    }

    @Test
    void noAudioDeliversNothingAndDiscards() throws Exception {
        AudioLine.setAudioFactory(new AudioFactoryNullAudio());
        try {
            AudioReader reader = AudioLine.getReader();
            ArrayBlockingQueue<byte[]> raw = new ArrayBlockingQueue<>(10);
            reader.attachToRawStream(raw);
            // The null reader delivers nothing within 500 ms.
            assertNull(raw.poll(500, TimeUnit.MILLISECONDS));
            AudioWriter writer = AudioLine.newWriter("discarded");
            assertNotNull(writer);
            int before = SoundCard.played().length;
            // All 320 bytes are accepted, yet the card's played data does not grow.
            assertEquals(320, writer.write(new byte[320], 0, 320));
            assertEquals(before, SoundCard.played().length);
        } finally {
            // Restored even if an assertion fails, so the other tests use the local factory.
            AudioLine.setAudioFactory(new AudioFactoryLocalAudio());
        }
    }
}
