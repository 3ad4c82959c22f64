/*
 * Holds the receive tone decoder setting, drawing its choices from the transmit tone list.
 * setValue normalizes input to a tone name, stores it, refreshes an attached text field, and
 * pushes the name on to any attached transmit tone parameters so the two stay equal.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class RxToneStationParameter implements StationParameter {

    private static int _id = 1;
    private Set<StationParameter> attachedParameters = null;
    private JTextField jTextField = null;
    private String value = "Выкл";
    /**
     * Each instance takes the next number from the static counter at construction, so ids run "1",
     * "2", and so on in creation order, unlike the fixed "1" of the other parameters.
     */
    private final String id = "" + _id++;

    @Override
    public String getName() {
        return "Декодер ПРМ";
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String toString() {
        return value;
    }

    // Accepts a known tone name or an index into the tone list
    private String checkValue(String value) {
        int idx = TxToneStationParameter.getToneIdx(value);
        // A negative result from getToneIdx sends the input down this path, so "0" selects the
        // first transmit tone; numbers outside the list and non-numbers are rejected.
        if (idx < 0) {
            try {
                idx = Integer.parseInt(value);
            } catch (Exception ex) {
                throw new IllegalArgumentException("TxTone = " + value);
            }
            if ((idx < 0) || (idx >= TxToneStationParameter.suggest.length)) {
                throw new IllegalArgumentException("TxTone = " + value);
            } else {
                value = TxToneStationParameter.suggest[idx];
            }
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
        if ((oldValue == null) ? value != null : !oldValue.equals(value)) {
            if (jTextField != null) {
                jTextField.setText(value);
            }
            // Propagation runs only on an actual change and is skipped when noAttach is true; it
            // passes the normalized name, not the raw index.
            if (attachedParameters != null && !noAttach) {
                for (StationParameter p : attachedParameters) {
                    if (p instanceof TxToneStationParameter) {
                        p.setValue(this.value);
                    }
                }
            }
        }
    }

    @Override
    public void setValue(byte[] value) throws IllegalArgumentException {
    }

    @Override
    public Object getValue() {
        // Returns the tone name itself, not its position.
        return value;
    }

    @Override
    public String[] getSuggest() {
        return TxToneStationParameter.suggest;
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
        if (o instanceof RxToneStationParameter) {
            return "Ввод значения поднесущей для приема";
        } else {
            return "Упс :)";
        }
    }
}
