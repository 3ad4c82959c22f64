/*
 * Single shared description of the capture format: signed 16-bit little-endian PCM, mono, 8000
 * frames per second.
 */
package cnt.forcom.mmedia;

import javax.sound.sampled.AudioFormat;

public class ForcomAudioFormat extends AudioFormat {

    private static final float    fFrameRate = 8000.0F;
    private static final int    fBitInSample = 16;
    private static final int    fChannels = 1;
    private static final AudioFormat instance = new ForcomAudioFormat();
    
    public static AudioFormat getInstance(){
        return instance;
    }
    
    private ForcomAudioFormat(){
        // The frame size is (1 * 16) / 8 = 2 bytes. So a 320-byte block holds 160 samples, which
        // is 20 ms of audio.
        super( Encoding.PCM_SIGNED, fFrameRate, fBitInSample, fChannels, (fChannels * fBitInSample)/8 , fFrameRate, false );
    }    
}
