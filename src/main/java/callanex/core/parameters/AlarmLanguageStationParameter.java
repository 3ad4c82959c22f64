/*
 * Holds the alarm-language setting as one of the two fixed strings in suggest, under a fixed ID of
 * "1". setValue(String) forwards to the two-argument form. That form accepts a value only when it
 * matches a suggest entry, stores it, and pushes it into the attached JTextField when it differs
 * from the previous value. attach(JTextField) must be called first for that display sync to
 * happen. getSuggest hands out the same static array the validator checks against.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class AlarmLanguageStationParameter implements StationParameter {
    private Set<StationParameter> attachedParameters = null;
    private JTextField jTextField = null;
    private String value = "Русский";

    @Override
    public String getName() {
        return "Язык звуковых оповещений";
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
        // Linear match against suggest. A null value makes contentEquals throw
        // NullPointerException before the IllegalArgumentException path is reached.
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
        // The field is written only on a real change, so setting the current value again leaves
        // the text field untouched.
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
    public String commentItPlease(Object forWhat) {
        if (forWhat instanceof AlarmLanguageStationParameter)
            return "Язык звуковых оповещений";
        return "Упс :)";
    }

    public static final String[] suggest = {"Русский", "Английский"};
}
