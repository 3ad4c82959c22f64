/*
 * Sends written audio to the shared mixer singleton as raw packets instead of to a sound line.
 * start() connects this writer as a mixer source and close() disconnects it. Processors are
 * ignored and decode() passes data through unchanged.
 */
package cnt.forcom.mmedia.local;

import cnt.forcom.mmedia.AudioWriter;
import cnt.forcom.mmedia.SoundProcessor;
import cnt.forcom.mmedia.mixer.Mixer;
import cnt.forcom.mmedia.mixer.MixerFrame;
import cnt.forcom.mmedia.mixer.MixerSource;
import cnt.forcom.mmedia.mixer.impl.MixerAudioLine_impl;

public class AudioWriter_ToMixerImpl implements AudioWriter, MixerSource{
  private final static Mixer mixer = MixerAudioLine_impl.getInstance();
  private String name="";
  static{ mixer.startMixer();	}

  public int getEncoding(){
	  return MixerFrame.RAW_PACKET;
  }

  public String getName(){
    return name;
  }
  
  public void setName(String name){
    this.name=name;
  }
  
  public void start(){
    mixer.connectSource(this);
  }
  public void close(){
    mixer.disconnectSource(this);
  }
  public void pause(){
  }
  /**
   * As with the line writer, len is an end index; an interrupt returns -1.
   */
  public int write(byte[] b, int off, int len){
  	try {
		mixer.write(this, b, off, len);
		return len-off;
	} catch (InterruptedException e) { return -1; }
  }

public int getCodec() {
	return 0;
}

public byte[] decode(byte[] data, int off, int len) {
	// The data is already raw, so the input array is returned as is.
	return data;
}

public void addSoundProcessor(SoundProcessor p) {
}

public void removeSoundProcessor(SoundProcessor p) {
}
  
  
}
