/*
 * Base for the key-function parameters: each subclass supplies its list of function names and a
 * display name, and this class keeps the chosen name as text. setValue accepts either a listed
 * name or a numeric position in that list, stores the name, and mirrors changes into an attached
 * text field. getValue converts the stored name back into its position in the list.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public abstract class KeyFuncStationParameter implements StationParameter {

    private Set<StationParameter> attachedParameters = null;
    private JTextField jTextField = null;
    private String value = "Нет функции";

    /**
     * Linear search for the position of a name in the subclass list; an unmatched name yields 0,
     * the same as the first entry.
     */
    public int getSuggestIdx(String value) {
        int ret = 0;
        String[] s = getSuggest();
        for (int i = 0; i < s.length; i++) {
            if (s[i].equals(value)) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    @Override
    public String getName() {
        return "";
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
        boolean isValid = false;
        String[] s = getSuggest();
        for (String i : s) {
            if (i.contentEquals(value)) {
                isValid = true;
                break;
            }
        }
        if (!isValid) {
            // Not a known function name: accept an index into the suggestion list
            try {
                // A number such as "2" selects the third list entry; a negative number makes the
                // array lookup throw, which the catch turns into the same IllegalArgumentException
                // as non-numeric text.
                int idx = Integer.parseInt(value);
                if (idx < s.length) {
                    value = s[idx];
                } else {
                    throw new IllegalArgumentException("Invalid value: " + value);
                }
            } catch (Exception ex) {
                throw new IllegalArgumentException("Invalid value: " + value);
            }
        }
        String oldValue = this.value;
        this.value = value;
        // The text field is written only when the stored name actually changes.
        if ((oldValue == null) ? value != null : !oldValue.equals(value)) {
            if (jTextField != null) {
                jTextField.setText(value);
            }
        }
    }

    @Override
    public void setValue(byte[] value) throws IllegalArgumentException {
    }

    @Override
    public Object getValue() {
        // Returns the position as an Integer rather than the name.
        return getSuggestIdx(value);
    }

    @Override
    public abstract String[] getSuggest();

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
        if (o instanceof KeyFuncStationParameter) {
            return "Функция клавиши";
        } else {
            return "Упс :)";
        }
    }
}
