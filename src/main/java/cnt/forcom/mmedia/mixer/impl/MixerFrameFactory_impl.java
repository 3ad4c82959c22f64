package cnt.forcom.mmedia.mixer.impl;

import cnt.forcom.mmedia.decoders.Decoder;
import cnt.forcom.mmedia.decoders.GSMDecoder_impl;
import cnt.forcom.mmedia.decoders.RAWDecoder_impl;
import cnt.forcom.mmedia.decoders.ULAWDecoder_impl;
import cnt.forcom.mmedia.encoders.Encoder;
import cnt.forcom.mmedia.encoders.GSMEncoder_impl;
import cnt.forcom.mmedia.encoders.RAWEncoder_impl;
import cnt.forcom.mmedia.encoders.ULAWEncoder_impl;
import cnt.forcom.mmedia.mixer.MixerFrame;
import cnt.forcom.mmedia.mixer.MixerFrameFactory;

/**
 * Picks the codec pair for an encoding code: 0 raw, 1 GSM, anything else u-law. All frames created
 * by one factory share the same decoder and encoder objects.
 */
public class MixerFrameFactory_impl implements MixerFrameFactory {
    private final Decoder decoder;
    private final Encoder encoder;
    private int enc = 5; // u-law
    public MixerFrameFactory_impl(int enc){
        this.enc = enc;
        switch(enc){
            case 0: // raw
                decoder = new RAWDecoder_impl();
                encoder = new RAWEncoder_impl();
                break;
            case 1: // gsm
                decoder = new GSMDecoder_impl();
                encoder = new GSMEncoder_impl();
                break;
            default: // u-law
                decoder = new ULAWDecoder_impl();
                encoder = new ULAWEncoder_impl();
                break;
        }
    }
    
    @Override
    public MixerFrame createFrame(){
        // As in the constructor: 0 raw, 1 GSM, any other code u-law.
        switch(enc){
            case 0:
                return new MixerRAWFrame(decoder, encoder);
            case 1:
                return new MixerGSMFrame(decoder, encoder);
            default:
                return new MixerULAWFrame(decoder, encoder);
        }
    }
    
}
