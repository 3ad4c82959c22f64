/*
 * Holds one GSM frame of 160 samples, either as 33 encoded bytes or as 320 bytes of 16-bit PCM. On
 * first read it converts to the other form and caches the result. Writing either form copies it
 * and discards the cached other form, so a later read converts from the new data.
 */
package cnt.forcom.mmedia.mixer.impl;

import cnt.forcom.mmedia.decoders.Decoder;
import cnt.forcom.mmedia.encoders.Encoder;
import cnt.forcom.mmedia.mixer.MixerFrame;

import java.util.Arrays;

public class MixerGSMFrame implements MixerFrame {
    /**
     * Shared with every frame from the same factory.
     */
    private final Decoder decoder;
    private final Encoder encoder;
    private byte[] enPayload = null;
    private byte[] rawPayload = null;
    private long timestamp = -1;

    public MixerGSMFrame(Decoder decoder, Encoder encoder){
        this.decoder = decoder;
        this.encoder = encoder;
    }
    
    @Override
    public long getTimestamp(){ return timestamp; }
    @Override
    public void setTimestamp(long timestamp){ this.timestamp = timestamp; }
    
    @Override
    public int getRawDataLen() { return 160*2; }
    @Override
    public int getEncodedDataLen() { return 33; } //33*50 in 1 second
    
    @Override
    public byte[] readEncodedData() {
        if(enPayload != null)
            return enPayload;
        if(rawPayload != null){
            enPayload = new byte[getEncodedDataLen()];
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
            // Keeps whatever array the decoder returns without checking its length; the mixer
            // drops raw frames that are not 320 bytes.
            rawPayload = decoder.decode(enPayload, 0, getEncodedDataLen());
            return rawPayload;
        }
        return null;
    }
    
    @Override
    public void writeEncodedData(byte[] data, int offset) {
        // Copies exactly 33 bytes from offset; if data ends sooner, copyOfRange pads with zeros.
        enPayload = Arrays.copyOfRange(data, offset, offset+getEncodedDataLen());
        rawPayload = null;
    }
    
    @Override
    public void writeRawData(byte[] data, int offset) {
        rawPayload = Arrays.copyOfRange(data, offset, offset+getRawDataLen());
        enPayload = null;
    }
    
}
