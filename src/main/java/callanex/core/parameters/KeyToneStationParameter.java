/*
 * Holds the call-tone frequency as text in hertz with a unit suffix. setValue accepts a listed
 * frequency as is, or reformats a typed whole number within range, then updates an attached text
 * field when the value changes. getValue returns the frequency as an Integer.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class KeyToneStationParameter implements StationParameter {

    private Set<StationParameter> attachedParameters = null;
    private JTextField jTextField = null;
    private String value = "700 Гц";
    public static final String[] suggest = {
        "700 Гц",
        "1000 Гц",
        "1400 Гц",
        "1450 Гц",
        "2100 Гц"};

    @Override
    public String getName() {
        return "Частота вызывного тона";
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
        // Exact list entries such as "1400 Гц" are stored unchanged and skip the numeric parsing.
        boolean isValid = false;
        for (String i : suggest) {
            if (i.contentEquals(value)) {
                isValid = true;
                break;
            }
        }
        if (!isValid) {
            try {
                // The unit is removed in several spellings and spaces are dropped, so "1200гц" and
                // "1200 ГЦ" both reduce to "1200".
                value = value.replace("Гц", "");
                value = value.replace(" ", "");
                value = value.replace("ГЦ", "");
                value = value.replace("гц", "");
                int hz = Integer.parseInt(value);
                // Frequencies from 500 to 2700 inclusive pass, e.g. "1200" becomes "1200 Гц";
                // out-of-range or non-numeric input ends as an IllegalArgumentException through
                // the catch.
                if (hz >= 500 && hz <= 2700) {
                    value = Integer.toString(hz) + " Гц";
                } else {
                    throw new IllegalArgumentException("Invalid value: " + value);
                }
            } catch (Exception ex) {
                throw new IllegalArgumentException("Invalid value: " + value);
            }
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
        // Strips the " Гц" suffix that the default, the list entries and the formatted values all
        // carry, e.g. "700 Гц" gives 700.
        return Integer.parseInt(value.replace(" Гц", ""));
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
        if (o instanceof KeyToneStationParameter) {
            return "Частота вызывного тона, от 500 Гц до 2700 Гц";
        } else {
            return "Упс :)";
        }
    }
}
