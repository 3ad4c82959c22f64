package callanex.core.proto.f25x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import callanex.core.ParametersHashSet;
import callanex.core.ParametersReader;
import callanex.core.StationParameter;

/**
 * F24K over a pseudo-terminal: found, written and read back through F2xProto and its own reader
 * and writer, channel records and general settings alike.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MobileRadioTest {

    /**
     * Shared by the ordered tests; test 4 kills its process.
     */
    static RadioStandInProcess radio;
    static Map<String, StationParameter> p;

    @BeforeAll
    static void start() throws Exception {
        radio = new RadioStandInProcess("F24K");
        p = RadioStandInProcess.configuration("F24K");
    }

    @AfterAll
    static void stop() throws Exception {
        radio.stop();
    }

    @Test
    @Order(1)
    void writeThenReadBack() throws Exception {
        // Discovery is asserted here instead of in a test of its own, so the write below waits for
        // it.
        assertEquals("F24K", radio.find());
        // An 8-letter name fills the radio's label, which would otherwise come back padded.
        RadioStandInProcess.assertWrittenThenReadBack("F24K", p, new String[][]{
            {"ChannelName:1", "ДОЗОР-01", "1"},
            {"VHFRxFrequencyF140T174:1", "150000000", "140000000"},
            {"VHFTxFrequencyF140T174:1", "155000000", "140000000"},
            {"TxTone:1", "71,9", "1"},
            {"TxPower:1", "3", "1"},
            {"ChannelName:84", "", "X"},
            {"VHFRxFrequencyF140T174:84", "173987500", "140000000"},
            {"KeyFunc01Mobile:1", "2", "1"},
            {"PTTTimeout:1", "60", "1"},
            {"KeyToneDuration:1", "2 с", "1"},
            {"ScanPriorityChannel:1", "7", "1"}});
    }

    @Test
    @Order(2)
    void generalSettingsComeWithoutTheirCrc() throws Exception {
        // A one-element array, because a local captured by the anonymous subclass must be
        // effectively final while the subclass still needs to store a value.
        int[] length = {0};
        // Reads the general settings through a factory subclass that records the length of the
        // data the protocol passes in, then builds the settings as usual.
        F2xProto.getInstance().C_GenSettingsGet(new VHFMobileRadioSettingsFactory() {
            @Override
            public GeneralSettings constructGeneralSettings(byte[] data) {
                length[0] = data.length;
                return super.constructGeneralSettings(data);
            }
        });
        // Exactly 32 bytes must reach the factory; any extra trailing bytes would make this fail.
        assertEquals(32, length[0]);
    }

    @Test
    @Order(3)
    void channelWithoutANameIsWritten() throws Exception {
        // A copy, so removing ChannelName:96 leaves the shared singleton set that the other tests
        // use unchanged.
        Set<StationParameter> set = new HashSet<>(ParametersHashSet.getInstance());
        set.remove(p.get("ChannelName:96"));
        // The test passes if the write completes without throwing; nothing is read back.
        RadioStandInProcess.writer("F24K").write("AUTO", set);
    }

    @Test
    void channelBlockKeepsItsSquelchType() {
        byte[] block = new byte[32];
        // Bytes 8 and 13 are set and all others left at zero; the constructor must keep byte 13
        // exactly as given.
        block[8] = 1;
        block[13] = (byte) 0x40;
        // 0x40 is positive as a byte, so the byte from getData() compares equal to the int 0x40.
        assertEquals(0x40, new VHFMobileRadioSettingsFactory.VHFMobileRadioChSettings(block).getData()[13]);
    }

    @Test
    @Order(4)
    void noAnswerGivesIOException() throws Exception {
        // Kills the radio while the pseudo-terminal stays open, so the reader's requests go
        // unanswered.
        radio.stopRadio();
        ParametersReader r = RadioStandInProcess.reader("F24K");
        assertThrows(IOException.class, () -> r.reader("AUTO", ParametersHashSet.getInstance()));
    }
}
