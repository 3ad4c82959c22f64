/*
 * Push-to-talk source fed by application events. The constructor registers it with MessageBus, and
 * actionPerformed turns a MicPTTSpaceButtonEvent with id 1 or 2 into pressed or released calls on
 * each listener. It has no LED, and close only clears the listeners without leaving the bus, so
 * later events reach no one.
 */
package cnt.forcom.micpttdevice.impl;

import cnt.forcom.micpttdevice.PTTSource;
import cnt.forcom.utils.MessageBus;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.LinkedList;

@SuppressWarnings("FinalClass")
public class SpaceButtonPTTSource implements PTTSource, ActionListener {

    private final Collection<PTTSourceListener> listeners = new LinkedList<>();
    
    private void pressed()
    {
        for (PTTSourceListener e : listeners) {
            e.pressed();
        }    
    }
    
    private void released()
    {
        for (PTTSourceListener e : listeners) {
            e.released();
        }    
    }
    
    public SpaceButtonPTTSource() {
        MessageBus.addListener(this);
    }

    @Override
    public void addPTTSourceListener(PTTSourceListener l) {
        if (l == null) {
            throw new IllegalArgumentException("l == null");
        }
        listeners.add(l);
    }

    @Override
    public void close() {
        listeners.clear();
    }
    
    @Override
    public void removePTTSourceListener(PTTSourceListener l) {
        if (l == null) {
            throw new IllegalArgumentException("l == null");
        }
        listeners.remove(l);
    }

    @Override
    public void setPttLED(boolean state) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Other event classes, other ids, and events arriving while there are no listeners are all
        // ignored.
        if(e instanceof MicPTTSpaceButtonEvent)
        {
            if(!listeners.isEmpty()) {
                if(e.getID()==MicPTTSpaceButtonEvent.TYPE.SPACE_BUTTON_PRESSED)
                    pressed(); 
                else if(e.getID()==MicPTTSpaceButtonEvent.TYPE.SPACE_BUTTON_RELEASED)
                    released(); 
            }
        }
    }

    /**
     * One fixed name, which PTTSourceFactory matches to build this source.
     */
    public static String[] getAvailablePTTSources() {
        return new String[]{"ПРОБЕЛ"};
    }
}
