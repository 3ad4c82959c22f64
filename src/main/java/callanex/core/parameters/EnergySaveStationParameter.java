/*
 * Represents the station's energy-saving switch as one of two strings in suggest, defaulting to
 * the first, with a fixed ID of "1". setValue accepts only suggest entries, stores the chosen one,
 * and writes it to the JTextField set through attach when it differs from the old value. getValue
 * converts the stored text into a Boolean flag.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class EnergySaveStationParameter implements StationParameter {
    private JTextField jTextField = null;
    private String value = "Выкл";

    @Override
    public String getName() {
        return "Режим сохранения энергии";
    }

    @Override
    public String getID() {
        return "1";
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public void setValue(String value) throws IllegalArgumentException {
        setValue(value, false);
    }

    @Override
    public void setValue(String value, boolean noAttach) throws IllegalArgumentException {
        // contentEquals match against both entries. Anything else, for example a differently cased
        // string, throws IllegalArgumentException.
        boolean isValid = false;
        for(String i : suggest) {
            if (i.contentEquals(value)) {
                isValid = true;break;
            }
        }
        if (!isValid) {
            throw new IllegalArgumentException("Invalid value: "+value);
        }
        String oldValue = this.value;
        this.value = value;
        // Skipping equal values avoids rewriting the field's text on a set that changes nothing.
        if (oldValue == null ? value != null : !oldValue.equals(value)) {
            if (jTextField != null)
                jTextField.setText(value);
        }
    }

    @Override
    public void setValue(byte[] value) throws IllegalArgumentException {

    }

    @Override
    public Object getValue() {
        if (value == null)
            return false;
        // True for suggest[1] and false for suggest[0]; the null branch also returns false.
        return suggest[1].contentEquals(value);
    }

    @Override
    public String[] getSuggest() {
        return suggest;
    }

    @Override
    public String commentItPlease(Object forWhat) {
        if (forWhat instanceof EnergySaveStationParameter)
            return "Включение/Выключение энергосбережения станции";
        return "Упс :)";
    }

    @Override
    public boolean isSuggestEditable() {
        return false;
    }

    public static final String[] suggest = {"Выкл", "Вкл"};

    @Override
    public void attach(Set<StationParameter> attach) {
    }

    @Override
    public void attach(JTextField jTextField) {
        this.jTextField = jTextField;
    }
}
