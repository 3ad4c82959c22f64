/*
 * Callbacks a mixer makes to its sink, passing itself, when a frame is ready and when it pauses or
 * continues.
 */
package cnt.forcom.mmedia.mixer;

public interface MixerSink {
  public void mxFrameReady(Mixer mx);
  public void mxPaused(Mixer mx);
  public void mxContinued(Mixer mx);
}
