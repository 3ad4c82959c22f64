/*
 * Turns raw settings bytes from the radio into channel and general settings objects, whose getData
 * gives bytes to send back.
 */
package callanex.core.proto.f25x;

public interface RadioSettingsFactory {

    ChSettings constructChSettings(byte[] data);

    GeneralSettings constructGeneralSettings(byte[] data);

    interface ChSettings {

        byte[] getData();
    }

    interface GeneralSettings {

        byte[] getData();
    }
}
