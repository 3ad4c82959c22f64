package callanex.core.proto.f25x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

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
        assertEquals("F24K", radio.find());
        Map<String, String> edits = new LinkedHashMap<>();
        edits.put("ChannelName:1", "ДОЗОР");
        edits.put("VHFRxFrequencyF140T174:1", "150000000");
        edits.put("VHFTxFrequencyF140T174:1", "155000000");
        edits.put("TxTone:1", "71,9");
        edits.put("TxPower:1", "3");
        edits.put("ChannelName:84", "");
        edits.put("VHFRxFrequencyF140T174:84", "173987500");
        edits.put("KeyFunc01Mobile:1", "2");
        edits.put("PTTTimeout:1", "60");
        edits.put("KeyToneDuration:1", "2 с");
        edits.put("ScanPriorityChannel:1", "7");
        Map<String, String> written = new HashMap<>();
        for (Map.Entry<String, String> e : edits.entrySet()) {
            p.get(e.getKey()).setValue(e.getValue());
            written.put(e.getKey(), p.get(e.getKey()).toString());
        }

        RadioStandInProcess.writer("F24K").write("AUTO", ParametersHashSet.getInstance());

        for (String key : edits.keySet()) {
            p.get(key).setValue(key.startsWith("VHF") ? "140000000" : key.equals("ChannelName:84") ? "X" : "1");
        }
        RadioStandInProcess.reader("F24K").reader("AUTO", ParametersHashSet.getInstance());
        RadioStandInProcess.settle();

        for (String key : edits.keySet()) {
            // The radio pads a label with spaces.
            assertEquals(written.get(key), p.get(key).toString().strip(), key);
        }
    }

    @Test
    @Order(2)
    void noAnswerGivesIOException() throws Exception {
        radio.stopRadio();
        ParametersReader r = RadioStandInProcess.reader("F24K");
        assertThrows(IOException.class, () -> r.reader("AUTO", ParametersHashSet.getInstance()));
    }
}
