/*
 * Returns a new array holding the first len bytes of the input.
 */
package cnt.forcom.mmedia.decoders;

import java.util.Arrays;

public class RAWDecoder_impl implements Decoder{

    @Override
    public byte[] decode(byte[] inBuf, int off, int len) {
        return Arrays.copyOf(inBuf, len);
    }
    
}
