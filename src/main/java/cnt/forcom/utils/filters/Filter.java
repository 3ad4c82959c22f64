package cnt.forcom.utils.filters;

/**
 * FIR filter over a circular history of past input samples.
 */
public class Filter {

    private final double[] coefficients;

    public Filter(double[] coefficients) {
        this.coefficients = coefficients;
    }

    /**
     * The history: a power of two that holds every tap, 64 for the default filters.
     */
    public double[] createState() {
        return new double[Integer.highestOneBit(coefficients.length * 2 - 1)];
    }

    /**
     * Filters count samples of in and adds them to out. Sample i goes to history slot
     * (bp + i) &amp; mask; mask + 1 is the history's length.
     */
    public void run(double[] in, double[] out, int bp, int mask, int count, double[] state) {
        for (int i = 0; i < count; i++) {
            int pos = (bp + i) & mask;
            state[pos] = in[i];
            double sum = 0;
            for (int k = 0; k < coefficients.length; k++) {
                sum += coefficients[k] * state[(pos - k) & mask];
            }
            out[i] += sum;
        }
    }
}
