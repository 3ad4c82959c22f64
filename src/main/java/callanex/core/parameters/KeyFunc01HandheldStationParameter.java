/*
 * Narrows KeyFuncStationParameter's choices to a handheld list of eight functions, returned
 * through getSuggest and the static getHandheldSuggest.
 */
package callanex.core.parameters;

public class KeyFunc01HandheldStationParameter extends KeyFuncStationParameter {
    private static final String[] suggest = {"Нет функции", "Сканирование вкл/выкл",
                "Экстремальная мощность вкл/выкл", "Резервный канал вкл/выкл",
                "ШП вкл/выкл", "ШП выкл при удержании", "Вызывной сигнал",
                "Переключение банка"};

    /**
     * Returns the array itself, so all callers share one list.
     */
    public static String[] getHandheldSuggest() {
        return suggest;
    }

    @Override
    public String[] getSuggest() {
        return getHandheldSuggest();
    }

    @Override
    public String getName() {
        return "Функция клавиши Ф1";
    }
}
