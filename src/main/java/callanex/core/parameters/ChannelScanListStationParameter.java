/*
 * Stores a channel's scan mode as one of six labels in suggest, defaulting to the first.
 * checkValue lets setValue accept either a label or its position, normalising both to the label
 * before storing it and updating the attached text field when it changed. getValue maps the stored
 * label back to its position. The static getSuggestIdx is the lookup shared by both directions.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class ChannelScanListStationParameter implements StationParameter {
    private static int _id = 1;

    private JTextField jTextField = null;
    private String value = "Отключен";
    private final String id = _id++ + "";

    public static final String[] suggest = {"Отключен", "Общий", "Скан-лист \u0410", "Скан-лист B", "Скан-лист C", "Скан-лист D"};

    /**
     * Returns the position of an exact label match, or -1, so the order of suggest defines the
     * numbers that setValue and getValue exchange.
     */
    public static int getSuggestIdx(String value) {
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
        return "Скан";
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
        int idx = getSuggestIdx(value);
        // Fallback for numeric input: "1" selects suggest[1]. Values of 6 or more, negatives, and
        // unparsable text raise IllegalArgumentException carrying the rejected input.
        if (idx < 0) {
            try {
                idx = Integer.parseInt(value);
            } catch (Exception ex) {
                throw new IllegalArgumentException("Скан = "+value);
            }
            if (idx < 0 || idx >= suggest.length)
                throw new IllegalArgumentException("Скан = "+value);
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
        // Compares before writing, so a repeated value leaves the text field alone.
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
        return getSuggestIdx(this.value);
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
        if (forWhat instanceof ChannelScanListStationParameter)
            return "Режим сканирования для канала";
        return "Упс :)";
    }
}
