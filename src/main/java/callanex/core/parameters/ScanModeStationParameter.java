/*
 * Stores a scan-mode choice as one of seven fixed labels, with the first label as the default, and
 * converts between a label and its list position. setValue accepts either a label or its index.
 * getValue returns the index through getSuggestIdx, and changes are copied into the attached text
 * field.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class ScanModeStationParameter implements StationParameter {

    private Set<StationParameter> attachedParameters = null;
    private JTextField jTextField = null;

    private String value = "Отключено";

    public final static String[] suggest = {
        "Отключено",
        "Сканирование общего скан-листа",
        "Приоритетное сканирование общего скан-листа",
        "Сканирование текущего скан-листа (А, В, С, D)",
        "Приоритетное текущего скан-листа (А, В, С, D)",
        "Автосканирование общего скан-листа",
        "Автосканирование текущего скан-листа (А, В, С, D)"
    };

    /**
     * Searches suggest from the start. An unknown or null value gives 0, the first entry, rather
     * than an error.
     */
    public static int getSuggestIdx(String value) {
        int ret = 0;

        for (int i = 0; i < suggest.length; i++) {
            if (suggest[i].equals(value)) {
                ret = i;
                break;
            }
        }

        return ret;
    }

    @Override
    public String getName() {
        return "Сканирование";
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
    public void setValue(String newValue) throws IllegalArgumentException {
        setValue(newValue, false);
    }

    @Override
    public void setValue(String newValue, boolean noAttach) throws IllegalArgumentException {
        boolean isValid = false;
        // A label match is tried first. Only if no label matches is the input read as an index.
        for (String i : suggest)
            if (i.contentEquals(newValue)) {
                isValid = true;
                break;
            }
        if (!isValid) {
            try {
                // For example, "3" becomes suggest[3]. "7" fails the upper bound check. "-1"
                // passes that check, but suggest[-1] throws ArrayIndexOutOfBoundsException, which
                // the catch turns into IllegalArgumentException, as it does for non-numeric text.
                int idx = Integer.parseInt(newValue);
                if (idx >= suggest.length) {
                    throw new IllegalArgumentException("Invalid value: " + newValue);
                }
                newValue = suggest[idx];
            } catch (Exception ex) {
                throw new IllegalArgumentException("Invalid value: " + newValue);
            }
        }
        String oldValue = value;
        value = newValue;
        // The stored value is always the label, so the text field shows the label even when an
        // index was given.
        if ((oldValue == null ? (value != null) : !oldValue.equals(value)) && jTextField != null)
            jTextField.setText(newValue);
    }

    @Override
    public void setValue(byte[] bytes)  throws IllegalArgumentException {

    }

    @Override
    public Object getValue() {
        // Because value always holds a listed label, this returns a number from 0 to 6.
        return getSuggestIdx(value);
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
        attachedParameters = attach;
    }

    @Override
    public void attach(JTextField jTextField) {
        this.jTextField = jTextField;
    }

    @Override
    public String commentItPlease(Object o) {
        if (o instanceof ScanModeStationParameter) {
            return "Режим сканирования";
        }

        return "Упс :)";
    }
}
