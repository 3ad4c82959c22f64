/*
 * Passes PCM bytes through unchanged. The buffer-filling encode requires an even byte count and
 * enough room, and returns the count copied. The array-returning encode copies the range without
 * the even-length check.
 */
package cnt.forcom.mmedia.encoders;

import java.util.Arrays;

public class RAWEncoder_impl implements Encoder {
    
    @Override
    public int encode(byte[] inBuf, int overallOffset, int overallLength, byte[] outBuf, int outOffset) {
        if( inBuf == null || outBuf == null ) throw new IllegalArgumentException();
        //input parameters will be hold
        if( overallOffset > overallLength ) throw new IllegalArgumentException();
        // Odd lengths are refused because they would split a 16-bit sample.
        if( ( overallLength - overallOffset ) % 2 != 0 ) throw new IllegalArgumentException();        
        if( outBuf.length - outOffset < overallLength - overallOffset ) throw new IllegalArgumentException();
        
        System.arraycopy(inBuf, overallOffset, outBuf, outOffset, overallLength - overallOffset);
        
        return overallLength - overallOffset;
    }

    @Override
    public byte[] encode(byte[] inBuf, int overallOffset, int overallLength) {
        if(inBuf ==null) throw new IllegalArgumentException();
        if( overallOffset > overallLength ) throw new IllegalArgumentException();        
        // An overallLength past the end of inBuf pads the copy with zero bytes, as
        // Arrays.copyOfRange does.
        return Arrays.copyOfRange(inBuf, overallOffset, overallLength);
    }
    
}
