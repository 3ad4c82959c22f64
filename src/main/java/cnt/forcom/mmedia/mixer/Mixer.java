/*
 * Contract for a mixer that sources connect to and write into, that is read back from, and that
 * reports to a sink; read() and write() may block and throw InterruptedException.
 */
package cnt.forcom.mmedia.mixer;

public interface Mixer {
	public boolean connectSource(MixerSource mxSrc);
	public boolean disconnectSource(MixerSource mxSrc);
	public boolean disconnectAllSources();
	public void startMixer();
	public void stopMixer();
	public int available();
	public void drain();
	public int read(byte[] b, int off, int len) throws InterruptedException;
	
	public void write(MixerSource source, byte[] b, int off, int len) throws InterruptedException;
	
	public void setMixerSink(MixerSink mxSnk);   

	public int getSourcesNum();
}
