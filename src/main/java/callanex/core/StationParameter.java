package callanex.core;

import java.util.Set;

import javax.swing.JTextField;

/**
 * One value of the radio configuration. toString() gives the text shown in the field.
 */
public interface StationParameter {

    String getName();

    String getID();

    void setValue(String value) throws IllegalArgumentException;

    /**
     * With noAttach true, the attached parameters are not updated.
     */
    void setValue(String value, boolean noAttach) throws IllegalArgumentException;

    void setValue(byte[] value) throws IllegalArgumentException;

    Object getValue();

    String[] getSuggest();

    boolean isSuggestEditable();

    void attach(Set<StationParameter> attach);

    void attach(JTextField jTextField);

    /**
     * Gives the tooltip text for the parameter itself, or the message for an exception.
     */
    String commentItPlease(Object forWhat);
}
