/*
 * Creates MixerFrame objects without naming an implementation.
 */
package cnt.forcom.mmedia.mixer;

public interface MixerFrameFactory {
  public MixerFrame createFrame();
}
