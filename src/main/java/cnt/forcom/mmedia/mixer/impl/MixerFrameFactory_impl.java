/*
 * Builds MixerFrame objects for one codec chosen at construction. Every frame it makes receives
 * the same decoder and encoder instances. The mixer creates one factory per connected source and
 * another for its mixed output, so sources do not share codec instances.
 */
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

public class MixerFrameFactory_impl implements MixerFrameFactory {
    private final Decoder decoder;
    private final Encoder encoder;
    /**
     * Always overwritten by the constructor.
     */
    private int enc = MixerFrame.ULAW_PACKET;
    public MixerFrameFactory_impl(int enc){
        this.enc = enc;
        // Any code other than raw or GSM, including unknown values, falls back to u-law instead of
        // failing.
        switch(enc){
            case MixerFrame.RAW_PACKET:
                decoder = new RAWDecoder_impl();
                encoder = new RAWEncoder_impl();
                break;
            case MixerFrame.GSM_PACKET:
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
            case MixerFrame.RAW_PACKET:
                return new MixerRAWFrame(decoder, encoder);
            case MixerFrame.GSM_PACKET:
                return new MixerGSMFrame(decoder, encoder);
            default:
                return new MixerULAWFrame(decoder, encoder);
        }
    }
    
}
