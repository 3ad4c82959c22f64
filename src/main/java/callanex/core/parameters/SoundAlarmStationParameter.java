/*
 * Stores an on/off flag as one of the two labels in suggest, with the second label as the default,
 * and copies changes into an attached text field. Only an exact label is accepted. There is no
 * index form, and getValue returns null.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class SoundAlarmStationParameter implements StationParameter {

    private Set<StationParameter> attachedParameters = null;
    private JTextField jTextField = null;

    private String value = "Выкл";

    /**
     * These are the only two strings setValue accepts. They are offered as fixed choices because
     * isSuggestEditable is false.
     */
    public final static String[] suggest = {"Вкл", "Выкл"};

    @Override
    public String getID() {
        // The id is a constant shared by all instances.
        return "1";
    }

    @Override
    public String getName() {
        return "Звуковая индикация Вкл/Выкл";
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public void setValue(String newValue) throws IllegalArgumentException {
        setValue(newValue, false);
    }

    @Override
    public void setValue(String newValue, boolean noAttach) throws IllegalArgumentException {
        boolean isValid = false;
        // The match is exact and case-sensitive, so anything else, including an empty string,
        // throws IllegalArgumentException. A null input makes contentEquals throw
        // NullPointerException instead.
        for (String i : suggest)
            if (i.contentEquals(newValue)) {
                isValid = true;
                break;
            }
        if (!isValid) {
            throw new IllegalArgumentException("Invalid value: " + newValue);
        }
        String oldValue = value;
        value = newValue;
        // The text field changes only when the label actually switches.
        if ((oldValue == null ? (value != null) : !oldValue.equals(value)) && jTextField != null)
            jTextField.setText(newValue);
    }

    @Override
    public void setValue(byte[] bytes)  throws IllegalArgumentException {
    }

    @Override
    public Object getValue() {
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
        if (o instanceof SoundAlarmStationParameter) {
            return "Звуковая индикация";
        }

        return "Упс :)";
    }
}
