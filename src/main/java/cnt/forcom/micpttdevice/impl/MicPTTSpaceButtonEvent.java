/*
 * AWT action event for the space button; the command string is "pressed" for id
 * SPACE_BUTTON_PRESSED and "released" for every other id.
 */
package cnt.forcom.micpttdevice.impl;

import java.awt.event.ActionEvent;

public class MicPTTSpaceButtonEvent extends ActionEvent {

    public class TYPE
    {
        public static final int SPACE_BUTTON_PRESSED = 1;
        public static final int SPACE_BUTTON_RELEASED = 2;
    }
    
    public MicPTTSpaceButtonEvent(Object src, int id ) {   
            super(src, id, id == TYPE.SPACE_BUTTON_PRESSED ? "pressed" : "released");
     }

   
}
