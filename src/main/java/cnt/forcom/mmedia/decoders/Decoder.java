/*
 * Turns an encoded byte range into 16-bit PCM bytes.
 */
package cnt.forcom.mmedia.decoders;

public interface Decoder {

    public byte[] decode( byte[] inBuf, int off, int len );
}
