/*
 * Stores a transmit tone choice as one of 51 labels: an off label followed by 50 numeric labels
 * that use a comma as the decimal separator. checkValue normalizes the input to a label, accepting
 * either the label or its position, and the result is copied into an attached text field. Each
 * instance gets a sequential id from a static counter. getValue returns the label itself rather
 * than its index.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class TxToneStationParameter implements StationParameter {

    private static int _id = 1;
    /**
     * Index 0 is the off entry, and indexes 1 to 50 are the tones. The trailing comments mark the
     * running count at every tenth tone.
     */
    public final static String[] suggest = {"Выкл",
                                            "67", "69,3", "71,9", "74,4", "77", "79,7", "82,5", "85,4", "88,5", "91,5", // 10
                                            "94,8", "97,4", "100", "103,5", "107,2", "110,9", "114,8", "118,8", "123", "127,3", // 20
                                            "131,8", "136,5", "141,3", "146,2", "151,4", "156,7", "159,8", "162,2", "165,5", "167,9", // 30
                                            "171,3", "173,8", "177,3", "179,9", "183,5", "186,2", "189,9", "192,8", "196,6", "199,5", // 40
                                            "203,5", "206,5", "210,7", "218,1", "225,7", "229,1", "233,6", "241,8", "250,3", "254,1"};
             // 50

    private JTextField jTextField = null;
    private String value = "Выкл";
    private final String id;

    /**
     * Returns the position of an exact label match, or -1 if there is none.
     */
    public static int getToneIdx(String value) {

        int ret = -1;

        for (int i = 0; i < suggest.length; i++) {
            if (suggest[i].equals(value)) {
                ret = i;
                break;
            }
        }

        return ret;
    }

    public TxToneStationParameter() {
        id = "" + _id++;
    }

    @Override
    public String getName() {
        return "Декодер ПРД";
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Label lookup comes first, so a string that is also a label keeps its label meaning. For
     * example, "100" is stored as "100" (index 13) and is not read as index 100. Only text that
     * matches no label, such as "5", is read as an index, which gives suggest[5], "77". A dotted
     * form like "69.3" matches no label and does not parse, so it is rejected.
     */
    private String checkValue(String newValue) {
        if (getToneIdx(newValue) < 0) {
            int idx;
            try {
                idx = Integer.parseInt(newValue);
            } catch (Exception ex) {
                throw new IllegalArgumentException("TxTone = " + newValue);
            }
            // Valid indexes run from 0 to 50.
            if (idx < 0 || idx >= suggest.length) {
                throw new IllegalArgumentException("TxTone = " + newValue);
            }
            newValue = suggest[idx];
        }
        return newValue;
    }

    @Override
    public void setValue(String newValue) throws IllegalArgumentException {
        setValue(newValue, false);
    }

    @Override
    public void setValue(String newValue, boolean noAttach) throws IllegalArgumentException {
        newValue = checkValue(newValue);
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
        return value;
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
    public String commentItPlease(Object o) {
        if (o instanceof TxToneStationParameter) {
            return "Ввод значения поднесущей для передачи";
        }

        return "Упс :)";
    }
}
