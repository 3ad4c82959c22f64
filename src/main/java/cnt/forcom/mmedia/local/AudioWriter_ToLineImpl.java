/*
 * Plays audio written into it on a sound output line. Callers push bytes through write() into an
 * internal pipe. The thread's run() reads the pipe in frames of 160 bytes, or a configured
 * multiple of 160, passes each frame through the registered sound processors, then writes it to
 * the SourceDataLine opened by getOutLine(). The thread must be running for the pipe to drain.
 * close() ends the pipe, which lets run() finish and release the line.
 */
package cnt.forcom.mmedia.local;

import cnt.forcom.mmedia.AudioLine;
import cnt.forcom.mmedia.AudioWriter;
import cnt.forcom.mmedia.ForcomAudioFormat;
import cnt.forcom.mmedia.SoundProcessor;
import cnt.forcom.mmedia.decoders.Decoder;
import cnt.forcom.mmedia.decoders.GSMDecoder_impl;
import cnt.forcom.mmedia.decoders.ULAWDecoder_impl;
import cnt.forcom.mmedia.mixer.MixerFrame;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class AudioWriter_ToLineImpl extends Thread implements AudioWriter{
    private final static Logger logger = Logger.getLogger("Main");
    /**
     * Cleared on Linux in the constructor; while false, pause() only flushes the pipe.
     */
    private boolean needPause=true;
    private final String audioOutDevice; 
	/**
	 * Read end of the pipe fed by outStream; only run() reads it.
	 */
	private final PipedInputStream rawDataInput;
	private final PipedOutputStream outStream;
	private final Set<SoundProcessor> processors;
	private final Decoder decoder;
	/**
	 * Volatile because run() sets and clears it while pause() reads it from other threads.
	 */
	private volatile SourceDataLine outLine=null;
	
	/**
	 * Only the GSM decoder reports GSM_PACKET; every other codec reports ULAW_PACKET.
	 */
	public int getEncoding() {
		return 
		  (decoder instanceof GSMDecoder_impl)?MixerFrame.GSM_PACKET:MixerFrame.ULAW_PACKET;
	} 
  public AudioWriter_ToLineImpl(int codec) throws IOException {
	  switch(codec){
	  case AudioLine.CODEC_GSM:
		  decoder=new GSMDecoder_impl();
		  break;
	  default:
		  decoder=new ULAWDecoder_impl();
	  }
	  this.outStream=new PipedOutputStream();
	  this.processors=new CopyOnWriteArraySet<SoundProcessor>();
	  Integer bufSize = Integer.getInteger("AudioWriteBufferSize");
	  // The property value is kept only when it is a multiple of 160. For example, 480 is kept,
	  // while 500 or a missing value falls back to 160.
	  if (bufSize == null || bufSize%160 !=0) bufSize = 160;
	  // The pipe holds two frames, for example 320 bytes by default; write() blocks once it is
	  // full until run() reads.
	  this.rawDataInput = new PipedInputStream(outStream, 2*bufSize);
      String osName = System.getProperty("os.name");
      // The check is case-sensitive, so only "linux" or "Linux" in the OS name disables the drain
      // in pause().
      if (osName.contains("linux") || osName.contains("Linux")) needPause=false;
      // The default "auto" means the system's default line is used.
      this.audioOutDevice = System.getProperty(AudioLine.AUDIO_OUT_DEVICE, "auto");
  }


  /**
   * The copy-on-write set lets process() iterate over a snapshot, so processors can be added or
   * removed during playback; adding the same processor twice has no effect.
   */
  public void addSoundProcessor(SoundProcessor p){
   this.processors.add(p);
  }
  
  public void removeSoundProcessor(SoundProcessor p){
   this.processors.remove(p);
  }
  
  /**
   * Every processor gets the same region in turn, so changes made by one are seen by the next and
   * by the line.
   */
  private void process(byte[] rawBuf, int offset, int len){
    for (SoundProcessor p : this.processors) {
        p.process(rawBuf, offset, len);
    }
  }

  /**
   * Returns an opened, started line, or null when the format is unsupported or opening fails;
   * failures are logged, not thrown.
   */
  private SourceDataLine getOutLine() throws LineUnavailableException{
      DataLine.Info sourceLineInfo = 
          new DataLine.Info(SourceDataLine.class, ForcomAudioFormat.getInstance());
      SourceDataLine l = null;
      if( ! AudioSystem.isLineSupported(sourceLineInfo)){
          logger.log(Level.SEVERE,"ERROR: SourceLineInfo not supported by this System.");
      }else{
          try {
              // use the configured device if it supports the line, otherwise fall back to the system default
              if( ! audioOutDevice.contentEquals("auto")){
                  Mixer.Info[] infos = AudioSystem.getMixerInfo();
                  // The first mixer with exactly the configured name that supports the line is
                  // used.
                  for (Mixer.Info info : infos) {
                      if(audioOutDevice.contentEquals(info.getName())){
                          Mixer mixer = AudioSystem.getMixer(info);
                          if(mixer.isLineSupported(sourceLineInfo)){
                              l = (SourceDataLine) mixer.getLine(sourceLineInfo);
                              break;
                          }
                      }
                  }
              }
              if (l == null ) {
                  l = (SourceDataLine) AudioSystem.getLine(sourceLineInfo);
              }
              l.open(ForcomAudioFormat.getInstance());
              l.start();
          } catch (Exception e) {
              // The doubled apostrophe is MessageFormat's escape for a single quote.
              logger.log(Level.WARNING, "Can''t open SourceLineInfo {0} {1}", new Object[]{getName(), e.getMessage() });
              l = null;
          }
      }
      return l;
  }

	  /**
	   * drain() blocks until queued audio has played, and flush() then discards anything left in
	   * the line.
	   */
	  public void pause(){
		  try {outStream.flush(); } catch (IOException e1) {}
		  // Read once: the player thread may drop the line meanwhile.
		  SourceDataLine l = outLine;
		  if (l!=null && needPause){
			  l.drain();
			  l.flush();
		  }
	  }

	  /**
	   * Only the write end closes. run() then reads what is left, gets -1 and shuts down the line.
	   */
	  public void close() {
		  try { outStream.close(); } catch (IOException e) {}
	  }

	  /**
	   * The decoder is not applied to data passed to write().
	   */
	  public byte[] decode(byte[] data, int off, int len) {		  
		  return decoder.decode(data, off, len);
	  }


	  public int write(byte[] b, int off, int len) {
		   // len is an end index, as for the mixers and codecs. Pipe errors, such as a closed
		   // read end, return -1.
		   try {outStream.write(b, off, len-off); } catch (IOException e) {return -1;}
			   try {outStream.flush(); } catch (IOException e) {}
		  // For example, off 10 and len 170 writes 160 bytes and returns 160.
		  return len-off;
	  }

	  public void run() {

		  Integer bufSize = Integer.getInteger("AudioWriteBufferSize");
		  Long bufferUnderrunDelay = Long.getLong("AudioWriteBufferUnderrunDelay");
		  byte[] frame;
		  if (bufSize == null || bufSize%160 !=0) frame = new byte[160];
		  else frame = new byte[bufSize];
		  try {
			  // Including the first attempt, the line is tried 11 times, with 100 ms sleeps
			  // between attempts, before giving up.
			  int lineOpenRetrys = 10;
			  while((outLine = getOutLine())==null) {
				  logger.log(Level.INFO,"We are waiting for the line and try again.");
				  sleep(100);
				  if(lineOpenRetrys-- ==0){
					  logger.log(Level.SEVERE, "SourceLine for {0} unavailable!", getName());
					  throw new Exception("SourceLine unavailable!");
				  }
			  }
			  // A changed counter means at least one retry was needed.
			  if(lineOpenRetrys != 10) logger.log(Level.WARNING, "Line in {0} opened with problem...", getName());
			  // The optional delay in ms lets the pipe fill before playback starts.
			  if (bufferUnderrunDelay != null && bufferUnderrunDelay != 0l) {
				  sleep(bufferUnderrunDelay);
			  }

			  logger.log(Level.ALL, "{0} for {1} started.", new Object[]{AudioWriter_ToLineImpl.class.getName(), this.getName() });
			  while (outLine!=null){
				  // The read blocks until data arrives and may return less than a full frame; it
				  // returns -1 once the write end is closed and the pipe is empty.
				  int readed=rawDataInput.read(frame, 0, frame.length);
				  if (readed <= 0)  break;
				  process(frame, 0, readed);
				  // When the line's free space equals its whole buffer, it has run dry, so the
				  // code waits the delay to let data build up.
				  if (outLine.available() == outLine.getBufferSize() && bufferUnderrunDelay != null && bufferUnderrunDelay != 0l) {
					  sleep(bufferUnderrunDelay);
				  }
				  outLine.write(frame, 0, readed);
			  }
		  } catch (Exception e) {
			  logger.log(Level.SEVERE, "{0} in line {1}", new Object[]{e.getMessage(), this.getName() });
		  }
		  if(outLine!=null) {
			  // Remaining audio plays before the line closes, and nulling the field stops pause()
			  // from touching the closed line.
			  outLine.drain();
			  outLine.stop();
			  outLine.close();
			  outLine = null;
		  }
		  
		  // With the read end closed, later write() calls fail and return -1.
		  try { rawDataInput.close(); } catch (IOException e1) { logger.log(Level.INFO,"{0} for {1}.", new Object[]{e1.getMessage(), this.getName() });}
	  
                logger.log(Level.ALL, "{0} for {1} stopped.", new Object[]{AudioWriter_ToLineImpl.class.getName(), this.getName() });
	}
}
