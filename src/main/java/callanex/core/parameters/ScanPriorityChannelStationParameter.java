/*
 * Stores a channel number as a decimal string, with a default of "1" and no suggestion list, and
 * returns it as an Integer from getValue. setValue parses the text, checks its range and
 * normalizes it before storing it. Changes are copied into the attached text field.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class ScanPriorityChannelStationParameter implements StationParameter {

    private Set<StationParameter> attachedParameters = null;
    private JTextField jTextField = null;

    private String value = "1";

    @Override
    public String getName() {
        return "Приоритетный канал";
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
    public void setValue(String newValue) throws IllegalArgumentException {
        setValue(newValue, false);
    }

    @Override
    public void setValue(String newValue, boolean noAttach) throws IllegalArgumentException {
        try {
            int channel = Integer.parseInt(newValue);
            // The accepted range is 1 to 255. Zero, negatives and more than 255 are rejected.
            if (channel <= 0 || channel > 255) {
                throw new IllegalArgumentException("Invalid value: " + newValue);
            }
            // This normalizes the text, so "007" is stored as "7" and "+5" as "5".
            newValue = Integer.toString(channel);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid value: " + newValue);
        }
        String oldValue = value;
        value = newValue;
        if ((oldValue == null ? (value != null) : !oldValue.equals(value)) && jTextField != null)
            jTextField.setText(newValue);
    }

    @Override
    public void setValue(byte[] bytes)  throws IllegalArgumentException {

    }

    @Override
    public Object getValue() {
        // This parse cannot fail, because value only comes from the default or from setValue, and
        // both hold parsed integers.
        return Integer.parseInt(value);
    }

    @Override
    public String[] getSuggest() {
        // Null means there are no suggestions, and with isSuggestEditable true the value is typed
        // freely.
        return null;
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
        // An instance of this parameter gets a hint. An IllegalArgumentException argument gets an
        // error text with the same 1 to 255 range.
        if (o instanceof ScanPriorityChannelStationParameter)
            return "Номер приоритетного канала [1-255]";
        else if (o instanceof IllegalArgumentException)
            return "Введено неверное значение [1-255]";

        return "Упс :)";
    }
}
