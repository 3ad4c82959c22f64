/*
 * Holds a receive frequency limited to two windows, 146–148 MHz and 171–173 MHz, with a 12,500 Hz
 * step. toHz tries the lower window and falls back to the upper one on a range error; both
 * setValue and getValue go through it. setValue takes its unit style from the input and mirrors
 * the raw input into the text field. Unless noAttach is set, it also pushes the stored text to
 * attached VHFTxFrequencyStationParameter instances.
 */
package callanex.core.parameters;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;
import callanex.utils.FrequencyParser;

public class VHFRxFrequencyStationParameter implements StationParameter {

    private static int _id = 1;
    private Set<StationParameter> attachedParameters = null;
    private JTextField jTextField = null;

    public final static String[] suggest;

    static {
        // Builds two runs of 2,000,000 / 12,500 = 160 entries each, 320 in total: 146,000,000 to
        // 147,987,500, then 171,000,000 to 172,987,500, as plain Hz digits.
        Collection<String> list = new LinkedList<String>();
        int start = 146000000;
        int band = 2000000;
        int step = 12500;

        for (int i = 0, steps = band / step; i < steps; i++) {
            list.add(Integer.toString(start + step * i));
        }

        start = 171000000;
        band = 2000000;
        step = 12500;

        for (int i = 0, steps = band / step; i < steps; i++) {
            list.add(Integer.toString(start + step * i));
        }

        suggest = list.toArray(new String[0]);
    }
    /**
     * Starts at the first suggestion, the lower edge of the first window.
     */
    private String currentValue = "146000000";
    private final String id = "" + VHFRxFrequencyStationParameter._id++;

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
     * Only a message containing "Range error." triggers the second attempt; any other exception is
     * rethrown, and an exception from the second attempt reaches the caller. Example: 171,012,500
     * Hz falls outside 146,000,000–148,000,000, so it is checked again against
     * 171,000,000–173,000,000, where it lies one 12,500 Hz step above the start.
     */
    private int toHz(String input) {
        double start = 146000000;
        double end = 148000000;
        double step = 12500;
        int value;
        try {
            value = (int) FrequencyParser.toHz(input, start, end, step);
        } catch (IllegalArgumentException e) {
            // outside the first band: try the second one
            if (e.getMessage().contains("Range error.")) {
                start = 171000000;
                end = 173000000;
                step = 12500;
                value = (int) FrequencyParser.toHz(input, start, end, step);
            } else {
                throw e;
            }
        }
        return value;
    }

    public void setValue(String input) throws IllegalArgumentException {
        setValue(input, false);
    }

    /**
     * The unit style comes from the input, with the HZ format promoted to MHZ and the stored
     * text's format used if the input's format can't be read. The change test compares the old
     * stored text with the raw input rather than with the new stored text.
     */
    public void setValue(String input, boolean noAttach) throws IllegalArgumentException {
        String oldValue = currentValue;
        int value = toHz(input);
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
        if (oldValue == null ? input != null : !oldValue.equals(input)) {
            if (this.jTextField != null) {
                this.jTextField.setText(input);
            }
            // noAttach suppresses the push; only VHFTxFrequencyStationParameter members of the set
            // receive the new stored text.
            if (attachedParameters != null && noAttach == false) {
                for (StationParameter parameter : attachedParameters) {
                    if (parameter instanceof VHFTxFrequencyStationParameter) {
                        parameter.setValue(currentValue);
                    }
                }
            }
        }
    }

    public void setValue(byte[] bytes) throws IllegalArgumentException {
    }

    /**
     * Parses the stored text again through both windows and returns its Hz value as an Integer;
     * any exception from toHz reaches the caller.
     */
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
        } else if (obj instanceof VHFRxFrequencyStationParameter) {
            return "Ввод частоты канала";
        }
        return "Упс :)";
    }
}
