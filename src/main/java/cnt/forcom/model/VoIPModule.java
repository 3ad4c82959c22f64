/*
 * Describes one VoIP unit as seen by the rest of the program: its socket address, a Swing panel
 * with a place value, a name, and boolean setters and queries for transmission, connection, busy
 * and push-to-talk state. EVENT holds integer event codes.
 */
package cnt.forcom.model;

import java.net.SocketAddress;

import javax.swing.JPanel;

public interface VoIPModule {

    /**
     * Codes 1 to 11 are distinct; most come in true/false or connected/disconnected pairs.
     */
    public static class EVENT{
        
        public static final int UNIT_CONNECTED = 1;
        public static final int UNIT_DISCONNECTED = 2;
        public static final int COR_TRUE = 3;
        public static final int COR_FALSE = 4;
        public static final int PTT_TRUE = 5;
        public static final int PTT_FALSE = 6;
        public static final int SETTINGS_CHANGED = 7;
        public static final int DTMF_ALERT_TRUE = 8;
        public static final int DTMF_ALERT_FALSE = 9;
        public static final int UNIT_REQUEST = 10;
        public static final int GENERIC_ALERT = 11;

    }

    public SocketAddress getSocketAddress();
    public int getViewPlace();
    public JPanel getView();
    public String getName();

    public boolean setTransmission(final boolean tx);
    public boolean setConnectionState(final boolean connect);
    public boolean setBusy(final boolean busy);
    public boolean isConnected();
    public boolean isAvailable();
    public boolean closeAll();
    public boolean isHPttOn();
    public void hPttButtonLock(final boolean disable);
}
