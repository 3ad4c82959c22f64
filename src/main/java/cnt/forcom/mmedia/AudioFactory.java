/*
 * Contract for creating audio readers and named audio writers for a codec.
 */
package cnt.forcom.mmedia;

import java.io.IOException;

public interface AudioFactory {

    public AudioReader getReader(int codec);

    public AudioWriter newWriter(int codec, String lineName) throws IOException;
}
