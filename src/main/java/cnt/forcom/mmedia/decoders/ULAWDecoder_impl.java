/*
 * Expands G.711 u-law bytes into 16-bit little-endian PCM. An empty range yields null.
 */
package cnt.forcom.mmedia.decoders;

import org.tritonus.share.sampled.TConversionTool;

public class ULAWDecoder_impl implements Decoder {

    @Override
    public byte[] decode(byte[] data, int off, int len) {
        
        if(len == 0) return null;
        if(len - off <1 ) return null;
        
        // Each u-law byte becomes one two-byte sample, so 160 input bytes give 320 output bytes.
        int s_len=(len - off) * 2;
        byte[] sound = new byte[s_len];
        
        TConversionTool.ulaw2pcm16(data, off, sound, 0, len - off, false);
        
        return sound;
    }
    
}
