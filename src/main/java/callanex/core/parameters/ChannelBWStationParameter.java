/*
 * Models a channel's bandwidth as one of two strings in suggest, defaulting to the first. Each
 * instance takes a sequential ID from a class-wide counter, so IDs run "1", "2", and so on in
 * creation order across all instances. setValue checks the text against suggest, stores it, and
 * mirrors a changed value into the JTextField given to attach. getValue turns the stored text into
 * a Boolean for callers that need a flag rather than a label.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class ChannelBWStationParameter implements StationParameter {
    /**
     * Shared across instances and incremented once per construction. Nothing here resets it, so
     * instances created later continue the numbering where earlier ones stopped.
     */
    private static int _id = 1;

    private Set<StationParameter> attachedParameters = null;
    private JTextField jTextField = null;
    private String value = "Широкая";
    private final String id = _id++ + "";

    @Override
    public String getName() {
        return "Полоса";
    }

    @Override
    public String getID() {
        return id;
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
        // True only for the second suggest entry; for example, the default first entry yields
        // false.
        return suggest[1].contentEquals(value);
    }

    @Override
    public String[] getSuggest() {
        return suggest;
    }

    @Override
    public boolean isSuggestEditable() {
        return false;
    }

    public static final String[] suggest = {"Широкая", "Узкая"};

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
        if (forWhat instanceof ChannelBWStationParameter)
            return "Ширина полосы канала";
        return "Упс :)";
    }
}
