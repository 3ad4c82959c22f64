package cnt.forcom.micpttdevice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cnt.forcom.micpttdevice.PTTSource;
import cnt.forcom.utils.MessageBus;
import support.PseudoTerminal;
import support.PttEvents;

/**
 * PTT sources chosen by name through the factory: space bar, HID headsets (the stand-in device)
 * and a serial port.
 */
class PTTSourcesTest {

    /**
     * A new instance for each test, since JUnit creates one test-class instance per method by
     * default.
     */
    final PttEvents events = new PttEvents();
    PTTSource source;

    @AfterEach
    void close() {
        // Every test must assign source, as this closes it unconditionally.
        source.close();
        System.clearProperty("hidapi.standin.vendor");
    }

    /**
     * Each name must be the next event, in the given order.
     */
    void expect(String... expected) throws InterruptedException {
        for (String e : expected) {
            assertEquals(e, events.next());
        }
    }

    @Test
    void spaceBarEventsReachTheListener() throws Exception {
        source = PTTSourceFactory.getPTTSource("ПРОБЕЛ");
        assertInstanceOf(SpaceButtonPTTSource.class, source);
        source.addPTTSourceListener(events);
        MessageBus.send(new MicPTTSpaceButtonEvent(this, MicPTTSpaceButtonEvent.TYPE.SPACE_BUTTON_PRESSED));
        expect("pressed");
        MessageBus.send(new MicPTTSpaceButtonEvent(this, MicPTTSpaceButtonEvent.TYPE.SPACE_BUTTON_RELEASED));
        expect("released");
    }

    /** Sets the stand-in HID device and its reports; gives the source the factory picks for it. */
    PTTSource headset(Path dir, String vendor, String name, String... reports) throws Exception {
        // The file is named after the source and holds one report per line.
        Path file = dir.resolve(name + ".reports");
        Files.write(file, List.of(reports));
        System.setProperty("hidapi.standin.vendor", vendor);
        System.setProperty("hidapi.standin.reports", file.toString());
        // Once the vendor is set, the headset's name must be among the listed sources before the
        // factory is asked for it.
        assertTrue(List.of(PTTSourceFactory.getAvailablePTTSources()).contains(name));
        return PTTSourceFactory.getPTTSource(name);
    }

    @Test
    void headsetReportEdgesBecomePressedAndReleased(@TempDir Path dir) throws Exception {
        // Reports 00, 01, 01, 00, 00: the change from 00 to 01 must give a press, and the change
        // back to 00 a release.
        source = headset(dir, "0x22B6", "КД-01I", "00", "01", "01", "00", "00");
        assertInstanceOf(ImtradexPTTSource.class, source);
        source.addPTTSourceListener(events);
        expect("pressed", "released");
        source.close();
        // Once the source's read has ended, a listener can still be added without a failure.
        Field read = ImtradexPTTSource.class.getDeclaredField("readThread");
        // join waits until the read thread has ended after close, so the add below runs against a
        // source that has finished reading.
        read.setAccessible(true);
        ((Thread) read.get(source)).join();
        source.addPTTSourceListener(events);

        // The KD01M reports a press as a zero in byte 1.
        source = headset(dir, "0x0D8C", "КД-01М", "00 01", "00 00", "00 00", "00 01");
        assertInstanceOf(KD01MPTTSource.class, source);
        source.addPTTSourceListener(events);
        expect("pressed", "released");
        // No third event within 200 ms, so the repeated report gave none.
        assertEquals(null, events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void factoryListsAndGivesSourcesByName() throws Exception {
        PseudoTerminal terminal = new PseudoTerminal();
        PseudoTerminal.serialPorts(terminal);
        List<String> names = List.of(PTTSourceFactory.getAvailablePTTSources());
        // Exactly three names in this order: "Auto", the space bar, then the one pseudo-terminal
        // port.
        assertEquals(List.of("Auto", "ПРОБЕЛ", terminal.port.toString()), names);
        // COM9 is not among the listed ports, so the factory rejects it.
        assertThrows(NotRightPortException.class, () -> PTTSourceFactory.getPTTSource("COM9"));
        source = PTTSourceFactory.getPTTSource(terminal.port.toString());
        assertInstanceOf(KD01PTTSource.class, source);
        // The source stays open until the AfterEach hook closes it.
        terminal.close();
    }
}
