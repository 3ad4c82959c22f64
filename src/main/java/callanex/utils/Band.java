/*
 * Describes a band by frequency and channel limits and converts between channel numbers and
 * frequencies.
 */
package callanex.utils;

public interface Band {
    public int getLowFrequancyLimit();
    public int getHighFrequancyLimit();
    public int getLowChannelLimit();
    public int getHighChannelLimit();
    public boolean inBand();
    public int channelToFrequancy(int channel);
    public int frequancyToChannel(int frequency);
}
