/*
 * Encodes 16-bit little-endian PCM into GSM 06.10, turning each 320-byte block (160 samples) into
 * one 33-byte frame. The array-returning encode sizes its output and delegates to the
 * buffer-filling encode, which checks the arguments and runs the frames. The sample and frame
 * buffers are reused on every call, so one instance must not encode on two threads at once.
 */
package cnt.forcom.mmedia.encoders;

import org.tritonus.share.sampled.TConversionTool;

public class GSMEncoder_impl implements Encoder {

    private final org.tritonus.lowlevel.gsm.Encoder encoder;
    /**
     * Holds one frame of samples, 160 shorts, filled afresh for each frame.
     */
    private final short[] signal = new short[160];
    private final byte[] gsmChunk = new byte [33];
    
    public GSMEncoder_impl(){
        encoder = new org.tritonus.lowlevel.gsm.Encoder();
    }
    
    @Override
    public int encode( byte[] inBuf, int overallOffset, int overallLength, byte[] outBuf, int outOffset ){

        if( inBuf == null || outBuf == null ) throw new IllegalArgumentException();
        int ret=0;
        
        //input parameters will be hold
        if( overallOffset > overallLength ) throw new IllegalArgumentException();
        // The input must be whole frames. Example: 640 bytes pass as 2 frames, while 500 bytes
        // throw.
        if( ( overallLength - overallOffset )%320 != 0 ) throw new IllegalArgumentException();
        
        int framesNum = (overallLength-overallOffset)/320;
        // Two frames need 66 bytes of room after outOffset. Less than that throws before anything
        // is written.
        if( outBuf.length - outOffset < framesNum*33 ) throw new IllegalArgumentException();
        
        for( int i=0; i<framesNum; i++ ){       
            
            for (int j = 0; j < 160; j++) {
                signal[j] = TConversionTool.bytesToShort16(inBuf, overallOffset + j * 2 + (i*320), false);
            }
            encoder.encode(signal, gsmChunk); 
            System.arraycopy(gsmChunk, 0, outBuf, outOffset + i*33, gsmChunk.length);
            
            ret+=33;
        }

        return ret;
    }

    @Override
    public byte[] encode(byte[] inBuf, int overallOffset, int overallLength) {

        if( inBuf == null ) throw new IllegalArgumentException();
        if( overallOffset > overallLength ) throw new IllegalArgumentException();
       
        // Rounds down to whole frames, but the call below still throws when the length is not a
        // multiple of 320.
        byte[] encoded = new byte[( overallLength - overallOffset )/320*33];
        encode( inBuf, overallOffset, overallLength, encoded, 0 );        
        
        return encoded;
    }

    
}
