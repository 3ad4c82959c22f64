/*
 * Sink that takes encoded audio through write, can pause or close, decodes buffers and feeds sound
 * processors.
 */
package cnt.forcom.mmedia;

public interface AudioWriter {

    public int write( byte[] inBuf, int start, int length );
    
    public void close();
    
    public void pause();
    
    public int getEncoding();
    
    public byte[] decode(byte[] inBuf, int offset, int len);
    
    public void addSoundProcessor(SoundProcessor p);
    public void removeSoundProcessor(SoundProcessor p);
}
