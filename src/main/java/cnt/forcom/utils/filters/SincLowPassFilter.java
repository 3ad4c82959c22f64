/*
 * Uses the windowed-sinc prototype unchanged, so the normalised low-pass itself becomes the
 * coefficients.
 */
package cnt.forcom.utils.filters;

/**
 * Low-pass below 1000 Hz at 8 kHz.
 */
public class SincLowPassFilter extends FilterType {

    public SincLowPassFilter() {
        super(1000);
    }

    @Override
    protected double[] shape(double[] lowPass) {
        return lowPass;
    }
}
