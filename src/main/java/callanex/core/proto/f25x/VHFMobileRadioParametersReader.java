/*
 * Reads channel and general settings from a mobile VHF radio through the F2xProto singleton and
 * copies them into StationParameter objects. Parameters are looked up by a key made of the class
 * simple name, a colon, and the ID. The read sequence is fixed: enter programming mode, pause the
 * keep-alive, fetch channels then general settings, reset, wait, resume the keep-alive, and
 * finally fill in the parameters. Channel values are applied later on the Swing event thread.
 * Subclasses override the two frequency-key methods to target other parameter classes.
 */
package callanex.core.proto.f25x;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import callanex.core.ParametersReader;
import callanex.core.ProgressController;
import callanex.core.StationParameter;

public class VHFMobileRadioParametersReader implements ParametersReader
{
	private VHFMobileRadioSettingsFactory settingsFactory = new VHFMobileRadioSettingsFactory();
	private ProgressController progressController = null;

	protected String getVHFRxFrequencyKey(int chNo)
	{
		return "VHFRxFrequencyStationParameter:" + chNo;
	}

	protected String getVHFTxFrequencyKey(int chNo)
	{
		return "VHFTxFrequencyStationParameter:" + chNo;
	}

	/**
	 * Returns the index of the first zero byte, or the array length if there is none, so a label
	 * that fills the whole array is used in full.
	 */
	private int strlen(byte[] str)
	{
		int ret = 0;
		for (ret = 0; ret < str.length; ret++)
		{
			if (str[ret] == 0) break;
		}

		return ret;
	}

	/**
	 * Mobile key functions 3 to 7 map to KeyFunc01 to KeyFunc05, and every general parameter uses
	 * ID 1. Keys absent from the map are skipped. Any other settings type throws
	 * ClassCastException.
	 */
	protected void parseGenSettings(RadioSettingsFactory.GeneralSettings set, Map<String,StationParameter> map) throws IOException
	{
		VHFMobileRadioSettingsFactory.VHFMobileRadioGeneralSettings s = (VHFMobileRadioSettingsFactory.VHFMobileRadioGeneralSettings) set;
		StationParameter p = map.get("KeyFunc01MobileStationParameter:1");
		if (p != null) p.setValue(Integer.toString(s.gsFPKey3Func));
		p = map.get("KeyFunc02MobileStationParameter:1");
		if (p != null) p.setValue(Integer.toString(s.gsFPKey4Func));
		p = map.get("KeyFunc03MobileStationParameter:1");
		if (p != null) p.setValue(Integer.toString(s.gsFPKey5Func));
		p = map.get("KeyFunc04MobileStationParameter:1");
		if (p != null) p.setValue(Integer.toString(s.gsFPKey6Func));
		p = map.get("KeyFunc05MobileStationParameter:1");
		if (p != null) p.setValue(Integer.toString(s.gsFPKey7Func));
		p = map.get("PTTTimeoutStationParameter:1");
		if (p != null) p.setValue(Integer.toString(s.gsTOT));
		p = map.get("KeyToneDurationStationParameter:1");
		if (p != null) p.setValue(Integer.toString(s.gsCallToneInterval));
		p = map.get("KeyToneStationParameter:1");
		if (p != null) p.setValue(Integer.toString(s.gsCallTone));
		p = map.get("ScanModeStationParameter:1");
		if (p != null) p.setValue(Integer.toString(s.gsScanMode));
		p = map.get("ScanPriorityChannelStationParameter:1");
		if (p != null) p.setValue(Integer.toString(s.gsScanPriorityCh));
	}

