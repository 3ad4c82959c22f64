/*
 * Routes command payloads to listeners by integer address. addListener keeps one listener per
 * address and replaces any earlier one with the same address. send hands delivery to ThreadPool,
 * so the caller doesn't wait for the listener to run. Every read or change of the shared map is
 * locked, but the lookup happens only when the pooled task runs, so a listener removed before then
 * receives nothing.
 */
package cnt.forcom.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommandBus {
    private static final Logger logger = Logger.getLogger("Main");
    
    private static final Map<Integer, CommandListener> commandLine = new HashMap<>();
    
    public static void addListener(CommandListener l) {
        synchronized(commandLine) {
            commandLine.put(l.getAddress(), l);
        }
    }
    
    public static void delListener(Integer addr) {
        synchronized(commandLine) {
            commandLine.remove(addr);
        }
    }
    
    public static CommandListener getListener(Integer addr) {
        synchronized(commandLine) {
            return commandLine.get(addr);
        }
    }
    
    public static void send(final Integer addr, final Collection<Object> vars) {
        logger.log(Level.ALL, "Broadcast command to: {0} = {1}.", new Object[]{addr, vars.toString()});
        Runnable inv = new Runnable() {
            @Override
            public void run() {
                CommandListener l;
                synchronized(commandLine) {
                    l = commandLine.get(addr);
                }
                // An exception from doCommand is dropped, and a missing listener is skipped
                // without notice.
                try {
                    if (l != null)
                        l.doCommand(vars);
                } catch (Exception e) {
                }
            }
        };
        ThreadPool.execute(inv);
    }
}
