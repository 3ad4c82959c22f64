/*
 * Frame of 320 bytes of PCM whose encoded and raw views are one array. No conversion is done, and
 * the decoder and encoder passed to the constructor are ignored.
 */
package cnt.forcom.mmedia.mixer.impl;

import cnt.forcom.mmedia.decoders.Decoder;
import cnt.forcom.mmedia.encoders.Encoder;
import cnt.forcom.mmedia.mixer.MixerFrame;

import java.util.Arrays;

public class MixerRAWFrame implements MixerFrame {
    private byte[] enPayload = null;
    private byte[] rawPayload = null;
    private long timestamp = -1;

    public MixerRAWFrame(Decoder decoder, Encoder encoder){}
    @Override
    public long getTimestamp(){ return timestamp; }
    @Override
    public void setTimestamp(long timestamp){ this.timestamp = timestamp; }
    
    @Override
    public int getRawDataLen() { return 160*2; }
    /**
     * Equal to the raw length, so write in the mixer advances 320 input bytes per frame for a raw
     * source.
     */
    @Override
    public int getEncodedDataLen() { return 160*2; }
    
    @Override
    public byte[] readEncodedData() {
        return enPayload;
    }
    
    @Override
    public byte[] readRawData() {
        return rawPayload;
    }
    
    @Override
    public void writeEncodedData(byte[] data, int offset) {
        enPayload = Arrays.copyOfRange(data, offset, offset+getEncodedDataLen());
        // Both fields alias one copy, so a change to the array returned by either read is seen
        // through the other.
        rawPayload = enPayload;
    }
    
    @Override
    public void writeRawData(byte[] data, int offset) {
        rawPayload = Arrays.copyOfRange(data, offset, offset+getRawDataLen());
        enPayload = rawPayload;
    }
    
}
