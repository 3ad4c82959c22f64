/*
 * Signals WAV settings that cannot be written, such as a negative frame count.
 */
package cnt.forcom.mmedia.wav;

public class WavFileException extends Exception {

    public WavFileException(String message) {
        super(message);
    }
}
