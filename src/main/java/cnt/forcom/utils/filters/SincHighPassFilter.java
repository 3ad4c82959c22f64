package cnt.forcom.utils.filters;

/**
 * High-pass above 2000 Hz at 8 kHz, by spectral inversion of the low-pass prototype.
 */
public class SincHighPassFilter extends FilterType {

    public SincHighPassFilter() {
        super(2000);
    }

    @Override
    protected double[] shape(double[] lowPass) {
        double[] highPass = new double[lowPass.length];
        for (int n = 0; n < lowPass.length; n++) {
            highPass[n] = -lowPass[n];
        }
        highPass[lowPass.length / 2] += 1;
        return highPass;
    }
}
