package callanex.core.proto.f25x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import callanex.core.ParametersHashSet;
import callanex.core.ParametersReader;
import callanex.core.ParametersWriter;
import callanex.core.StationParameter;

/**
 * F25H over a pseudo-terminal: found, written and read back through F2xProto and its own reader
 * and writer.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HandheldRadioTest {

    /**
     * Shared across the ordered tests; killing it in test 4 is why that test must run last.
     */
    static RadioStandInProcess radio;
    /**
     * Keyed by the parameter's class name without "StationParameter", then ":" and its ID, e.g.
     * "RxTone:1".
     */
    static Map<String, StationParameter> p;

    @BeforeAll
    static void start() throws Exception {
        radio = new RadioStandInProcess("F25H");
        p = RadioStandInProcess.configuration("F25H");
    }

    @AfterAll
    static void stop() throws Exception {
        radio.stop();
    }

    @Test
    @Order(1)
    void findsTheRadioAndItsModel() throws Exception {
        assertEquals("F25H", radio.find());
    }

    @Test
    @Order(2)
    void writeThenReadBack() throws Exception {
        // Returns at once if the radio is already connected, otherwise waits up to about 30
        // seconds, so the write never starts before discovery.
        radio.find();
        // TX 142400000 is step 0xC0 and 142737500 step 0xDB: payload bytes that must be escaped.
        RadioStandInProcess.assertWrittenThenReadBack("F25H", p, new String[][]{
            {"VHFRxFrequencyF140T175:1", "151250000", "140000000"},
            {"VHFTxFrequencyF140T175:1", "142400000", "140000000"},
            {"VHFTxFrequencyF140T175:2", "142737500", "140000000"},
            {"RxTone:1", "5", "0"},
            {"ChannelOn:1", "Вкл", "Выкл"},
            {"VHFRxFrequencyF140T175:126", "174987500", "140000000"},
            {"VHFRxFrequencyF140T175:128", "174975000", "140000000"},
            {"PTTTimeout:1", "60", "30"},
            {"EnergySave:1", "Вкл", "Выкл"}});
    }

    @Test
    @Order(3)
    void generalSettingsThatDoNotDecodeFailTheRead() throws Exception {
        // A call tone divider of 0 does not decode.
        F2xProto.getInstance().C_Write(new byte[32], 1024, RadioStandInProcess.PROGRESS);
        // A fresh reader with the PROGRESS controller; reading the zeroed block must end in
        // IOException.
        ParametersReader r = RadioStandInProcess.reader("F25H");
        assertThrows(IOException.class, () -> r.reader("AUTO", ParametersHashSet.getInstance()));
    }

    @Test
    @Order(4)
    void noAnswerGivesIOExceptionAndResumesTheKeepAlive() throws Exception {
        // Kills only the radio process: the pseudo-terminal stays open, so the port still opens
        // but nothing answers.
        radio.stopRadio();
        ParametersReader r = RadioStandInProcess.reader("F25H");
        assertThrows(IOException.class, () -> r.reader("AUTO", ParametersHashSet.getInstance()));
        // The pauseKa flag, read by reflection, must be false again after the failed read.
        assertFalse(RadioStandInProcess.keepAlivePaused());

        ParametersWriter w = RadioStandInProcess.writer("F25H");
        // With no answer a write fails with IllegalStateException, not IOException, and must also
        // leave the keep-alive unpaused.
        assertThrows(IllegalStateException.class, () -> w.write("AUTO", ParametersHashSet.getInstance()));
        assertFalse(RadioStandInProcess.keepAlivePaused());
    }
}
