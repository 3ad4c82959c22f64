/*
 * Identifies a source to a mixer by its packet encoding code and its name.
 */
package cnt.forcom.mmedia.mixer;

public interface MixerSource {

	public int getEncoding();
	public String getName();
}
