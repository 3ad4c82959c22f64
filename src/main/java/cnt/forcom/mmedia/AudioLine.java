/*
 * Static front end that hands out audio readers and writers for a codec through a replaceable
 * factory. Only GSM and G.711 u-law pass the support check. For any other codec, including
 * CODEC_RAW, getReader falls back to a new null-audio factory and newWriter returns null without
 * touching the factory. The no-argument overloads default to u-law.
 */
package cnt.forcom.mmedia;

import cnt.forcom.mmedia.local.AudioFactoryLocalAudio;
import cnt.forcom.mmedia.local.nullaudio.AudioFactoryNullAudio;

import java.io.IOException;

public class AudioLine {

	/**
	 * Shared by every caller. Replacing it affects only later calls, not readers or writers
	 * already handed out.
	 */
	private static AudioFactory factory = new AudioFactoryLocalAudio();
	/**
	 * A null argument is ignored, so the current factory stays in place.
	 */
	public static void setAudioFactory(AudioFactory factory) {
		if(factory != null)
			AudioLine.factory = factory;
	}
	
    public static final int CODEC_RAW = -1;
    public static final int CODEC_GSM = 1;
    public static final int CODEC_G711u = 5;
    public static final String AUDIO_IN_DEVICE = "AudioInDevice";
    public static final String AUDIO_OUT_DEVICE = "AudioOutDevice";
    
    private static boolean codecIsSupported(int c){
        if(c == CODEC_GSM || c == CODEC_G711u) return true;
        return false;
    }
    
    public static AudioReader getReader(){
        return getReader(CODEC_G711u);
    }
    
    public static AudioReader getReader(int codec){
        
        if(codecIsSupported(codec)){
        	return factory.getReader(codec);
        } else {
        	return (new AudioFactoryNullAudio()).getReader(codec);
        }
    }
    
    public static AudioWriter newWriter(String lineName) throws IOException{
        return newWriter(CODEC_G711u, lineName);
    }
    
    public static AudioWriter newWriter(int codec, String lineName) throws IOException{
        if(codecIsSupported(codec)){
        	return factory.newWriter(codec, lineName);
        } else {
            // Callers must check for null, since an unsupported codec yields no writer and no
            // exception.
            return null;
        }
    }
}
