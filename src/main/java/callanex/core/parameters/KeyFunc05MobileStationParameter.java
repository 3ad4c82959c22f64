/*
 * Mobile F5 key-function parameter whose choices are the six-name list owned by the mobile F1
 * parameter.
 */
package callanex.core.parameters;

public class KeyFunc05MobileStationParameter extends KeyFuncStationParameter {

    @Override
    public String[] getSuggest() {
        return KeyFunc01MobileStationParameter.getMobileSuggest();
    }

    @Override
    public String getName() {
        return "Функция клавиши Ф5";
    }
}
