/*
 * Holds the power-saving mode as one of two fixed labels. setValue stores a label only when it
 * matches a list entry exactly, throwing IllegalArgumentException otherwise, and writes the new
 * label into an attached text field when it differs from the old one.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class PowerSavingStationParameter implements StationParameter {

    private Set<StationParameter> attachedParameters = null;
    private JTextField jTextField = null;
    private String value = "Выкл";
    /**
     * Off and on labels; isSuggestEditable returns false, and these two are the only values
     * setValue admits.
     */
    public static final String[] suggest = {"Выкл", "Вкл"};

    @Override
    public String getName() {
        return "Режим энергосбережения";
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
        // Unlike the numeric parameters there is no index or number fallback: "1" is rejected
        // rather than mapped to the second entry.
        boolean isValid = false;
        for (String i : suggest) {
            if (i.contentEquals(value)) {
                isValid = true;
                break;
            }
        }
        if (!isValid) {
            throw new IllegalArgumentException("Invalid value: " + value);
        }
        String oldValue = this.value;
        this.value = value;
        if ((oldValue == null) ? value != null : !oldValue.equals(value)) {
            if (jTextField != null) {
                jTextField.setText(value);
            }
        }
    }

    @Override
    public void setValue(byte[] value) throws IllegalArgumentException {
    }

    @Override
    public Object getValue() {
        // Returns null whatever the label, so callers get no converted value from this parameter.
        return null;
    }

    @Override
    public String[] getSuggest() {
        return suggest;
    }

    @Override
    public boolean isSuggestEditable() {
        return false;
    }

    @Override
    public void attach(Set<StationParameter> attach) {
        attachedParameters = attach;
    }

    @Override
    public void attach(JTextField jTextField) {
        this.jTextField = jTextField;
    }

    @Override
    public String commentItPlease(Object o) {
        if (o instanceof PowerSavingStationParameter) {
            return "Режим энергосбережения";
        } else {
            return "Упс :)";
        }
    }
}
