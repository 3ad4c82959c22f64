/*
 * Callback that receives each block of raw 16-bit PCM bytes.
 */
package cnt.forcom.mmedia;

public interface SoundProcessor {
    
    public void process(byte[] rawBuf, int off, int len);
}
