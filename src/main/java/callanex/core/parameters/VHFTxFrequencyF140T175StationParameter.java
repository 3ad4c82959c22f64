/*
 * Holds a transmit frequency limited to 140–175 MHz on a 12.5 kHz grid, stored as display text in
 * v. setValue parses the input with FrequencyParser.toHz, which checks range and step, then
 * rewrites v in the current value's display format and copies the text into the attached
 * JTextField. getValue parses v again to return whole hertz. commentItPlease turns the parser's
 * error messages, or this parameter itself, into hint text.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;
import callanex.utils.FrequencyParser;

/**
 *
 * 140-175MHz
 */
public class VHFTxFrequencyF140T175StationParameter implements StationParameter {
    
    /**
     * Counter shared by every instance: each constructor takes the next number, so IDs run "1",
     * "2", and so on.
     */
    private static int _id = 1;
    
    private final String id;
    private JTextField jTextField = null;
    
    /**
     * Starts at the lower band edge in hertz, so getValue works before any setValue call.
     */
    private String v = "140000000";
    
    public VHFTxFrequencyF140T175StationParameter() {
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
        // The upper bound is 175 MHz, one megahertz wider than the 174 MHz variant. The int cast
        // loses nothing at these values.
        return (int)FrequencyParser.toHz(v, 140e6, 175e6, 12500);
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
            try {
                // Keeps the display format of the current value. If that format cannot be read,
                // HZ is used.
                format = FrequencyParser.getFormat(this.v);
            } catch(Exception ex) {
                format = FrequencyParser.HZ;
            }
            this.v = FrequencyParser.hzToFormat(format, value);
        } else {
            this.v = FrequencyParser.hzToFormat(FrequencyParser.HZ, value);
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
        // Shares the suggestion list defined on the 140–174 MHz receive parameter.
        return VHFRxFrequencyF140T174StationParameter.suggest;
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
        } else if(o instanceof VHFTxFrequencyF140T175StationParameter) {
            return "Ввод частоты канала";
        }
        return "Упс :)";
    }

}
