/*
 * Only the display name differs; behaviour is inherited from KeyToneStationParameter.
 */
package callanex.core.parameters;

public class Key02ToneStationParameter extends KeyToneStationParameter {
    @Override
    public String getName() {
        return "Тон нижней клавиши";
    }
}
