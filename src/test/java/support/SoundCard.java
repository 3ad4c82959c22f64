package support;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The sound-card stand-in (stubs/asoundrc) in the HOME the tests run with: capture reads
 * capture.raw, playback writes playback.raw.
 */
public class SoundCard {

    public static final Path HOME = Path.of(System.getenv("HOME"));

    /** Installs the stand-in with what the microphone will give. Call before any audio use. */
    public static void install(byte[] capture) throws Exception {
        Files.createDirectories(HOME);
        Files.copy(Path.of("stubs/asoundrc"), HOME.resolve(".asoundrc"), StandardCopyOption.REPLACE_EXISTING);
        Files.write(HOME.resolve("capture.raw"), capture);
        Files.deleteIfExists(HOME.resolve("playback.raw"));
    }

    public static byte[] played() throws Exception {
        Path played = HOME.resolve("playback.raw");
        return Files.exists(played) ? Files.readAllBytes(played) : new byte[0];
    }

    /** 16-bit little-endian samples of a tone. */
    public static byte[] tone(double hz, int amplitude, int samples) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short s = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / 8000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** Where needle stands in haystack, or -1. */
    public static int indexOf(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
