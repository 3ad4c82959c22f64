/*
 * Writes mobile radio settings using the frequency parameter keys for the 140 to 174 band.
 */
package callanex.core.proto.f25x;

public class VHFMobileRadioF140T174ParametersWriter extends VHFMobileRadioParametersWriter
{
	@Override
	protected String getVHFRxFrequencyKey(int chNo)
	{
		return "VHFRxFrequencyF140T174StationParameter:" + chNo;
	}

	@Override
	protected String getVHFTxFrequencyKey(int chNo)
	{
		return "VHFTxFrequencyF140T174StationParameter:" + chNo;
	}
}
