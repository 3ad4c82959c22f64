/*
 * Stores a timeout setting as a numeric string, with a default of "500", and copies changes into
 * an attached text field. Any integer from 0 to 10000 is accepted, not only the listed
 * suggestions.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;

public class ScanAfterPTTTimeoutStationParameter implements StationParameter {

    private Set<StationParameter> attachedParameters = null;
    private JTextField jTextField = null;

    private String value = "500";

    /**
     * These values are offered as editable suggestions. A value outside this list still passes
     * setValue if it parses and falls within range.
     */
    public final static String[] suggest = {"100", "200", "500", "1000", "2000"};

    @Override
    public String getID() {
        return "1";
    }

    @Override
    public String getName() {
        return "Таймаут возобновления сканирования после передачи";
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
        // The range checks sit inside the try, so the catch replaces their
        // IllegalArgumentException. As a result "-5", "10001" and "abc" all fail with the message
        // "Can't parse number".
        try {
            int n = Integer.parseInt(newValue);
            if(n < 0)
                throw new IllegalArgumentException("Illegal value");
            if(n > 10000)
                throw new IllegalArgumentException("Illegal value");
        } catch (Exception ex) {
            throw new IllegalArgumentException("Can't parse number");
        }
        String oldValue = value;
        // The original string is stored rather than the parsed int. So "0500" is kept as typed and
        // counts as different from "500".
        value = newValue;
        // Only a real change reaches the attached field.
        if ((oldValue == null ? (value != null) : !oldValue.equals(value)) && jTextField != null)
            jTextField.setText(newValue);
    }

    @Override
    public void setValue(byte[] bytes)  throws IllegalArgumentException {    }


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
        return true;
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
        if (o instanceof ScanAfterPTTTimeoutStationParameter) {
            return "Таймаут возобновления сканирования после передачи   [100-10000] мС";
        }

        return "Упс :)";
    }
}
