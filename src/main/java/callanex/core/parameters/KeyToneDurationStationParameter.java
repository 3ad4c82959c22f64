/*
 * Holds the call-tone duration as text in seconds with a trailing unit, accepting free input as
 * well as list choices. setValue normalizes typed input into seconds, checks the range and stores
 * the formatted text, updating an attached text field on change. getValue turns the stored text
 * into whole milliseconds.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class KeyToneDurationStationParameter implements StationParameter {

    private Set<StationParameter> attachedParameters = null;
    private JTextField jTextField = null;
    private String value = "1 с";
    public static final String[] suggest = {
        "0.2 с",
        "0.5 с",
        "1 с",
        "1.2 с",
        "1.5 с",
        "2 с",
        "3 с",
        "4 с",
        "5 с",
        "6 с",
        "7 с",
        "8 с",};

    @Override
    public String getName() {
        return "Длительность вызывного тона";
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
        try {
            // Strips the lower- and upper-case unit letter and spaces, so "1.5 с" and "1.5с" both
            // parse as 1.5; a null input fails here and is reported as an
            // IllegalArgumentException.
            value = value.replace("с", "");
            value = value.replace(" ", "");
            value = value.replace("С", "");
            float seconds = Float.parseFloat(value);
            // Large numbers are taken as milliseconds
            if (seconds > 100) {
                // For example "1500" becomes 1.5 seconds, while "150" becomes 0.15 and is then
                // rejected by the range check.
                seconds = seconds / 1000;
            }
            // The accepted range is 0.2 to 12 seconds.
            if (seconds >= 0.2 && seconds <= 12) {
                // Float.toString always gives a decimal point, so a list entry such as "1 с" is
                // stored as "1.0 с" and no longer matches the list text.
                value = Float.toString(seconds) + " с";
                value = value.replace(",", ".");
            } else {
                throw new IllegalArgumentException("Invalid value: " + value);
            }
        } catch (Exception ex) {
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
        // Removes the unit and scales to milliseconds: "1.5 с" gives 1500.
        float fval = Float.parseFloat(value.replace(" с", "")) * 1000;
        return (int) fval;
    }

    @Override
    public String[] getSuggest() {
        return suggest;
    }

    @Override
    public boolean isSuggestEditable() {
        return true;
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
        if (o instanceof KeyToneDurationStationParameter) {
            return "Длительность вызывного тона, от 0.2 c до 12 c";
        } else if (o instanceof IllegalArgumentException) {
            return "Введено неверное значение, от 0.2 c до 12 c";
        } else {
            return "Упс :)";
        }
    }
}
