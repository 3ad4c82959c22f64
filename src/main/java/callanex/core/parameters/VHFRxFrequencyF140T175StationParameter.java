/*
 * Holds a receive frequency in the 140–175 MHz range with a 12,500 Hz step, stored as text that
 * keeps the unit style of the value already stored. setValue parses and re-renders the input and
 * writes the new text into an attached text field. Unless noAttach is set, it also passes that
 * text to attached VHFTxFrequencyF140T175StationParameter instances. getValue parses the stored
 * text again through the same bounds and returns the result in Hz as an Integer.
 */
package callanex.core.parameters;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;
import callanex.utils.FrequencyParser;

public class VHFRxFrequencyF140T175StationParameter implements StationParameter {

    private static int _id = 1;
    private Set<StationParameter> attachedParameters = null;
    private JTextField jTextField = null;

    /**
     * Format used when the stored text's format can't be read, or when no text is stored.
     */
    public final static int DEFAULT_FORMAT = FrequencyParser.HZ;
    public final static String[] suggest;

    static {
        Collection<String> list = new LinkedList<String>();
        int start = 140000000;
        int band = 35000000;
        int step = 12500;

        // Builds 35,000,000 / 12,500 = 2800 plain-digit entries, from 140,000,000 up to
        // 174,987,500; the end value of 175,000,000 passed to toHz is not among them.
        for (int i = 0, steps = band / step; i < steps; i++) {
            list.add(Integer.toString(start + step * i));
        }

        suggest = list.toArray(new String[0]);
    }
    private String currentValue = "140000000";
    private final String id = "" + VHFRxFrequencyF140T175StationParameter._id++;

    public String getName() {
        return "Частота ПРМ";
    }

    public String getID() {
        return id;
    }

    @Override
    public String toString() {
        return currentValue;
    }

    /**
     * Holds the band limits in one place, used both for new input and by getValue.
     */
    private int toHz(String input) {
        double start = 140000000;
        double end = 175000000;
        double step = 12500;
        return (int) FrequencyParser.toHz(input, start, end, step);
    }

    public void setValue(String input) throws IllegalArgumentException {
        setValue(input, false);
    }

    /**
     * Null input returns early without error. The unit style is taken from the stored text, with
     * DEFAULT_FORMAT kept if getFormat throws. The change test compares old and new stored texts,
     * so re-entering the same frequency in any form leaves the field and linked parameters
     * untouched.
     */
    public void setValue(String input, boolean noAttach) throws IllegalArgumentException {
        if (input == null) {
            return;
        }
        String oldValue = currentValue;
        int value = toHz(input);
        if (currentValue != null) {
            int format = DEFAULT_FORMAT;
            try {
                format = FrequencyParser.getFormat(currentValue);
            } catch (Exception ex) {
                // unknown format of the current value: keep the default one
            }
            currentValue = FrequencyParser.hzToFormat(format, value);
        } else {
            currentValue = FrequencyParser.hzToFormat(DEFAULT_FORMAT, value);
        }

        if (oldValue == null ? currentValue != null : !oldValue.equals(currentValue)) {
            if (this.jTextField != null) {
                // Writes the re-rendered text rather than the raw input, so the field shows the
                // stored form.
                this.jTextField.setText(currentValue);
            }
            // Propagation happens only after currentValue is updated, so linked transmit
            // parameters receive the re-rendered text.
            if (attachedParameters != null && noAttach == false) {
                for (StationParameter parameter : attachedParameters) {
                    if (parameter instanceof VHFTxFrequencyF140T175StationParameter) {
                        parameter.setValue(currentValue);
                    }
                }
            }
        }
    }

    public void setValue(byte[] bytes) throws IllegalArgumentException {
    }

    public Object getValue() {
        return toHz(currentValue);
    }

    public String[] getSuggest() {
        return suggest;
    }

    public boolean isSuggestEditable() {
        return true;
    }

    public void attach(Set<StationParameter> attach) {
        this.attachedParameters = attach;
    }

    public void attach(JTextField jTextField) {
        this.jTextField = jTextField;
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
        } else if (obj instanceof VHFRxFrequencyF140T175StationParameter) {
            return "Ввод частоты канала";
        }
        return "Упс :)";
    }
}
