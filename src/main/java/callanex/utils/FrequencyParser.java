/*
 * Converts frequency text into hertz and hertz back into text. Both parsers first turn commas into
 * decimal points, then strip any listed MHz or kHz suffix to set a multiplier, rejecting text with
 * two suffixes. The range overload of toHz scales a unitless value up by tens to reach the lower
 * limit, and the step overload rounds that result and checks it against a step.
 */
package callanex.utils;

import java.text.DecimalFormat;

public class FrequencyParser {
    
    public static final int HZ = 1;
    public static final int KHZ = 1000;
    public static final int MHZ = 1000000;
    
    public static final String[] SUFFIX_MHz = new String[]{"МГц", "MHz", "мгц", "mhz"}; 
    public static final String[] SUFFIX_KHz = new String[]{"КГц", "KHz", "кгц", "khz"};
    
    /**
     * Returns only the multiplier implied by the suffix, so "145,5 MHz" gives MHZ and plain
     * "145500000" gives HZ; the number itself is never parsed.
     */
    public static int getFormat(String v) {
        int mult = HZ;
        v = v.replace(",", ".");
        for (String s : SUFFIX_MHz) {
            if (v.contains(s)) {
                if (mult != HZ) {
                    throw new IllegalArgumentException("Suffix parsing error.");
                }
                mult = MHZ;
                v = v.replace(s, "");
            }
        }
        for (String s : SUFFIX_KHz) {
            if (v.contains(s)) {
                if (mult != HZ) {
                    throw new IllegalArgumentException("Suffix parsing error.");
                }
                mult = KHZ;
                v = v.replace(s, "");
            }
        }
        return mult;
    }
    
    /**
     * Pads with zeros to a fixed width, using the default locale's decimal separator, so 12345 as
     * HZ gives "000012345" and 145500000 as MHZ gives 145.500000 followed by the MHz suffix; any
     * other format yields an empty string.
     */
    public static String hzToFormat(int format, int hz) {

        StringBuilder b = new StringBuilder();
        double hzD = hz;
        hzD /= format;
        if (format == HZ) {
            DecimalFormat df = new DecimalFormat("000000000");
            b.append(df.format(hzD));
        } else if (format == KHZ) {
            DecimalFormat df = new DecimalFormat("000000.000");
            b.append(df.format(hzD));
            b.append(" ").append(SUFFIX_KHz[0]);
        } else if (format == MHZ) {
            DecimalFormat df = new DecimalFormat("000.000000");
            b.append(df.format(hzD));
            b.append(" ").append(SUFFIX_MHz[0]);
        }
        return b.toString();
    }

    /**
     * Any failure, including a suffix clash, a bad number or null text, surfaces as the single
     * IllegalArgumentException below; "145,5 MHz" becomes "145.5 ", which parses to 145.5 and
     * yields 145500000.
     */
    public static double toHz(String v) {
        try {
            int mult = HZ;
            v = v.replace(",", ".");
            for (String s : SUFFIX_MHz) {
                if (v.contains(s)) {
                    if (mult != HZ) {
                        throw new IllegalArgumentException("Suffix parsing error.");
                    }
                    mult = MHZ;
                    v = v.replace(s, "");
                }
            }
            for (String s : SUFFIX_KHz) {
                if (v.contains(s)) {
                    if (mult != HZ) {
                        throw new IllegalArgumentException("Suffix parsing error.");
                    }
                    mult = KHZ;
                    v = v.replace(s, "");
                }
            }
            double value = Double.parseDouble(v);
            value *= mult;
            return value;
        } catch (Exception e) {
            throw new IllegalArgumentException("Parsing error, incorrect frequency.");
        }
    }

    public static double toHz(String v, double low, double high) {
        double result = toHz(v);
        double temp = result;
        // Zero or a negative value can never be scaled up to reach low.
        if (result <= 0) {
            throw new IllegalArgumentException("0");
        }
        // With low 144000000 and high 146000000, input "145.5" grows through 1455, 14550 and so on
        // up to 145500000, while "14" jumps past high at 1400000000 without reaching low and is
        // rejected.
        while (temp < low) {
            temp *= 10.0;
            if(temp>high) {
                throw new IllegalArgumentException("Range error.");
            }
        }
        if (temp > high) {
            throw new IllegalArgumentException("Range error.");
        }
        return temp;
    }

    public static double toHz(String v, double low, double high, double step) {
        // Rounded to whole hertz, as decimal text such as "145,0125" scales to a near value.
        double hz = Math.rint(toHz(v, low, high));
        // With step 12500, 145012500 passes and 145010000 leaves 10000 and fails; a zero step
        // gives NaN here and always fails.
        if ((hz % step) != 0) {
            throw new IllegalArgumentException("Step error.");
        }
        return hz;
    }
}
