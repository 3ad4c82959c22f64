/*
 * Holds a channel's free-text name, limited to 16 characters, with an ID from a per-class counter.
 * The constructor draws the next ID and builds the default name from it, so the third instance
 * starts with the name prefix followed by "3". setValue writes every accepted value into the
 * attached text field. commentItPlease supplies a message for an IllegalArgumentException, so
 * callers can explain a rejected name.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class ChannelNameStationParameter implements StationParameter {
    private static int _id = 1;
    private final String id;

    private String value;
    private JTextField jTextField = null;

    public ChannelNameStationParameter() {
        id = _id++ + "";
        value = "Канал " + id;
    }

    @Override
    public String getName() {
        return "Имя канала";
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
        // Exactly 16 characters pass and 17 throw; a null value throws NullPointerException from
        // length().
        if (value.length() > 16) {
            throw new IllegalArgumentException("Incorrect length.");
        }
        this.value = value;
        if (jTextField != null)
            jTextField.setText(value);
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
        return null;
    }

    @Override
    public boolean isSuggestEditable() {
        // getSuggest returns null here and the value is typed freely instead of being picked from
        // a list.
        return true;
    }

    @Override
    public void attach(Set<StationParameter> attach) {
    }

    @Override
    public void attach(JTextField jTextField) {
        this.jTextField = jTextField;
    }

    @Override
    public String commentItPlease(Object forWhat) {
        if (forWhat instanceof ChannelNameStationParameter)
            return "Имя канала";
        if (forWhat instanceof IllegalArgumentException)
            return "Слишком длинное имя канала";
        return "Упс :)";
    }
}
