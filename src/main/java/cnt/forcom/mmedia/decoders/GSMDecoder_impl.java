/*
 * Decodes GSM 06.10 data in 33-byte frames into 320 bytes of PCM per frame. A frame without the
 * GSM signature makes decode return null. Any exception dumps the input as hex to standard error
 * and also returns null.
 */
package cnt.forcom.mmedia.decoders;

import org.tritonus.lowlevel.gsm.GSMDecoder;

public class GSMDecoder_impl implements Decoder {

    private final GSMDecoder decoder;
    
    public GSMDecoder_impl(){
        decoder = new GSMDecoder();
    }    
    
    @Override
    public byte[] decode(byte[] data, int off, int len) {

        try{
            // The frame count is (len - off) / 33, and leftover bytes are ignored. Example: len -
            // off = 70 gives 2 frames and 640 output bytes.
            int s_len = ((len - off)/33)*320;

            byte[] sound = new byte[s_len];

            for(int j=0; j<(len-off)/33; j++){
                // Every GSM 06.10 frame starts with high nibble 0xD. Any other value rejects the
                // whole buffer.
                if((data[j*33+off] & 0x000000f0) != 0x000000d0) return null;
                decoder.decode(data, j*33+off, sound, j*320, false);
            }

            return sound;
        }
        catch(Exception e){
            // The dump starts a new line wherever i is a multiple of 10. Otherwise it starts a new
            // line with a frame header at each 33-byte boundary from off.
            for(int i=off; i<data.length; i++){
                if(i%10==0) System.err.println("");
                else if((i-off) % 33 ==0) {
                    System.err.println("");
                    System.err.println("GSM frame: "+((i-off) / 33));
                }
                int v = data[i] & 0x000000ff;
                System.err.print("0x" + Integer.toHexString(v) + ", ");
            }

            System.err.println("\n" + e.toString());
        }
        return null;
    }    
}
