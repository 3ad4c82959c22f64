/*
 * Reads mobile radio settings into the frequency parameters keyed for the 140 to 174 band.
 */
package callanex.core.proto.f25x;

public class VHFMobileRadioF140T174ParametersReader extends VHFMobileRadioParametersReader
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
