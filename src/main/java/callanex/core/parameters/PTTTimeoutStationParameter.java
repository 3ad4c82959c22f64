/*
 * Holds the continuous-transmission limit as plain digit text, with list steps of 15 and free
 * numeric entry. setValue accepts a list entry unchanged or validates and adjusts a typed whole
 * number, then updates an attached text field on change. getValue parses the stored text into an
 * Integer.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class PTTTimeoutStationParameter implements StationParameter {

    private Set<StationParameter> attachedParameters = null;
    private JTextField jTextField = null;
    private String value = "60";
    public static final String[] suggest = {
        "0",
        "15",
        "30",
        "45",
        "60",
        "75",
        "90",
        "105",
        "120",
        "135",
        "150",
        "165",
        "180",
        "195",
        "210",
        "225",
        "240",
        "255"};

    @Override
    public String getName() {
        return "Ограничение непрерывной передачи";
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
        boolean isValid = false;
        // Exact list entries, including "255", are accepted before the numeric check, which on its
        // own allows only 0 to 254.
        for (String i : suggest) {
            if (i.contentEquals(value)) {
                isValid = true;
                break;
            }
        }
        if (!isValid) {
            try {
                int seconds = Integer.parseInt(value);
                // Negative numbers fail this check; parsing also drops leading zeros, so "007"
                // ends as "10" after the raise below and "030" as "30".
                if (seconds >= 0 && seconds < 255) {
                    // Non-zero values below 10 are raised to 10
                    if ((seconds < 10) && (seconds != 0)) {
                        seconds = 10;
                    }
                    value = Integer.toString(seconds);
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
        // Every stored value is digits only, so this parse yields the seconds directly, e.g. "60"
        // gives 60.
        return Integer.parseInt(value);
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
        if (o instanceof PTTTimeoutStationParameter) {
            return "Ограничение непрерывной передачи [0-255]";
        } else if (o instanceof IllegalArgumentException) {
            return "Введено неверное значение [0-255]";
        } else {
            return "Упс :)";
        }
    }
}
