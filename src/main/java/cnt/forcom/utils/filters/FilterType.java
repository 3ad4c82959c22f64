package cnt.forcom.utils.filters;

/**
 * Designs a windowed-sinc FIR filter: a Hamming-windowed sinc low-pass, normalised to unity gain
 * at 0 Hz, which each type shapes into its own response.
 */
public abstract class FilterType {

    protected double sampleRate = 8000;
    protected double cutoff;
    /**
     * Odd, so the filter has a middle tap, and small enough for a 64-sample state.
     */
    protected int taps = 33;
    private double[] coefficients;

    protected FilterType(double cutoff) {
        this.cutoff = cutoff;
    }

    public void setup() {
        double[] lowPass = new double[taps];
        double fc = cutoff / sampleRate;
        int middle = taps / 2;
        double sum = 0;
        for (int n = 0; n < taps; n++) {
            int k = n - middle;
            double sinc = (k == 0) ? 2 * fc : Math.sin(2 * Math.PI * fc * k) / (Math.PI * k);
            lowPass[n] = sinc * (0.54 - 0.46 * Math.cos(2 * Math.PI * n / (taps - 1)));
            sum += lowPass[n];
        }
        for (int n = 0; n < taps; n++) {
            lowPass[n] /= sum;
        }
        coefficients = shape(lowPass);
    }

    /**
     * Turns the low-pass prototype into this type's coefficients.
     */
    protected abstract double[] shape(double[] lowPass);

    public Filter genFilter() {
        return new Filter(coefficients);
    }
}
