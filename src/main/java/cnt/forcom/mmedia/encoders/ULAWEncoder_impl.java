/*
 * Compresses 16-bit little-endian PCM to G.711 u-law at one output byte per two-byte sample. The
 * array-returning encode sizes its result and delegates to the checked buffer-filling encode,
 * which returns the number of bytes written.
 */
package cnt.forcom.mmedia.encoders;

import org.tritonus.share.sampled.TConversionTool;

public class ULAWEncoder_impl implements Encoder {

    @Override
    public int encode(byte[] inBuf, int overallOffset, int overallLength, byte[] outBuf, int outOffset) {
        
        if( inBuf == null || outBuf == null ) throw new IllegalArgumentException();
        //input parameters will be hold
        if( overallOffset > overallLength ) throw new IllegalArgumentException();
        if( ( overallLength - overallOffset ) % 2 != 0 ) throw new IllegalArgumentException();        
        // The output needs half the input length. Example: 320 PCM bytes need 160 bytes of room.
        if( outBuf.length - outOffset < ( overallLength - overallOffset ) / 2 ) throw new IllegalArgumentException();
        
        TConversionTool.pcm162ulaw( inBuf, overallOffset, outBuf, outOffset, ( overallLength - overallOffset ) / 2, false );
        
        return ( overallLength - overallOffset ) / 2;
    }

    @Override
    public byte[] encode(byte[] inBuf, int overallOffset, int overallLength) {
        if(inBuf ==null) throw new IllegalArgumentException();
        if( overallOffset > overallLength ) throw new IllegalArgumentException();           
       
        // An odd input length rounds the size down here, but the call below then throws.
        byte[] encoded = new byte[(overallLength - overallOffset)/2];
        encode(inBuf, overallOffset, overallLength, encoded, 0);
        
        return encoded;
    }

}
