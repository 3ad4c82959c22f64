/*
 * Estimates whether a buffer of 16-bit little-endian audio holds speech and keeps a squelch flag
 * that changes only after several calls agree. Each process call measures energy after a high-pass
 * and a low-pass filter, then splits the buffer into 160-byte frames, classes each as voiced or
 * unvoiced by its zero crossings, and turns the energy split into a quality score. The getters
 * return values from the most recent call.
 */
package cnt.forcom.mmedia.processing;

import cnt.forcom.utils.filters.Filter;
import cnt.forcom.utils.filters.FilterType;
import cnt.forcom.utils.filters.SincHighPassFilter;
import cnt.forcom.utils.filters.SincLowPassFilter;

import java.util.Arrays;

import org.tritonus.share.sampled.TConversionTool;

public class VoiceProcessor {

    /**
     * true means squelch is on; it starts off and only process changes it.
     */
    private boolean sql = false;
    private int lastVoicedSignalEnergy = 0;
    /**
     * Hysteresis counter: it rises toward 3 on high-quality calls and falls toward -3 on low ones,
     * and sql changes only once it passes 2 or -2.
     */
    private int lastVoicedCounter = 0;
    private int lastUnVoicedSignalEnergy = 0;
    private int lastLowFreqEnergy = 0;
    private int lastHighFreqEnergy = 0;

    public int getLastUnVoicedSignalEnergy() {
        return lastUnVoicedSignalEnergy;
    }

    public int getLastVoicedSignalEnergy() {
        return lastVoicedSignalEnergy;
    }

    public boolean isSql() {
        return sql;
    }

    public int getLastHFEnergy() {
        return lastHighFreqEnergy;
    }

    public int getLastLFEnergy() {
        return lastLowFreqEnergy;
    }

    private FilterType ftHp = new SincHighPassFilter();
    private FilterType ftLp = new SincLowPassFilter();
    private Filter fHp = null;
    private Filter fLp = null;

    public void process(byte[] data, int len) {
        // The filters are designed and built once, on the first call, and reused after that.
        if (fHp == null) {
            ftHp.setup();
            fHp = ftHp.genFilter();
        }
        if (fLp == null) {
            ftLp.setup();
            fLp = ftLp.genFilter();
        }

        double inBuf[] = new double[64];
        double outBuf[] = new double[64];
        // States are new in every call, so filtering restarts from rest for each buffer.
        double state[] = fHp.createState();
        double lpState[] = fLp.createState();

        int lowFreqEnergy = 0;
        int highFreqEnergy = 0;
        int pos = 0;
        while (pos < len) {
            int n = 0;
            // Fills up to 64 samples, two bytes each; n ends below 64 only for the last block.
            for (; n < inBuf.length && pos < len; pos += 2, n++) {
                outBuf[n] = 0;
                inBuf[n] = TConversionTool.bytesToInt16(data, pos, false);
            }

            // Only the n samples of this block: a short last block has the previous block's
            // samples behind them.
            fHp.run(inBuf, outBuf, 0, 63, n, state);
            // Adding a double to an int with += truncates the running sum to int at each step.
            for (int m = 0; m < n; m++)
                highFreqEnergy += Math.abs(outBuf[m]);

            // Cleared so the low-pass pass starts from zeros as the high-pass one did.
            Arrays.fill(outBuf, 0);
            fLp.run(inBuf, outBuf, 0, 63, n, lpState);
            for (int m = 0; m < n; m++)
                lowFreqEnergy += Math.abs(outBuf[m]);
        }

        lastLowFreqEnergy = lowFreqEnergy;
        lastHighFreqEnergy = highFreqEnergy;
        System.out.println("highFreqEnergy: " + highFreqEnergy + ", lowFreqEnergy: " + lowFreqEnergy);

        // Accumulators start at 1, and the +1 after each average below keeps the lFullEnergy
        // divisors nonzero. ratioDiff is at least 1, as silence gives equal ratios.
        int lFullEnergy = 1;
        int lVoicedEnergy = 1;
        int lUnVoicedEnergy = 1;
        int lVoicedCnt = 1;
        int lUnVoicedCnt = 1;
        int lMaxValue = 1;
        // Each pass reads a full 160 bytes, 80 samples, from i, so data must hold len rounded up
        // to a multiple of 160.
        for (int i = 0; i < len; i += 160)
        {
            int lFrameZeroCrossing = 0;
            int lFrameEnergy = 0;
            int lastSample = 0;
            for (int k = 0; k < 160; k += 2) {
                int sample = TConversionTool.bytesToInt16(data, i + k, false);
                // Any change of sign counts as a crossing, including moves to or from zero;
                // lastSample starts at 0, so a frame's first nonzero sample counts as one.
                if (Integer.signum(sample) != Integer.signum(lastSample)) {
                    lFrameZeroCrossing += 1;
                }
                lastSample = sample;
                lFrameEnergy += Math.abs(sample);
                // Adds the largest possible magnitude for every sample, giving a ceiling for
                // lFullEnergy.
                lMaxValue += Short.MAX_VALUE;
            }

            // Three to nine crossings in 80 samples mark a frame as voiced; flatter or busier
            // frames count as unvoiced.
            if (lFrameZeroCrossing < 10 && lFrameZeroCrossing > 2) {
                //Voiced segment
                lVoicedEnergy += lFrameEnergy;
                lVoicedCnt++;
            } else {
                //UnVoiced segment
                lUnVoicedEnergy += lFrameEnergy;
                lUnVoicedCnt++;
            }

            lFullEnergy += lFrameEnergy;
        }
        // Both sums are divided by the frame count plus 2, since both counters start at 1.
        // Example: four unvoiced frames of energy 1000 give lFullEnergy 4001, a voiced average of
        // 1 and an unvoiced average of 4001 / 6 + 1 = 667, so the ratios are 4001 and 5 and
        // ratioDiff is 3996.
        lVoicedEnergy = lVoicedEnergy / (lVoicedCnt + lUnVoicedCnt); lVoicedEnergy += 1;
        lUnVoicedEnergy = lUnVoicedEnergy / (lVoicedCnt + lUnVoicedCnt); lUnVoicedEnergy += 1;
        int unVoicedRatio = (lFullEnergy / lUnVoicedEnergy);
        int voicedRatio = (lFullEnergy / lVoicedEnergy);
        int ratioDiff = Math.max(1, Math.abs(voicedRatio - unVoicedRatio));

        // Continuing the example, lMaxValue is 1 + 320 * 32767 = 10485441, so quality is 2623.
        int quality = lMaxValue / ratioDiff;

        this.lastVoicedSignalEnergy = lVoicedEnergy;
        this.lastUnVoicedSignalEnergy = lUnVoicedEnergy;

        System.out.println("q - " + quality);

        //define squelch
        if (quality > 1000) {
            // Three high-quality calls in a row raise the counter from 0 to 3, and the fourth
            // clears sql; a negative counter is reset to 0 first, so a high call after quiet
            // starts a fresh count.
            if (this.lastVoicedCounter > 2) {
                if (this.sql) {
                    this.sql = false;
                }
            } else {
                if (this.lastVoicedCounter < 0) this.lastVoicedCounter = 0;
                this.lastVoicedCounter++;
            }
        } else {
            // Low-quality calls count down without a reset, so from 3 it takes six calls to reach
            // -3, and the seventh sets sql.
            if (this.lastVoicedCounter < -2) {
                if (!this.sql) {
                    this.sql = true;
                }
            } else this.lastVoicedCounter--;
        }
    }
}
