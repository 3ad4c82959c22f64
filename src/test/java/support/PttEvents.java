package support;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cnt.forcom.micpttdevice.PTTSource;

/**
 * Records the events a PTT source gives its listener, in order.
 */
public class PttEvents extends LinkedBlockingQueue<String> implements PTTSource.PTTSourceListener {

    @Override
    public void pressed() {
        add("pressed");
    }

    @Override
    public void released() {
        add("released");
    }

    public String next() throws InterruptedException {
        return poll(10, TimeUnit.SECONDS);
    }
}