	protected void parseChannelSettings(final RadioSettingsFactory.ChSettings[] settings, Map<String,StationParameter> map) throws IOException
	{
		if (settings == null) throw new IOException("Ошибка соединения с радиостанцией!");
		// Integer division: 16 channels give a step of 6, so progress ends at 96. An empty array
		// throws ArithmeticException.
		long progressStep = 100 / settings.length;
		long progress = 0L;
		for (RadioSettingsFactory.ChSettings c : settings)
		{
			final VHFMobileRadioSettingsFactory.VHFMobileRadioChSettings chs = (VHFMobileRadioSettingsFactory.VHFMobileRadioChSettings)c;
			// Copies ChNo into ChID so the parameter keys and record equality follow the radio's
			// channel number.
			chs.ChID = chs.ChNo;
			final StationParameter chName = map.get("ChannelNameStationParameter:" + chs.ChID);
			final StationParameter VHFRxFrequency = map.get(getVHFRxFrequencyKey(chs.ChID));
			final StationParameter VHFTxFrequency = map.get(getVHFTxFrequencyKey(chs.ChID));
			final StationParameter RxTone = map.get("RxToneStationParameter:" + chs.ChID);
			final StationParameter TxTone = map.get("TxToneStationParameter:" + chs.ChID);
			final StationParameter ChannelOn = map.get("ChannelOnStationParameter:" + chs.ChID);
			final StationParameter TxPower = map.get("TxPowerStationParameter:" + chs.ChID);
			final StationParameter BW = map.get("ChannelBWStationParameter:" + chs.ChID);
			final StationParameter SQL = map.get("ChannelSQLLevelStationParameter:" + chs.ChID);
			final StationParameter Scan = map.get("ChannelScanListStationParameter:" + chs.ChID);
			// Progress advances even for channels that the frequency check below skips.
			if (progressController != null) progressController.updateProgress((int)(progress += progressStep));
			// Channels with a non-positive frequency leave their parameters unchanged.
			if ((chs.FreqRX > 0) && (chs.FreqTX > 0))
			{
				// The runnable captures these final locals and runs on the event thread, usually
				// after this method and read have returned.
				Runnable r =  new Runnable() {  
					public void run() {  
						try 
						{  
							if (VHFRxFrequency != null) VHFRxFrequency.setValue(Integer.toString(chs.FreqRX)); 
							if (VHFTxFrequency != null) VHFTxFrequency.setValue(Integer.toString(chs.FreqTX)); 
							if (chName != null)
							{
								// The label is decoded as cp1251 up to its first zero byte; when
								// ShowChLabel is false, the name is cleared.
								if (chs.ShowChLabel) chName.setValue(new String(chs.RXChLabel, 0, strlen(chs.RXChLabel), "cp1251"));
								else chName.setValue("");
							}
							if (RxTone != null) RxTone.setValue(Integer.toString(chs.SubToneRX));
							if (TxTone != null) TxTone.setValue(Integer.toString(chs.SubToneTX));
							if (ChannelOn != null) ChannelOn.setValue(chs.isOn?"Вкл":"Выкл");
							if (TxPower != null)
							{
								// Power codes 0, 1 and 2 are shown as 1, 2 and 3; any other code
								// is shown as 0.
								switch (chs.TXPwr)
								{
								case 0:TxPower.setValue(Integer.toString(1)); break;
								case 1:TxPower.setValue(Integer.toString(2)); break;
								case 2:TxPower.setValue(Integer.toString(3)); break;
								default: TxPower.setValue(Integer.toString(0)); break;
								}
							}
							if (BW != null) BW.setValue(chs.BW?"Узкая":"Широкая");
							if (SQL != null) SQL.setValue(Integer.toString(chs.SqlLev));
							if (Scan != null) 
							{
								// Scan codes 0, 1, 4, 5, 6 and 7 map to 0 through 5. Codes 2 and 3
								// leave the value unchanged.
								switch (chs.ScanProperty)
								{
								case 0:Scan.setValue(Integer.toString(0)); break;
								case 1:Scan.setValue(Integer.toString(1)); break;
								case 4:Scan.setValue(Integer.toString(2)); break;
								case 5:Scan.setValue(Integer.toString(3)); break;
								case 6:Scan.setValue(Integer.toString(4)); break;
								case 7:Scan.setValue(Integer.toString(5)); break;
								} 
							}
						} catch(IllegalArgumentException ex)
						{
						} catch (UnsupportedEncodingException e)
						{
						}  
					}  
				};
				SwingUtilities.invokeLater(r);
			}
		}
	}

	protected void read(String path, Map<String,StationParameter> map) throws IOException
	{
		F2xProto radio = F2xProto.getInstance();
		// Failing to enter programming mode throws before the keep-alive is paused.
		if (!radio.C_Prog()) throw new IOException("Ошибка входа в режим программирования!");
		radio.setPauseKa(true);
		RadioSettingsFactory.ChSettings[] settings = radio.C_ChSettingsGet(settingsFactory, progressController);
		RadioSettingsFactory.GeneralSettings genSettings = radio.C_GenSettingsGet(settingsFactory);
		radio.C_Reset();
		try
		{
			// Waits two seconds after the reset before resuming the keep-alive; an interrupt only
			// ends the wait early.
			Thread.sleep(2000);
		} catch (InterruptedException e) { }
		radio.setPauseKa(false);
		// Parsing happens after the radio session ends, so a null channel result is only reported
		// here.
		parseChannelSettings(settings, map);
		parseGenSettings(genSettings, map);
	}

	/**
	 * Null turns progress reporting off. The controller is also passed to the channel fetch.
	 */
	public void setProgressListener(ProgressController progressController)
	{
		this.progressController = progressController;
	}

	@Override
	public void reader(String path, Set<StationParameter> pl) throws IOException
	{
		Map<String,StationParameter> map = new HashMap<String,StationParameter>();
		// Builds keys such as RxToneStationParameter:3. Two parameters with the same class and ID
		// keep only the later one.
		for (StationParameter p : pl) map.put(p.getClass().getSimpleName() + ":" + p.getID(), p);
		try
		{
			read(path, map);
		} finally
		{
			// Every exit, a general block that does not decode too, resumes the keep-alive.
			F2xProto.getInstance().setPauseKa(false);
		}
	}
}
