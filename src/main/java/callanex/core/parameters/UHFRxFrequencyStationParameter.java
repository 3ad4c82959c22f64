/*
 * Holds a UHF channel's receive frequency as display text, using the 433.075–434.775 MHz bounds
 * and the 12,500 Hz step passed to FrequencyParser.toHz. setValue converts the input to Hz and
 * re-renders it in the input's unit style. It then mirrors the raw input into an attached text
 * field and, unless told not to, pushes the stored text to any attached
 * UHFTxFrequencyStationParameter. commentItPlease turns exceptions into short hints for the user.
 */
package callanex.core.parameters;

import java.util.Set;

import javax.swing.JTextField;

import callanex.core.StationParameter;
import callanex.utils.FrequencyParser;

public class UHFRxFrequencyStationParameter implements StationParameter {

    /**
     * Class-wide counter that the id field reads and increments once per construction, so
     * instances get "1", "2", … in creation order.
     */
    private static int _id = 1;
    private Set<StationParameter> attachedParameters = null;
    private JTextField jTextField = null;

    @Override
    public String toString() {
        return currentValue;
    }
    /**
     * Suggested channels, also returned by UHFTxFrequencyStationParameter.getSuggest, so both
     * sides offer the same list; the first and last entries match the bounds passed to toHz in
     * setValue.
     */
    public static final String[] suggest = {
        "433,075000 МГц",
        "433,100000 МГц",
        "433,125000 МГц",
        "433,150000 МГц",
        "433,175000 МГц",
        "433,200000 МГц",
        "433,225000 МГц",
        "433,250000 МГц",
        "433,275000 МГц",
        "433,300000 МГц",
        "433,325000 МГц",
        "433,350000 МГц",
        "433,375000 МГц",
        "433,400000 МГц",
        "433,425000 МГц",
        "433,450000 МГц",
        "433,475000 МГц",
        "433,500000 МГц",
        "433,525000 МГц",
        "433,550000 МГц",
        "433,575000 МГц",
        "433,600000 МГц",
        "433,625000 МГц",
        "433,650000 МГц",
        "433,675000 МГц",
        "433,700000 МГц",
        "433,725000 МГц",
        "433,750000 МГц",
        "433,775000 МГц",
        "433,800000 МГц",
        "433,825000 МГц",
        "433,850000 МГц",
        "433,875000 МГц",
        "433,900000 МГц",
        "433,925000 МГц",
        "433,950000 МГц",
        "433,975000 МГц",
        "434,000000 МГц",
        "434,075000 МГц",
        "434,100000 МГц",
        "434,125000 МГц",
        "434,150000 МГц",
        "434,175000 МГц",
        "434,200000 МГц",
        "434,225000 МГц",
        "434,250000 МГц",
        "434,275000 МГц",
        "434,300000 МГц",
        "434,325000 МГц",
        "434,350000 МГц",
        "434,375000 МГц",
        "434,400000 МГц",
        "434,425000 МГц",
        "434,450000 МГц",
        "434,475000 МГц",
        "434,500000 МГц",
        "434,525000 МГц",
        "434,550000 МГц",
        "434,575000 МГц",
        "434,600000 МГц",
        "434,625000 МГц",
        "434,650000 МГц",
        "434,675000 МГц",
        "434,700000 МГц",
        "434,725000 МГц",
        "434,750000 МГц",
        "434,775000 МГц"
    };
    private String currentValue = "433,075000 МГц";
    private final String id = "" + UHFRxFrequencyStationParameter._id++;

    public String getName() {
        return "Частота ПРМ";
    }

    public String getID() {
        return id;
    }

    public void setValue(String input) throws IllegalArgumentException {
        setValue(input, false);
    }

    /**
     * Parses first, so an exception from toHz leaves currentValue unchanged and nothing is
     * propagated. The unit style comes from the input, with the HZ format promoted to MHZ; if
     * getFormat throws on the input, the format of the previously stored text is reused.
     */
    public void setValue(String input, boolean noAttach) throws IllegalArgumentException {
        String oldValue = currentValue;
        // Bounds of 433,075,000 Hz and 434,775,000 Hz with a 12,500 Hz step; the double result is
        // cast to int, which these bounds fit.
        int value = (int) FrequencyParser.toHz(input, 4.33075E08, 4.34775E08, 12500.0);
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
        // Compares the previous stored text with the raw input rather than with the new stored
        // text, so only input that exactly equals the stored string skips the refresh and
        // propagation.
        if (oldValue == null ? input != null : !oldValue.equals(input)) {
            if (this.jTextField != null) {
                this.jTextField.setText(input);
            }
            // noAttach lets a caller set this value without echoing it; only
            // UHFTxFrequencyStationParameter members of the set receive the new stored text.
            if (attachedParameters != null && noAttach == false) {
                for (StationParameter parameter : attachedParameters) {
                    if (parameter instanceof UHFTxFrequencyStationParameter) {
                        parameter.setValue(currentValue);
                    }
                }
            }
        }
    }

    public void setValue(byte[] bytes) throws IllegalArgumentException {
    }

    public Object getValue() {
        return null;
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

    /**
     * Exceptions whose message exactly equals "Step error." or "Range error." get the step or
     * range hint, and an instance of this class gets the channel-input prompt. Anything else,
     * including an exception with a null or other message, gets the generic reply.
     */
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
        } else if (obj instanceof UHFRxFrequencyStationParameter) {
            return "Ввод частоты канала";
        }
        return "Упс :)";
    }
}
