/*
 * Converts between raw byte blocks of a handheld VHF radio and editable objects: an 8-byte record
 * per channel and a 32-byte block of general settings. Each settings class decodes the bytes in
 * its byte-array constructor, and its getData encodes the same layout back into bytes. The two
 * factory methods only wrap those constructors. The call tone is stored on the radio as a divider
 * value, and the two static helpers convert between that divider and the tone value.
 */
package callanex.core.proto.f25x;

import java.util.Arrays;

public class VHFHandheldRadioSettingsFactory
	implements RadioSettingsFactory
{
	/**
	 * Turns a tone into its integer divider, with the result truncated: 1000 gives 10738500/32000
	 * = 335.
	 */
	static private int tone2pwm(int tone)
	{
		return 10738500/(tone*32);
	}

	/**
	 * Uses the same ratio as tone2pwm with both terms doubled, then truncates the result down to a
	 * multiple of 10. For example, 335 gives 21477000/21440 = 1001, which becomes 1000.
	 */
	static private int pwm2tone(int pwm)
	{
		int t;

		t =(21477000/(pwm*64));
		t /= 10;
		t *= 10;
		return t;
	}

	/**
	 * Equality and hash use only ChID, so records with different frequencies but the same ChID are
	 * equal. The byte constructor leaves ChID at 0, so callers must set it before using records in
	 * sets or maps.
	 */
	public static class VHFHandheldRadioChSettings 
		implements ChSettings
	{ 
		
		public int ChNo;
		public int ChID;
		public int FreqRX;
		public int FreqTX;
		public int SubToneRX;
		public int SubToneTX;
		public int SqlLev;
		public boolean isOn;
		public int	SqlType;
		public boolean BW;
		public boolean BusyChTX;
		
		public int ScanProperty;
		public int TXPwr; 

		public VHFHandheldRadioChSettings()
		{
			FreqRX = 140000000;
			FreqTX = 140000000;
			SubToneRX = 0;
			SubToneTX = 0;
			SqlLev = 3;
			isOn = false;
			SqlType = 0;
			BW = false;
			BusyChTX = false;
			ScanProperty = 0;
			TXPwr = 3;
		}
		
		public VHFHandheldRadioChSettings(byte [] data)
		{
			int ch;
			int tx;

			// Bytes are signed, so each shift sign-extends and the masks keep only the wanted
			// bits. The RX count is 12 bits: all of data[0], then the high nibble of data[1]. The
			// TX count is the low nibble of data[1], then all of data[2].
			ch = (data[0] << 4) & 0x0ff0;
			ch |= (data[1] >> 4) & 0xf;
			tx = (data[1] << 8) & 0x0f00;
			tx |= data[2] & 0xff;

			// Counts are 12.5 kHz steps above 140 MHz. A count of 200 gives 142500000, and the
			// largest count, 4095, gives 191187500.
			FreqRX = 140000000 + 12500*ch;
			FreqTX = 140000000 + 12500*tx;
			SubToneRX = data[3] & 0xff;
			SubToneTX = data[4] & 0xff;
			SqlLev = data[5] & 0xff;

			// Bit layout of the 16-bit word: bit 0 on, bits 1-2 squelch type, bit 3 BW, bit 4
			// busy-channel TX, bits 5-7 scan, bits 8-9 power, bits 12-15 channel number.
			int misc = ((data[6] << 8) & 0xff00) | (data[7] & 0xff);
			isOn = (misc & 1) != 0;
			SqlType = (misc >> 1) & 3;

			BW = (misc & 0x08) != 0;
			BusyChTX = (misc & 0x10) != 0;

			ScanProperty = (misc >> 5) & 7;
			TXPwr = (misc >> 8) & 3;

			ChNo = (misc >> 12) & 0xf;
			// The stored 4-bit value 0..15 becomes a channel number from 1 to 16.
			ChNo++;
		}		
		
		public byte [] getData()
		{
			byte [] data = new byte[8];
			Arrays.fill(data, (byte)0);
			
			// Integer division drops any offset that is not a whole 12.5 kHz step, so 140006000
			// encodes as 0.
			int ch = (FreqRX - 140000000)/12500;
			int tx = (FreqTX - 140000000)/12500;
			
			data[0] = (byte)(ch >> 4);
			data[1] = (byte)((ch << 4) & 0xf0);
			data[1] |= (tx >> 8) & 0x0f;
			data[2] = (byte)(tx & 0xff);
			
			data[3] = (byte)SubToneRX;
			data[4] = (byte)SubToneTX;
			data[5] = (byte)SqlLev;
			
			int misc = 0;
			
			misc |= (isOn?1:0);
			misc |= (SqlType & 3)<<1;
			
			misc |= BW ? 0x08 : 0;
			misc |= BusyChTX ? 0x10 : 0;
			
			misc |= (ScanProperty & 7) << 5;
			misc |= (TXPwr & 3) << 8;
			misc |= (ChNo & 0xf) << 12;
			
			data[6] = (byte)((misc >> 8) & 0xff);
			data[7] = (byte)(misc & 0xff);

			return data;
		}
 
	    @Override
	    public int hashCode() 
	    {
	        int hash = 3;
	        hash = 43 * hash + this.ChID;
	        return hash;
	    }

	    @Override
	    public boolean equals(Object obj) 
	    {
	        if (obj == null) {
	            return false;
	        }
	        if (getClass() != obj.getClass()) {
	            return false;
	        }
	        final VHFHandheldRadioChSettings other = (VHFHandheldRadioChSettings) obj;
	        if (this.ChID != other.ChID) {
	            return false;
	        }
	        return true;
	    }

		
	};

	public static class VHFHandheldRadioGeneralSettings 
		implements GeneralSettings
	{
		/**
		 * Constants
		 */
		public static class KEYS_FUNCTIONS{
			public static final int NO_FUNC = 0;
			public static final int SCAN_FUNC = 1;
			public static final int EMER_FUNC = 2;
			public static final int RESCH_FUNC = 3;
			public static final int SQL1_FUNC = 4;
			public static final int SQL2_FUNC = 5;
			public static final int TONE_FUNC = 6;
			public static final int BANK_FUNC = 7;
		}
		
		// Channel Banks
		public int gsCurrBank;

		// Call tone 1
		public int gsCallTone1; // {500 ... 2700}
		public int gsCallTone1Interval;
		
		// Auto Scan
		public int gsScanMode;

		// TOT
		public int gsTOT;
		
		// Priority channel
		public int gsScanPriorityCh;

		public int gsScanListAPriorityCh;
		public int gsScanListBPriorityCh;
		
		// Auto power save
		public int gsEnergySave;
		
		// Programmable side keys
		public int gsFPKey1Func;
		public int gsFPKey2Func;
		public int gsFPKey3Func;
		
		public VHFHandheldRadioGeneralSettings()
		{
		}

		/**
		 * Reads only bytes 0-8 and 15, so an array shorter than 16 bytes throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public VHFHandheldRadioGeneralSettings(byte [] data)
		{
			// The priority channel is not read from the block and is always set to 1.
			gsScanPriorityCh = 1;
			
			gsCurrBank = data[0] & 7; 
		
			gsTOT = data[1] & 0xff; 
			
			gsScanMode = data[2] & 0xff;
			// An out-of-range scan mode is replaced by 1, whereas out-of-range key functions and
			// energy-save values throw.
			if(gsScanMode > 10)
				gsScanMode = 1;
			
			gsCallTone1 = pwm2tone(((data[3] << 8) & 0xff00) | (data[4] & 0xff));
			gsCallTone1Interval = data[5] & 0xff;
			// The raw byte is multiplied by 50, with a floor of 200: raw 10 gives 500, and raw 0
			// to 3 all give 200.
			gsCallTone1Interval *= 50;
			if(gsCallTone1Interval < 200)
				gsCallTone1Interval = 200;
			
			gsFPKey1Func = data[6] & 0xff;
			if(gsFPKey1Func > 10)
				throw new IllegalArgumentException(" ( gsFPKey1Func > 10 ) ");
			
			gsFPKey2Func = data[7] & 0xff;
			if(gsFPKey2Func > 10)
				throw new IllegalArgumentException(" ( gsFPKey2Func > 10 ) ");
			
			gsFPKey3Func = data[8] & 0xff;
			if(gsFPKey3Func > 10)
				throw new IllegalArgumentException(" ( gsFPKey3Func > 10 ) ");
			
			gsEnergySave = data[15] & 0xff;
			if(gsEnergySave > 1)
				throw new IllegalArgumentException(" ( gsEnergySave > 1 ) ");

		}
		
		public byte [] getData()
		{
			// Only bytes 0-8 and 15 are written; the other bytes of the 32-byte block stay zero.
			byte [] data = new byte [32];
			Arrays.fill(data, (byte)0);
			
			data[0] = (byte)gsCurrBank; 
			
			data[1] = (byte)(gsTOT);
			
			data[2] = (byte)(gsScanMode);
			// Each check runs after its byte has been written, so a throw discards the partly
			// filled buffer and nothing is returned.
			if(gsScanMode > 10)
				throw new IllegalArgumentException("gsScanMode > 10");
			
			int tone = tone2pwm(gsCallTone1);
			
			data[3] = (byte)((tone >> 8) & 0xff);
			data[4] = (byte)(tone &0xff);

			if(gsCallTone1 < 500 || gsCallTone1 > 2700)
				throw new IllegalArgumentException("gsCallTone < 500 || gsCallTone > 2500");
			
			// Division by 50 truncates, so 230 is stored as 4 and reads back as 200.
			data[5] = (byte)(gsCallTone1Interval/50);
			if(gsCallTone1Interval < 200)
				throw new IllegalArgumentException("gsCallTone1Interval < 4");
			
			data[6] = (byte)gsFPKey1Func;
			if(gsFPKey1Func > 10)
				throw new IllegalArgumentException(" ( gsFPKey1Func > 10 ) ");
			
			data[7] = (byte)gsFPKey2Func;
			if(gsFPKey2Func > 10)
				throw new IllegalArgumentException(" ( gsFPKey2Func > 10 ) ");
			
			data[8] = (byte)gsFPKey3Func;
			if(gsFPKey3Func > 10)
				throw new IllegalArgumentException(" ( gsFPKey3Func > 10 ) ");
			
			data[15] = (byte)gsEnergySave;
			if(gsEnergySave > 1)
				throw new IllegalArgumentException(" ( gsEnergySave > 1 ) ");
			
			return data;
		}
	}

	@Override
	public ChSettings constructChSettings(byte[] data) {
		return new VHFHandheldRadioChSettings(data);
	}

	@Override
	public GeneralSettings constructGeneralSettings(byte[] data) 
	{
		return new VHFHandheldRadioGeneralSettings(data);
	}

};
