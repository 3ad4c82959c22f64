/*
 * Keeps a channel's on/off switch as one of two strings from suggest, starting at the first entry.
 * A class-wide counter gives each instance the next ID in creation order. setValue rejects any
 * text outside suggest, stores the rest, and copies a changed value into the text field registered
 * through attach. getValue reports the state as a Boolean.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class ChannelOnStationParameter implements StationParameter {
    private static int _id = 1;

    private Set<StationParameter> attachedParameters = null;
    private JTextField jTextField = null;
    private String value = "Выкл";
    /**
     * Initialised at the field declaration, so the counter advances on every construction even
     * without an explicit constructor.
     */
    private final String id = _id++ + "";

    @Override
    public String getName() {
        return "Вкл/Выкл";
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
        // Null-safe change test; repeating the current value skips the text field update.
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
        // Boolean true when the stored text equals suggest[1], and false for suggest[0].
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

    public static final String[] suggest = {"Выкл", "Вкл"};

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
        if (forWhat instanceof ChannelOnStationParameter)
            return "Канал Вкл/Выкл";
        return "Упс :)";
    }
}
