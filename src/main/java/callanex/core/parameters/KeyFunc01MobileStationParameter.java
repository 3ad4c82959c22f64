/*
 * Mobile F1 key-function parameter that also owns the six-name function list reused by the mobile
 * F2 to F5 parameters.
 */
package callanex.core.parameters;

public class KeyFunc01MobileStationParameter extends KeyFuncStationParameter {

    private static final String suggest[] = {
        "Нет функции",
        "Сканирование вкл/выкл",
        "ШП вкл/выкл",
        "Экстремальная мощность вкл/выкл",
        "Резервный канал вкл/выкл",
        "Вызывной сигнал"
    };

    /**
     * Returns the array itself, so every caller shares one instance.
     */
    public static String[] getMobileSuggest() {
        return suggest;
    }

    @Override
    public String[] getSuggest() {
        return getMobileSuggest();
    }

    @Override
    public String getName() {
        return "Функция клавиши Ф1";
    }
}
