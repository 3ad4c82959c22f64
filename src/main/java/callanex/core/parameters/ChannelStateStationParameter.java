/*
 * Holds a channel state string under a fixed ID of "1", with an instance-level two-entry suggest
 * list. The two-argument setValue stores the given text directly, so toString returns exactly what
 * was last set. getValue returns null, which leaves toString as the way to read the state back.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class ChannelStateStationParameter implements StationParameter {
    /**
     * Per-instance array rather than a static list; getSuggest returns this array itself.
     */
    private final String[] suggest = {"Вкл", "Выкл"};
    private JTextField jTextField = null;
    private String value = "Выкл";

    @Override
    public String getName() {
        return "Состояние канала";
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
        this.value = value;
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
    }

    @Override
    public void attach(JTextField jTextField) {
        this.jTextField = jTextField;
    }

    @Override
    public String commentItPlease(Object forWhat) {
        if (forWhat instanceof ChannelStateStationParameter)
            return "Состояние канала (Вкл/Выкл)";
        return "Упс :)";
    }
}
