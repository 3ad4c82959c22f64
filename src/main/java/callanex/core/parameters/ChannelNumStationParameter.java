/*
 * Represents a channel's ordinal number as a display-only parameter whose text is its ID. Each
 * constructor call takes the next value of a class-wide counter starting at 1, and toString
 * returns that ID, so the number is fixed at creation.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class ChannelNumStationParameter implements StationParameter {
    private static int _id = 1;
    private final String id;

    private JTextField jTextField = null;

    public ChannelNumStationParameter() {
        // The counter is shared by all instances and only moves forward, so the n-th instance
        // built gets ID n as text.
        id = _id++ + "";
    }

    @Override
    public String getName() {
        return "№";
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String toString() {
        // The displayed number is the ID itself, for example "2" for the second instance.
        return getID();
    }

    @Override
    public void setValue(String value) throws IllegalArgumentException {
        setValue(value, false);
    }

    @Override
    public void setValue(String value, boolean noAttach) throws IllegalArgumentException {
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
        return false;
    }

    @Override
    public void attach(Set<StationParameter> attach) {
    }

    @Override
    public void attach(JTextField jTextField) {
    }

    @Override
    public String commentItPlease(Object forWhat) {
        if (forWhat instanceof ChannelNumStationParameter)
            return "Номер канала";
        return "Упс :)";
    }
}
