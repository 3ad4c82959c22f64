/*
 * Holds a transmit frequency that may lie in either of two bands, 146–148 MHz or 171–173 MHz, on a
 * 12.5 kHz grid, stored as display text in v. toHz tries the lower band first and falls back to
 * the upper band only when the lower band reports a range error. setValue parses the input,
 * chooses a display format from the new input, writes v and copies the text into the attached
 * JTextField. getValue parses v again to return whole hertz, and commentItPlease turns the
 * parser's errors into hint text.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;
import callanex.utils.FrequencyParser;

/**
 *
 * 146-148MHz, 171-173MHz
 */
public class VHFTxFrequencyStationParameter implements StationParameter {
    
    /**
     * Counter shared by every instance: each constructor takes the next number as its ID.
     */
    private static int _id = 1;
    
    private final String id;
    private JTextField jTextField = null;
    
    /**
     * Starts at the lower edge of the first band, so getValue works before any setValue call.
     */
    private String v = "146000000";

    public VHFTxFrequencyStationParameter() {
        this.id = Integer.toString(_id++);
    };

    @Override public String getID() {
        return id;
    }

    @Override public String getName() {
        return "Частота ПРД";
    }
    
    @Override public String toString() {
        return v;
    }
    
    private int toHz(String v) {
        int value;
        try {
            value = (int)FrequencyParser.toHz(v, 146e6, 148e6, 12500);
        } catch(IllegalArgumentException e) {
            // Only a range error moves on to the second band, so "172000000" fails the 146–148
            // check, then passes 171–173 (172000000 / 12500 = 13760 steps). A step error or any
            // other error is rethrown. A value outside both bands ends with the second band's
            // range error.
            if(e.getMessage().contains("Range error.")) {
                value = (int)FrequencyParser.toHz(v, 171e6, 173e6, 12500);
            } else
                throw e;
        }
        return value;
    }
    
    @Override public void setValue(String v) throws IllegalArgumentException {
        setValue(v, false);
    }

    @Override public void setValue(String v, boolean noAttach) throws IllegalArgumentException {
        String oldValue = this.v;
        
        // Parsing comes first, so rejected input throws before this.v changes.
        int value = toHz(v);
        
        if(this.v != null) {
            int format;
            // это не само лучшее решение, но надо учитывать и формат вновь заменяемой частоты тоже
            try {
                // Unlike the wider-range variants, the format comes from the new input, and HZ is
                // shown as KHZ. If the input's format cannot be read, the current value's
                // format is used.
                format = FrequencyParser.getFormat(v);
                if(format == FrequencyParser.HZ) // конкретно для ПРД токо кгц
                    format = FrequencyParser.KHZ;
            } catch(Exception ex) {
                // If the stored value's format also cannot be read, this call throws, and v is
                // left unchanged.
                format = FrequencyParser.getFormat(this.v);
            }
            this.v = FrequencyParser.hzToFormat(format, value);
        } else {
            // With no stored value, the text becomes plain decimal hertz.
            this.v = Integer.toString(value);
        }

        // The field is updated only when the caller's text differs from the previous stored text,
        // and it receives that text as typed.
        if(oldValue == null ? v != null : !oldValue.equals(v)) {
            if(jTextField != null) {
                jTextField.setText(v);
            }
        }
    }
    
    @Override public void setValue(byte[] v) throws IllegalArgumentException {
    
    }

    @Override public Object getValue() {
        return toHz(v);
    }
    
    @Override public String[] getSuggest() {
        // Shares the suggestion list defined on the receive-frequency parameter for the same
        // bands.
        return VHFRxFrequencyStationParameter.suggest;
    }
    
    @Override public boolean isSuggestEditable() {
        return true;
    }
    
    @Override public void attach(JTextField jTextField) {
        this.jTextField = jTextField;
    }

    @Override public void attach(Set<StationParameter> attach) {
    
    }

    /**
     * Null messages, other messages and other object types all get the generic reply.
     */
    @Override public String commentItPlease(Object o) {
        if(o instanceof Exception) {
            Exception ex = (Exception)o;
            String msg = ex.getMessage();

            if(msg != null) {
                if(msg.contentEquals("Step error.")) {
                    return "Не кратно шагу 12,5 КГц";
                } else if(msg.contentEquals("Range error.")) {
                    return "Выход за допустимые пределы частоты";
                }
            }
        } else if(o instanceof VHFTxFrequencyStationParameter) {
            return "Ввод частоты канала";
        }
        return "Упс :)";
    }

}
