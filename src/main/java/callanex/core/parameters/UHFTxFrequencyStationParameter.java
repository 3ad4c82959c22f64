/*
 * Holds a UHF channel's transmit frequency as display text, sharing the receive parameter's
 * suggestion list and frequency bounds. setValue parses the input, re-renders it in the input's
 * unit style and mirrors the raw input into an attached text field. It never updates other
 * parameters, because attach(Set) keeps nothing, so the receive-to-transmit link runs one way.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;
import callanex.utils.FrequencyParser;

public class UHFTxFrequencyStationParameter implements StationParameter{

    /**
     * Per-class counter, independent of the receive class's, so a receive instance and a transmit
     * instance can both have id "1".
     */
    private static int _id = 1;
    private final String id = "" + _id++;
    private JTextField jTextField = null;
    private String currentValue = "433,075000 МГц";

    public UHFTxFrequencyStationParameter() {
        
    }

    public String getID() {
        return id;
    }
    
    @Override
    public String getName() {
        return "Частота ПРД";
    }

    @Override
    public String toString() {
        return currentValue;
    }
    public void setValue(String input) throws IllegalArgumentException {
        setValue(input, false);
    }

    /**
     * noAttach is accepted but has no effect here. toHz is called without a step argument, using
     * the same 433.075–434.775 MHz bounds as the receive side. The HZ format is promoted to MHZ,
     * and the stored text's format is used when the input's format can't be read.
     */
    public void setValue(String input, boolean noAttach) throws IllegalArgumentException {
        String oldValue = currentValue;
        int value = (int) FrequencyParser.toHz(input, 4.33075E08, 4.34775E08);
        if (currentValue != null) {
            int format = 0;
            try {
                format = FrequencyParser.getFormat(input);
                if (format == FrequencyParser.HZ) {
                    format = FrequencyParser.MHZ;
                }
            } catch (Exception ex) {
                format = FrequencyParser.getFormat(currentValue);
            }
            currentValue = FrequencyParser.hzToFormat(format, value);
        } else {
            currentValue = Integer.toString(value);
        }
        // Refreshes the field unless the raw input exactly equals the previously stored text.
        if (oldValue == null ? input != null : !oldValue.equals(input)) {
            if (jTextField != null) {
                jTextField.setText(input);
            }
        }
    }

    public void setValue(byte[] bytes) throws IllegalArgumentException {
    }

    public Object getValue() {
        return null;
    }

    public String[] getSuggest() {
        return UHFRxFrequencyStationParameter.suggest;
    }

    public boolean isSuggestEditable() {
        return true;
    }

    public void attach(JTextField jTextField) {
        this.jTextField = jTextField;
    }

    public void attach(Set<StationParameter> attach) {
    }

    public String commentItPlease(Object obj) {
        if (obj instanceof Exception) {
            Exception ex = (Exception) obj;
            String msg = ex.getMessage();
            if (msg != null) {
                if (msg.contentEquals("Step error.")) {
                    return "Не кратно шагу 12,5 КГц";
                } else if (msg.contentEquals("Range error.")) {
                    return "Выход за допустимые пределы частоты";
                }
            }
        } else if (obj instanceof UHFTxFrequencyStationParameter) {
            return "Ввод частоты канала";
        }
        return "Упс :)";
    }
}
