/*
 * Stores a power level as one of four labels, and numbers each instance with a static counter.
 * checkValue turns either a label or its index into a label. setValue stores that label and
 * updates the attached text field, and getValue converts it back to the index with getValueIdx.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class TxPowerStationParameter implements StationParameter {

    /**
     * This counter is shared across instances. Each constructor takes the current number and then
     * increments it, so the first instance gets id "1" and the next gets "2".
     */
    private static int _id = 1;
    public final static String[] suggest = new String[] {"Выкл", "Пониженная", "Номинальная", "Экстремальная"};

    private JTextField jTextField = null;
    private String value = "Выкл";
    private final String id;

    /**
     * Returns -1 when value is not a label, and checkValue relies on this to try the index form.
     */
    public static int getValueIdx(String value) {

        int ret = -1;

        for (int i = 0; i < suggest.length; i++) {
            if (suggest[i].equals(value)) {
                ret = i;
                break;
            }
        }

        return ret;
    }

    public TxPowerStationParameter() {
        id = "" + _id++;
    }

    @Override
    public String getName() {
        return "Мощность";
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
     * For example, "2" is not a label, so it parses to 2 and becomes suggest[2]. "4" and "-1" fail
     * the bounds check, and "x" fails parsing, each with an IllegalArgumentException.
     */
    private String checkValue(String newValue) {
        if (getValueIdx(newValue) < 0) {
            int idx;
            try {
                idx = Integer.parseInt(newValue);
            } catch (Exception ex) {
                throw new IllegalArgumentException("PowerValue = " + newValue);
            }
            if (idx < 0 || idx >= suggest.length) {
                throw new IllegalArgumentException("PowerValue = " + newValue);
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
        // value is always a listed label, so this returns a number from 0 to 3, never -1.
        return getValueIdx(value);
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
        if (o instanceof TxPowerStationParameter) {
            return "Ввод значения мощности передачи";
        }

        return "Упс :)";
    }
}
