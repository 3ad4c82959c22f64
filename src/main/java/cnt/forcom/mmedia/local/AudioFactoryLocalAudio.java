/*
 * Builds audio endpoints on the local sound system. All callers share one microphone reader,
 * created and started on the first getReader call with that call's codec. Later calls return the
 * same reader whatever codec they ask for. If construction fails with IOException, null is
 * returned and the next call tries again. Each newWriter call starts a new writer thread named
 * after the line.
 */
package cnt.forcom.mmedia.local;

import cnt.forcom.mmedia.AudioFactory;
import cnt.forcom.mmedia.AudioReader;
import cnt.forcom.mmedia.AudioWriter;

import java.io.IOException;

public class AudioFactoryLocalAudio implements AudioFactory{

    private static AudioReader audioReader = null;
    
    @Override
    public synchronized AudioReader getReader(int codec) {

        if (audioReader == null) {

            AudioReaderLocalMic_impl rThread = null;

            try {
                rThread = new AudioReaderLocalMic_impl(codec);
                rThread.setName("MEDIA:Local microphone");
                rThread.start();
            } catch (IOException ex) {
                rThread = null;
            }

            audioReader = rThread;
        }

        return audioReader;
    }

    @Override
    public AudioWriter newWriter(int codec, String lineName) throws IOException {

        AudioWriter_ToLineImpl audioWriter = new AudioWriter_ToLineImpl(codec);
        audioWriter.setName(lineName);
        audioWriter.start();

        return audioWriter;
    }
}
