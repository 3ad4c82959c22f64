/*
 * Exercises static utilities: recording names parsed from a folder, the command and message buses,
 * the thread pool under overload, keyed timers, jar entry extraction, colour parsing and
 * ImageToggleButton painting. Buses, the pool, timers and aliases are shared statics, so listeners
 * and timers are removed within their tests. Polls and waits use timeouts wherever work may finish
 * on another thread. AWT runs headless so the button paints into images without a display.
 */
package cnt.forcom.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cnt.forcom.gui.ImageToggleButton;

class UtilitiesTest {

    static {
        // Must be set before AWT's toolkit loads, hence the static initializer.
        System.setProperty("java.awt.headless", "true");
    }

    @Test
    void recordingsOfAFolder(@TempDir Path dir) throws Exception {
        // Five files: two valid recordings, an empty one, one with month 31 and no time fields,
        // and a name outside the pattern; only two should be read.
        Files.write(dir.resolve("101__in__01_02_2026_9_05_07__a.gsm"), new byte[33]);
        Files.write(dir.resolve("102__out__03_02_2026_14_00_00__b.ulaw"), new byte[33]);
        Files.write(dir.resolve("103__in__04_02_2026_10_00_00__c.gsm"), new byte[0]);
        Files.write(dir.resolve("104__in__31_31_2026__d.gsm"), new byte[33]);
        Files.write(dir.resolve("notes.txt"), new byte[33]);

        List<RecordItem> records = new DirectoryParser(dir.toString()).getRecords();
        // getRecords deletes zero-length recordings as it reads.
        assertFalse(Files.exists(dir.resolve("103__in__04_02_2026_10_00_00__c.gsm")), "empty files are removed");
        assertEquals(2, records.size());

        // OLDER_FIRST puts the 03.02 recording before the 01.02 one, and OLDER_LAST puts 101
        // first.
        records.sort(RecordItem.OLDER_FIRST);
        RecordItem latest = records.get(0);
        assertEquals("102", latest.getAddr());
        assertEquals("out", latest.getDirection());
        // The underscored fields become dotted date and colon time: 03_02_2026_14_00_00 gives
        // 03.02.2026 14:00:00, and the hour 9 below stays unpadded.
        assertEquals("03.02.2026 14:00:00", latest.getComment());
        // The date is compared at minute precision; the seconds here are 00, so nothing is lost.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm").parse("03.02.2026 14:00"), latest.getDate());
        records.sort(RecordItem.OLDER_LAST);
        assertEquals("101", records.get(0).getAddr());
        assertEquals("01.02.2026 9:05:07", records.get(0).getComment());
        // Aliases are static, keyed by address, and reach items already built.
        RecordItem.addAlias("101", "Дежурный");
        assertEquals("Дежурный", records.get(0).getAlias());

        // A plain file rather than a folder is refused at construction.
        assertThrows(FileNotFoundException.class, () -> new DirectoryParser(dir.resolve("notes.txt").toString()));
    }

