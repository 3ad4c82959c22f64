package cnt.forcom.utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Основная шина расссылки сообщений.
 * 
 */
public class MessageBus 
{        
    /** Логгер класса. */
    private static final   Logger logger = Logger.getLogger("Main"); 
    /** Слушатели. */
    private static final Collection<ActionListener> commandLine = 
            new LinkedList<ActionListener>();
 
    /** Добавить слушателя. */                                               
    public static void addListener(ActionListener l) {
        synchronized(commandLine){commandLine.add(l);}
    }
    
    /** Удалить слушателя. */
    public static void delListener(ActionListener l) {
        synchronized(commandLine){commandLine.remove(l);}
    }    
	
    /** Отправка сообщения. */
    public static void send(final ActionEvent e) {
        logger.log(Level.ALL, "Broadcast event: {0}.", e.getActionCommand());
        Runnable inv = new Runnable() { @Override
            public void run() {
                // Listeners run on a pool thread while the list is locked. They are handed the event
                // from a copy of the list, so one may add or remove a listener meanwhile. A slow
                // listener delays other sends and registration.
                synchronized(commandLine) {
                    for (ActionListener l : new ArrayList<ActionListener>(commandLine))
                        l.actionPerformed(e);
                }
            }};
        // Each send runs as its own pool task, so two sends may reach listeners in either order.
        ThreadPool.execute(inv);
    }
}
