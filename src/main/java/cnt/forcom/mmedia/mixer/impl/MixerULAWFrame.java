/*
 * Holds one u-law frame of 160 samples, with one byte per sample in encoded form and two in raw
 * form. On first read it converts to the other form and caches the result. Writing either form
 * copies it and clears the other, so the next read reconverts from the new data.
 */
package cnt.forcom.mmedia.mixer.impl;

import cnt.forcom.mmedia.decoders.Decoder;
import cnt.forcom.mmedia.encoders.Encoder;
import cnt.forcom.mmedia.mixer.MixerFrame;

import java.util.Arrays;

public class MixerULAWFrame implements MixerFrame {
    private final Decoder decoder;
    private final Encoder encoder;
    private byte[] enPayload = null;
    private byte[] rawPayload = null;
    private long timestamp = -1;

    public MixerULAWFrame(Decoder decoder, Encoder encoder){
        this.decoder = decoder;
        this.encoder = encoder;
    }
    @Override
    public long getTimestamp(){ return timestamp; }
    @Override
    public void setTimestamp(long timestamp){ this.timestamp = timestamp; }
    
    @Override
    public int getRawDataLen() { return 160*2; }
    /**
     * 160 encoded bytes expand to 320 raw bytes, so write in the mixer advances 160 input bytes
     * per 20 ms frame.
     */
    @Override
    public int getEncodedDataLen() { return 160; } 
    
    @Override
    public byte[] readEncodedData() {
        if(enPayload != null)
            return enPayload;
        if(rawPayload != null){
            enPayload = new byte[getEncodedDataLen()];
            // The encoder reads all 320 raw bytes into a fresh 160-byte array, which stays cached
            // until the next write.
            encoder.encode(rawPayload, 0, getRawDataLen(), enPayload ,0);
            return enPayload;
        }
        return null;
    }
    
    @Override
    public byte[] readRawData() {
        if(rawPayload != null)
            return rawPayload;
        if(enPayload != null){
            rawPayload = decoder.decode(enPayload, 0, getEncodedDataLen());
            return rawPayload;
        }
        return null;
    }
    
    @Override
    public void writeEncodedData(byte[] data, int offset) {
        // Copies 160 bytes from offset; past the end of data, copyOfRange pads with zeros.
        enPayload = Arrays.copyOfRange(data, offset, offset+getEncodedDataLen());
        rawPayload = null;
    }
    
    @Override
    public void writeRawData(byte[] data, int offset) {
        rawPayload = Arrays.copyOfRange(data, offset, offset+getRawDataLen());
        enPayload = null;
    }
    
}
