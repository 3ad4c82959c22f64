/*
 * Source of captured audio that delivers queued buffers to clients, either encoded with its codec
 * or raw, and passes samples to sound processors.
 */
package cnt.forcom.mmedia;

import java.util.concurrent.ArrayBlockingQueue;

public interface AudioReader {
    public int getCodec();
    public void attachToCompressedStream(ArrayBlockingQueue c);
    public void attachToRawStream(ArrayBlockingQueue c);
    public void deattachClient(ArrayBlockingQueue c);
    
    public void addSoundProcessor(SoundProcessor p);
    public void removeSoundProcessor(SoundProcessor p);
}
