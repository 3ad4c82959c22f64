/*
 * Keeps one Timer, each with its own thread, per caller-chosen key: addTimer schedules only when
 * the key is unused, and delTimer cancels that timer and frees the key.
 */
package cnt.forcom.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Пул таймеров.
 * 
 */
public class TimerPool 
{    
    /** Таймеры. */
    private static final Map<Object, Timer> tmrs = new HashMap<Object, Timer>();
    /** Добавить таймер. */
    public static void addTimer(Object k, TimerTask tt, int delay, int period) {
        if(!tmrs.containsKey(k)) {
            Timer t = new Timer();
            // A zero period runs the task once after the delay.
            if(period == 0)
                t.schedule(tt, delay);            
            else
                t.schedule(tt, delay, period);
            tmrs.put(k, t);
        }
    }
    /** Удалить таймер. */
    public static void delTimer(Object k) {
        Timer t = tmrs.get(k);
        if(t != null) {
            t.cancel();
            t.purge();
            tmrs.remove(k);
        }
    }
}
