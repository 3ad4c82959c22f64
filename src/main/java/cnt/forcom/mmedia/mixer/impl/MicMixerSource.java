/*
 * Pushes captured microphone audio into connected mixers on every tick of timeout milliseconds,
 * sending silence when no captured buffer is waiting. Mixers in mixerList get the captured data,
 * and those in muteList get silence, so both kinds keep receiving frames. Adding a mixer registers
 * a fresh queue with AudioLine's reader, and removing the last one detaches it. getInstance()
 * creates one instance and starts its thread.
 */
package cnt.forcom.mmedia.mixer.impl;

import cnt.forcom.mmedia.AudioLine;
import cnt.forcom.mmedia.mixer.Mixer;
import cnt.forcom.mmedia.mixer.MixerFrame;
import cnt.forcom.mmedia.mixer.MixerSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Logger;

public class MicMixerSource extends Thread implements MixerSource{
	private static final Logger logger = Logger.getLogger("Main");
	private static MicMixerSource instance=null;
	public static MicMixerSource getInstance(){
		if (instance==null){
			instance=new MicMixerSource();
			instance.start();
		}
		return instance;
	}

	private final Collection<Mixer> mixerList=new LinkedList<Mixer>();
	
	private final Collection<Mixer> muteList=new LinkedList<Mixer>();
	/**
	 * Filled by AudioLine's reader; it is replaced whenever a mixer is added.
	 */
	private ArrayBlockingQueue<byte[]> source;
	private volatile boolean isStarted=false;
	private byte[] silence;
	private long timeout;
	
	/**
	 * The initial queue is not attached to the reader; run() writes to no mixer until one
	 * connects.
	 */
	public MicMixerSource(){
	 silence=new byte[320];
	 Arrays.fill(silence, (byte)0);
	 source=new ArrayBlockingQueue<byte[]>(10);
	 timeout=20;
	 
	}
	
	public int getEncoding(){
		return MixerFrame.RAW_PACKET;
	}
	
	/**
	 * Each add detaches the old queue and attaches a new one, dropping buffered audio. With
	 * RAW_PACKET encoding, this uses a 10-entry queue, 320 zero bytes of silence and a 20 ms tick.
	 */
	private void addMixerToMixerList(Mixer m){
		synchronized (mixerList) {
			mixerList.add(m);
			if(source != null) AudioLine.getReader().deattachClient(source);
			if(MixerFrame.RAW_PACKET==getEncoding()){
				source=new ArrayBlockingQueue<byte[]>(10);
				AudioLine.getReader().attachToRawStream(source);
				silence=new byte[320];
				Arrays.fill(silence, (byte)0);
				timeout= 20;
			}else{
				source=new ArrayBlockingQueue<byte[]>(2);
				AudioLine.getReader().attachToCompressedStream(source);
				silence=new byte[800];
				Arrays.fill(silence, (byte)-2);
				timeout=100;
			}
			
		}		
	}

	/**
	 * The reader stays attached until the last active mixer leaves.
	 */
	private void delMixerFromMixerList(Mixer m){
		synchronized (mixerList) {
			mixerList.remove(m);
			if(mixerList.isEmpty())
				AudioLine.getReader().deattachClient(source);
		}		
	}

	private void delMixerFromMuteList(Mixer m){
		synchronized (muteList) {
			muteList.remove(m);
		}
	}

	public void connectMixer(Mixer m){
		addMixerToMixerList(m);
		delMixerFromMuteList(m);
	}
	
	public void disconnectlMixer(Mixer m){
		delMixerFromMuteList(m);
		delMixerFromMixerList(m);
	}
	
	/**
	 * The mixer leaves the active list but keeps receiving silence from run().
	 */
	public void muteMixer(Mixer m){
		delMixerFromMixerList(m);
		synchronized (muteList) {
			muteList.add(m);		
		}
	}

	public void unmuteMixer(Mixer m){
		delMixerFromMuteList(m);		
		addMixerToMixerList(m);
	}
	
	public void setStarted(boolean isStarted) {
		this.isStarted = isStarted;
	}

	
	@Override
	public synchronized void start() {
		// mark as started before the thread runs so run() does not exit immediately
		setStarted(true);
		super.start();
	}

	@Override
	public void run() {
		byte[] sound;
		// The loop runs until setStarted(false); interrupts are swallowed and the loop continues.
		while(isStarted){
			try {
				  sleep(timeout);
				   // poll() takes at most one buffer per tick without waiting, and an empty queue
				   // yields silence.
				   sound = source.poll();
				   if (sound==null) sound=silence;
				   // Holding the lock during the writes makes list changes wait until this tick's
				   // writes finish.
				   synchronized (mixerList) {
					   for(Mixer m: mixerList){
							m.write(this, sound, 0, sound.length);
						}
				   }
				   synchronized (muteList) {
					   for(Mixer m: muteList){
							m.write(this, silence, 0, silence.length);
						}
				   }
			} catch (InterruptedException e) { }
		}
	}	
}
