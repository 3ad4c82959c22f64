/*
 * Holds one setting as a string limited to the digits "0" through "9", with a default of "4", and
 * copies changes into an attached Swing text field. setValue checks the input against the suggest
 * array before storing it. The text field only shows changes made after attach(JTextField) has
 * been called.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class SQLLevelStationParameter implements StationParameter {

    private Set<StationParameter> attachedParameters = null;
    private JTextField jTextField = null;

    private String value = "4";

    /**
     * setValue uses this array as its accepted-value list, and getSuggest returns it as the
     * choices. Since isSuggestEditable is false, no other string is accepted.
     */
    public final static String[] suggest = new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    @Override
    public String getName() {
        return "Уровень срабатывания шумоподавителя";
    }

    @Override
    public String getID() {
        // The id is a constant, so every instance reports the same id.
        return "1";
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
        // The match must be exact, so "04" or " 4" is rejected. A null newValue makes
        // contentEquals throw NullPointerException instead.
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
        // The comparison is null-safe, and the field is rewritten only when the stored value
        // actually changed. Setting the current value again leaves the field untouched.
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
        if (o instanceof SQLLevelStationParameter) {
            return "Уровень срабатывания шумоподавителя [0 - 9]";
        }

        return "Упс :)";
    }
}
