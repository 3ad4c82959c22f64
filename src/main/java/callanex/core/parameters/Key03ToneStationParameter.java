/*
 * Overrides just getName; values and validation come from KeyToneStationParameter.
 */
package callanex.core.parameters;

public class Key03ToneStationParameter extends KeyToneStationParameter {
    @Override
    public String getName() {
        return "Тон средней клавиши";
    }
}
