/*
 * Holds a channel SQL setting as one of seven labels in suggest, the first followed by levels "1"
 * to "6". setValue passes its input through checkValue, which accepts either a label or its
 * numeric index. It then stores the label and refreshes the attached text field when the value
 * changed. getValue returns the index of the stored label, so the order of suggest is the numeric
 * encoding callers see.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class ChannelSQLLevelStationParameter implements StationParameter {
    private static int _id = 1;
    private JTextField jTextField = null;

    private String value = "Открыт";
    private final String id = _id++ + "";

    public static final String[] suggest = {"Открыт", "1", "2", "3", "4", "5", "6"};

    /**
     * Exact equals scan that returns -1 when nothing matches, including for null.
     */
    public static int getValueIdx(String value) {
        int ret = -1;
        for(int i = 0; i < suggest.length; i++) {
            if (suggest[i].equals(value)) {
                ret = i;break;
            }
        }
        return ret;
    }

    @Override
    public String getName() {
        return "ШПД";
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String toString() {
        return value;
    }

    private String checkValue(String value) {
        int idx = getValueIdx(value);
        // Input that is not a label is tried as an index: "0" becomes the first label and "6" the
        // last, while "7" or "-1" throw. Non-numeric text or null throws through the caught parse
        // failure.
        if (idx < 0) {
            try {
                idx = Integer.parseInt(value);
            } catch (Exception ex) {
                throw new IllegalArgumentException("SQL = "+value);
            }
            if (idx < 0 || idx >= suggest.length)
                throw new IllegalArgumentException("SQL = "+value);
            value = suggest[idx];
        }
        return value;
    }

    @Override
    public void setValue(String value) throws IllegalArgumentException {
        setValue(value, false);
    }

    @Override
    public void setValue(String value, boolean noAttach) throws IllegalArgumentException {
        value = checkValue(value);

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
        // For example, the default first label yields 0, and "4" yields 4.
        return getValueIdx(this.value);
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
        if (forWhat instanceof ChannelSQLLevelStationParameter)
            return "Ввод значения поднесущей для передачи";
        return "Упс :)";
    }
}