    @Test
    void busesDeliverToListenersUntilRemoved() throws Exception {
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        CommandListener seven = new CommandListener() {
            @Override
            public int getAddress() {
                return 7;
            }

            @Override
            public void doCommand(Collection<Object> vars) {
                got.add(vars);
            }
        };
        CommandBus.addListener(seven);
        // No listener has address 8, so got must stay empty until the next send.
        CommandBus.send(8, List.of("nobody"));
        CommandBus.send(7, List.of("call", 42));
        assertEquals(List.of("call", 42), got.poll(10, TimeUnit.SECONDS));
        CommandBus.delListener(7);
        // If "late" arrived, the poll at the next send would return it instead of the event.
        CommandBus.send(7, List.of("late"));

        ActionListener listener = got::add;
        MessageBus.addListener(listener);
        ActionEvent event = new ActionEvent(this, 1, "ptt");
        MessageBus.send(event);
        assertEquals(event, got.poll(10, TimeUnit.SECONDS));
        // A listener may remove itself while an event is handed round; the next one still gets it.
        MessageBus.delListener(listener);
        MessageBus.addListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                MessageBus.delListener(this);
            }
        });
        // Re-added after the self-removing listener, so its turn comes after that removal.
        MessageBus.addListener(listener);
        ActionEvent again = new ActionEvent(this, 3, "again");
        MessageBus.send(again);
        assertEquals(again, got.poll(10, TimeUnit.SECONDS));
        MessageBus.delListener(listener);
        MessageBus.send(new ActionEvent(this, 2, "late"));
        assertNull(got.poll(300, TimeUnit.MILLISECONDS), "removed listeners get nothing");
    }

    @Test
    void poolTakesABurstBeyondItsThreadsAndQueue() throws Exception {
        Thread sender = Thread.currentThread();
        CountDownLatch full = new CountDownLatch(1);
        Semaphore done = new Semaphore(0);
        int sent = 0;
        try {
            // Each task waits until the pool is full and the sender runs one itself.
            while (full.getCount() > 0) {
                sent++;
                // The loop ends only when execute runs a task on the sender's own thread once the
                // pool is full; that run opens the latch for every blocked task.
                ThreadPool.execute(() -> {
                    if (Thread.currentThread() == sender) {
                        full.countDown();
                    }
                    try {
                        full.await();
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                    done.release();
                });
            }
        } finally {
            // Opens the latch even if execute throws, so no pool thread stays blocked.
            full.countDown();
        }
        // Every submitted task, the caller-run one included, must release once within 60 s.
        assertTrue(done.tryAcquire(sent, 60, TimeUnit.SECONDS), "all " + sent + " ran");
    }

    @Test
    void timerRunsUntilDeleted() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch three = new CountDownLatch(3);
        Object key = new Object();
        TimerPool.addTimer(key, new TimerTask() {
            @Override
            public void run() {
                runs.incrementAndGet();
                three.countDown();
            }
        }, 0, 10);
        AtomicInteger other = new AtomicInteger();
        // Added under the same key while the first timer runs; other must stay 0, so the first
        // timer keeps the key.
        TimerPool.addTimer(key, new TimerTask() {
            @Override
            public void run() {
                other.incrementAndGet();
            }
        }, 0, 10);
        assertTrue(three.await(10, TimeUnit.SECONDS));
        TimerPool.delTimer(key);
        int stopped = runs.get();
        Thread.sleep(100);
        // One more run is allowed for a run already under way when the timer was deleted.
        assertTrue(runs.get() <= stopped + 1, "stopped on delTimer");
        assertEquals(0, other.get(), "one timer a key");
    }

    @Test
    void extractsAnEntryFromAJar(@TempDir Path dir) throws Exception {
        Path jar = Path.of("target", "extractor-test.jar");
        // The content begins 0x7f 'E' 'L' 'F' and the text entry does not; only this entry is
        // extracted.
        byte[] library = {0x7f, 'E', 'L', 'F', 2, 1, 1, 0};
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()))) {
            out.putNextEntry(new JarEntry("native/libdemo.so"));
            out.write(library);
            out.putNextEntry(new JarEntry("readme.txt"));
            out.write("text".getBytes());
        }
        // extract returns the written file, and below it returns null for the text entry and for a
        // missing entry.
        File extracted = LibraryExtractor.extract(jar.toString(), "native/libdemo.so", dir.resolve("libdemo.so").toString());
        assertArrayEquals(library, Files.readAllBytes(extracted.toPath()));
        assertNull(LibraryExtractor.extract(jar.toString(), "readme.txt", dir.resolve("readme.txt").toString()), "text is not a library");
        assertNull(LibraryExtractor.extract(jar.toString(), "none.so", dir.resolve("none.so").toString()));
    }

    @Test
    void colourFromText() {
        // Decimal "r,g,b"; two parts, a word, a value above 255 or null all give null.
        assertEquals(new Color(255, 0, 128), ColorConverter.getColor("255,0,128"));
        assertNull(ColorConverter.getColor("255,0"));
        assertNull(ColorConverter.getColor("red,0,0"));
        assertNull(ColorConverter.getColor("300,0,0"));
        assertNull(ColorConverter.getColor(null));
    }

    @Test
    void imageToggleButtonPaints() {
        BufferedImage icon = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                // A uniform grey icon, so any pixel it covers is non-black.
                icon.setRGB(x, y, 0x808080);
            }
        }
        ImageToggleButton button = new ImageToggleButton();
        button.setIcon(new ImageIcon(icon));
        button.setSize(20, 20);
        BufferedImage normal = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        button.paint(normal.getGraphics());
        // A new TYPE_INT_RGB image is black, so a non-black centre shows the icon was drawn.
        assertNotEquals(0, normal.getRGB(10, 10) & 0xFFFFFF, "the icon is drawn");
        button.setSelected(true);
        // Only checks that painting the selected state completes.
        button.paint(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB).getGraphics());
    }
}
