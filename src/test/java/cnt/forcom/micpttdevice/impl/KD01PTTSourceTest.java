package cnt.forcom.micpttdevice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.PseudoTerminal;
import support.PttEvents;

/**
 * A KD01 console (stand-in) on a pseudo-terminal, listed ahead of a silent port.
 */
class KD01PTTSourceTest {

    static PseudoTerminal console;
    static PseudoTerminal silent;
    static Process standIn;
    static PrintStream buttons;
    static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        console = new PseudoTerminal();
        silent = new PseudoTerminal();
        startStandIn();
        // Console first, silent port second.
        PseudoTerminal.serialPorts(console, silent);
    }

    /** Starts the console and waits until it is sending keep-alives. */
    static void startStandIn() throws Exception {
        // Keep-alives every 100 ms, so one comes in the last 300 ms of the source's 500 ms check.
        Process process = PseudoTerminal.start(console.standIn("KD01StandIn.java", "100"));
        // Kept in the static field so that stop() and the reconnect test kill whichever process is
        // current.
        standIn = process;
        buttons = new PrintStream(process.getOutputStream(), true, "UTF-8");
        Thread leds = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = in.readLine()) != null) {
                    received.add(line);
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // Daemon, so this thread cannot keep the JVM alive after the tests.
        leds.setDaemon(true);
        leds.start();
        // Fails if no line starting with "KD01 on" arrives, i.e. the console never came up.
        assertNotNull(nextLine(received, "KD01 on"), "the stand-in sends");
    }

    @AfterAll
    static void stop() {
        standIn.destroy();
        console.close();
        silent.close();
    }

    /** The next of the lines that starts with prefix; null if none comes. */
    static String nextLine(BlockingQueue<String> lines, String prefix) throws InterruptedException {
        // Skips every line that does not match. Each poll waits up to 60 s, so a run of
        // non-matching lines can stretch the total wait. For example, the queue ["LED:1,1",
        // "LED:2,1"] with the prefix "LED:2" drops the first line and returns the second.
        String line;
        do {
            line = lines.poll(60, TimeUnit.SECONDS);
        } while (line != null && !line.startsWith(prefix));
        return line;
    }

    @Test
    void autoFindsTheConsoleThenButtonsAndLedsPass() throws Exception {
        // No HID device here, so "Auto" comes to the serial ports.
        KD01PTTSource source = (KD01PTTSource) PTTSourceFactory.getPTTSource("Auto");
        PttEvents events = new PttEvents();
        source.addPTTSourceListener(events);

        buttons.println("PRESSED");
        assertEquals("pressed", events.next());
        buttons.println("RELEASED");
        assertEquals("released", events.next());

        // A malformed line and an unknown state reach no listener; the next press does.
        buttons.println("<map><entry><string>BUTTON</string><string>PTT</string></entry></map>");
        buttons.println("HELD");
        buttons.println("<list>");
        buttons.println("PRESSED");
        assertEquals("pressed", events.next());
        // The map line, "HELD" and "<list>" produced no events, so only the one press was queued.
        assertEquals(0, events.size());

        // Drops earlier lines so the LED line found below is the one caused by setPttLED.
        received.clear();
        source.setPttLED(true);
        // setPttLED(true) must reach the console as "LED:2,1", and false as "LED:2,0".
        assertEquals("LED:2,1", nextLine(received, "LED:2"));
        source.setPttLED(false);
        assertEquals("LED:2,0", nextLine(received, "LED:2"));

        // Copied to an effectively final local for the lambda.
        KD01PTTSource closing = source;
        assertThrows(IllegalArgumentException.class, () -> closing.addPTTSourceListener(null));
        source.close();
    }

    @Test
    void listenerStaysThroughTheWatchdogsReconnect() throws Exception {
        // Collects the messages logged to "Main" so the watchdog's disconnect message can be
        // waited for.
        BlockingQueue<String> log = new LinkedBlockingQueue<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(String.valueOf(record.getMessage()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("Main").addHandler(handler);
        // Opens the console's port by its name instead of through "Auto".
        KD01PTTSource source = (KD01PTTSource) PTTSourceFactory.getPTTSource(console.port.toString());
        PttEvents events = new PttEvents();
        source.addPTTSourceListener(events);
        buttons.println("PRESSED");
        assertEquals("pressed", events.next());

        standIn.destroy();
        standIn.waitFor();
        assertNotNull(nextLine(log, "HConsole disconnected."), "the watchdog reconnects");
        // startStandIn waits for the new console's "KD01 on" line and replaces standIn and
        // buttons.
        startStandIn();
        // The source answers the new console's keep-alives once it has the port again.
        assertNotNull(nextLine(received, "LED:1,1"));

        // The listener added before the disconnect must still get this release.
        buttons.println("RELEASED");
        assertEquals("released", events.next());
        source.close();
        // Removed so that later logging does not fill this queue.
        Logger.getLogger("Main").removeHandler(handler);
    }
}
