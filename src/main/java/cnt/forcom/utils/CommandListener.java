package cnt.forcom.utils;

import java.util.Collection;

/**
 * Интерфейс классам-потребителям, получающим сообщения из командной шины.
 */
public interface CommandListener {
    /**
     * Key the bus stores this listener under; delListener removes by the same value.
     */
    public int getAddress();
    /**
     * Runs on a pool thread; anything thrown is discarded by the bus.
     */
    public void doCommand(final Collection<Object> vars);
}
