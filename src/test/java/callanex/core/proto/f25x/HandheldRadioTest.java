package callanex.core.proto.f25x;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import callanex.core.StationParameter;

/**
 * F25H over a pseudo-terminal: found, written and read back through F2xProto and its own reader
 * and writer.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HandheldRadioTest {

    static RadioStandInProcess radio;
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
        radio.find();
        // TX 142400000 is step 0xC0 and 142737500 step 0xDB: payload bytes that must be escaped.
        p.get("VHFRxFrequencyF140T175:1").setValue("151250000");
        p.get("VHFTxFrequencyF140T175:1").setValue("142400000");
        p.get("VHFTxFrequencyF140T175:2").setValue("142737500");
        p.get("RxTone:1").setValue("5");
        p.get("ChannelOn:1").setValue("Вкл");
        p.get("VHFRxFrequencyF140T175:126").setValue("174987500");
        p.get("PTTTimeout:1").setValue("60");
        p.get("EnergySave:1").setValue("Вкл");
        Map<String, String> written = values();

        RadioStandInProcess.writer("F25H").write("AUTO", ParametersHashSet.getInstance());

        p.get("VHFRxFrequencyF140T175:1").setValue("140000000");
        p.get("VHFTxFrequencyF140T175:1").setValue("140000000");
        p.get("VHFTxFrequencyF140T175:2").setValue("140000000");
        p.get("VHFRxFrequencyF140T175:126").setValue("140000000");
        p.get("RxTone:1").setValue("0");
        p.get("ChannelOn:1").setValue("Выкл");
        p.get("PTTTimeout:1").setValue("30");
        p.get("EnergySave:1").setValue("Выкл");

        RadioStandInProcess.reader("F25H").reader("AUTO", ParametersHashSet.getInstance());
        RadioStandInProcess.settle();

        for (String key : new String[]{"VHFRxFrequencyF140T175:1", "VHFTxFrequencyF140T175:1",
            "VHFTxFrequencyF140T175:2", "RxTone:1", "ChannelOn:1", "VHFRxFrequencyF140T175:126",
            "PTTTimeout:1", "EnergySave:1"}) {
            assertEquals(written.get(key), p.get(key).toString(), key);
        }
    }

    @Test
    @Order(3)
    void noAnswerGivesIOException() throws Exception {
        radio.stopRadio();
        ParametersReader r = RadioStandInProcess.reader("F25H");
        assertThrows(IOException.class, () -> r.reader("AUTO", ParametersHashSet.getInstance()));
    }

    static Map<String, String> values() {
        Map<String, String> ret = new java.util.HashMap<>();
        p.forEach((k, v) -> ret.put(k, v.toString()));
        return ret;
    }
}
