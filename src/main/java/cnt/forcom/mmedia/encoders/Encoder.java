/*
 * Encodes 16-bit PCM bytes, either into a caller's buffer, returning the count written, or into a
 * new array.
 */
package cnt.forcom.mmedia.encoders;

public interface Encoder {
    public int encode( byte[] inBuf, int overallOffset, int overallLength, byte[] outBuf, int outOffset );

    public byte[] encode( byte[] inBuf, int overallOffset, int overallLength );    
}
