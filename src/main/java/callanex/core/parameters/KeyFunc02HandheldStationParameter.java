/*
 * Handheld F2 key-function parameter whose choices come from the list shared through the handheld
 * F1 parameter.
 */
package callanex.core.parameters;

public class KeyFunc02HandheldStationParameter extends KeyFuncStationParameter {

    @Override
    public String[] getSuggest() {
        return KeyFunc01HandheldStationParameter.getHandheldSuggest();
    }

    @Override
    public String getName() {
        return "Функция клавиши Ф2";
    }
}
