package callanex.core.proto.f25x;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import callanex.core.ParametersHashSet;
import callanex.core.ParametersReader;
import callanex.core.ParametersWriter;
import callanex.core.ProgressController;
import callanex.core.StationConfiguration;
import callanex.core.StationParameter;
import callanex.gui.ChannelBankPanel;
import callanex.gui.MainSettingsJPanel;
import support.PseudoTerminal;

/**
 * Runs stubs/RadioStandIn.java on one end of a socat pseudo-terminal pair and points the
 * program's serial ports at the other end.
 */
class RadioStandInProcess {

    private final PseudoTerminal terminal;
    private final Process radio;

    RadioStandInProcess(String model) throws Exception {
        terminal = new PseudoTerminal();
        radio = terminal.standIn("RadioStandIn.java", model).inheritIO().start();
        PseudoTerminal.serialPorts(terminal);
    }

    /** Waits for F2xProto to find the radio and gives the model it reports. */
    String find() throws Exception {
        for (int i = 0; i < 300 && (!F2xProto.isConnected() || F2xProto.getInfo().isEmpty()); i++) {
            Thread.sleep(100);
        }
        return F2xProto.getInfo();
    }

    void stopRadio() throws Exception {
        radio.destroy();
        radio.waitFor(10, TimeUnit.SECONDS);
    }

    void stop() throws Exception {
        stopRadio();
        terminal.close();
    }

    /**
     * Builds the model's panels as the view does and gives their parameters by "class:ID".
     */
    static Map<String, StationParameter> configuration(String model) throws Exception {
        StationConfiguration sc = new StationConfiguration(model);
        int banks = Integer.parseInt(sc.getParameters("BanksNum").iterator().next());
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < banks; i++) {
                new ChannelBankPanel(16, sc.getParameters("ChannelBankPanel"));
            }
            new MainSettingsJPanel(sc.getParameters("MainSettingsJPanel"));
        });
        Map<String, StationParameter> map = new HashMap<>();
        for (StationParameter p : ParametersHashSet.getInstance()) {
            map.put(p.getClass().getSimpleName().replace("StationParameter", "") + ":" + p.getID(), p);
        }
        return map;
    }

    static String readerWriterName(String model) {
        return new StationConfiguration(model).getParameters("ReaderWriteName").iterator().next();
    }

    /** Exchanges made while F2xProto's keep-alive was not paused, as counted by PROGRESS. */
    static int keepAliveOn = 0;

    /**
     * As the progress dialog the program hands in, never stopped. A transfer asks it before each of
     * its exchanges, and it counts those made with the keep-alive not paused.
     */
    static final ProgressController PROGRESS = new ProgressController() {
        @Override
        public void updateProgress(int progress) {
        }

        @Override
        public boolean isStopped() {
            keepAliveOn += keepAlivePaused() ? 0 : 1;
            return false;
        }
    };

    static boolean keepAlivePaused() {
        try {
            Field pauseKa = F2xProto.class.getDeclaredField("pauseKa");
            pauseKa.setAccessible(true);
            return pauseKa.getBoolean(F2xProto.getInstance());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static ParametersReader reader(String model) {
        ParametersReader r = new ReaderWriterFactory().getParametersReader(readerWriterName(model));
        r.setProgressListener(PROGRESS);
        return r;
    }

    static ParametersWriter writer(String model) {
        ParametersWriter w = new ReaderWriterFactory().getParametersWriter(readerWriterName(model));
        w.setProgressListener(PROGRESS);
        return w;
    }

    /**
     * Each row is {parameter, value to write, value set before the read}: the values are written
     * to the radio, overwritten, read back, and must come back as they were written.
     */
    static void assertWrittenThenReadBack(String model, Map<String, StationParameter> p, String[][] rows)
            throws Exception {
        for (String[] row : rows) {
            p.get(row[0]).setValue(row[1]);
        }
        // Taken after all are set, as an RX frequency also sets its TX.
        Map<String, String> written = new HashMap<>();
        for (String[] row : rows) {
            written.put(row[0], p.get(row[0]).toString());
        }
        keepAliveOn = 0;
        writer(model).write("AUTO", ParametersHashSet.getInstance());

        for (String[] row : rows) {
            p.get(row[0]).setValue(row[2]);
        }
        reader(model).reader("AUTO", ParametersHashSet.getInstance());
        // Lets the values the readers post to the event thread arrive.
        SwingUtilities.invokeAndWait(() -> {
        });

        for (String[] row : rows) {
            assertEquals(written.get(row[0]), p.get(row[0]).toString(), row[0]);
        }
        // An echo of the keep-alive would take a transfer's answer, or the transfer the echo's.
        assertEquals(0, keepAliveOn, "exchanges made while the keep-alive ran");
    }
}
