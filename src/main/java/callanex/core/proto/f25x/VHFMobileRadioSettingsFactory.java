/*
 * Encodes and decodes the 32-byte channel and general settings records exchanged with the radio.
 * Each nested settings class has a constructor that decodes a record and throws
 * IllegalArgumentException on out-of-range values, and a getData method that encodes its public
 * fields back into a new array. The factory methods only wrap those constructors. Multi-byte
 * values are stored little-endian.
 */
package callanex.core.proto.f25x;

import java.util.Arrays;

public class VHFMobileRadioSettingsFactory implements RadioSettingsFactory
{
    /**
     * Channel record layout: bytes 0-3 RX frequency, 4-7 TX frequency, 8 channel number, 9-10
     * RX/TX tone indexes, 11 squelch level, 12-13 misc bits, 15-22 RX label and 23-30 TX label.
     * Byte 14 and byte 31 stay zero.
     */
    static public class VHFMobileRadioChSettings implements ChSettings
    {
        public VHFMobileRadioChSettings()
        {}
        
        /**
         * data must hold at least 31 bytes, since the TX label copy reads through index 30. A
         * record whose channel number byte is zero is rejected.
         */
        public VHFMobileRadioChSettings(byte[] data)
        {
            if( data[8] == 0x00 )
                throw new IllegalArgumentException( "ChNo == 0" ); 
            
            // Masking after each shift strips the sign extension of negative bytes. For example,
            // bytes 0x40 0x42 0x0F 0x00 decode to 0x000F4240 = 1000000.
            FreqRX  = ( (data[3] << 24) & 0xFF000000 ) | ( (data[2] << 16) & 0xFF0000 )
                                | ( (data[1] << 8) & 0xFF00 ) | ( data[0] & 0xFF );
            FreqTX  = ( (data[7] << 24) & 0xFF000000 ) | ( (data[6] << 16) & 0xFF0000 )
                                | ( (data[5] << 8) & 0xFF00 ) | ( data[4] & 0xFF );
            ChNo        = data[8] & 0x00FF;
            SubToneRX   = data[9] & 0x00FF;    
            SubToneTX   = data[10] & 0x00FF;
            SqlLev      = data[11] & 0x00FF;
            
            // Misc bits: bit 0 BW, bits 1-2 TX power, bit 4 label shown, bit 5 on, bits 6-8 scan
            // property, bits 14-15 squelch type.
            int misc = (data[12] & 0x00FF) | ((data[13] << 8) & 0xFF00);

            BW          = ( misc & 0x01 ) != 0;
            ShowChLabel = ( misc & 0x10 ) != 0;
            TXPwr       = ( misc >> 1 ) & 0x03;
            isOn        = ( misc & 0x00000020 ) != 0;
            ScanProperty = ( misc >> 6 ) & 0x07;
            SqlType     = ( misc >> 14 ) & 0x03;

            // Labels are copied raw, so any trailing spaces or zeros are kept.
            System.arraycopy( data, 15, RXChLabel, 0, RXChLabel.length );
            System.arraycopy( data, 23, TXChLabel, 0, TXChLabel.length );
        }
        
        
        public int FreqRX;
        public int FreqTX;
        /**
         * The only field equals and hashCode use. Neither the byte constructor nor the writer
         * above assigns it, so records made there all compare equal at 0.
         */
        public int ChID;
        
        public int ChNo;
        public int ScanProperty;
        
        public boolean BusyChTX;
        public boolean ShowChLabel;
        
        public int SubToneRX;
        public int SubToneTX;
        public boolean isOn;
        public boolean BW;
        public int TXPwr;
        public int SqlType;
        public int SqlLev;

        /**
         * Final 8-byte buffers that callers fill in place, as the writer does. getData copies
         * exactly their length.
         */
        public final byte[] RXChLabel = new byte[8];
        public final byte[] TXChLabel = new byte[8]; 

        public byte[] getData()
        {
            byte[] data = new byte[32];
            Arrays.fill( data, (byte)0 );

            data[0] = (byte)( FreqRX & 0xFF );
            data[1] = (byte)( ( FreqRX >> 8 ) & 0xFF );
            data[2] = (byte)( ( FreqRX >> 16 ) & 0xFF );
            data[3] = (byte)( ( FreqRX >> 24 ) & 0xFF );

            data[4] = (byte)( FreqTX & 0xFF );
            data[5] = (byte)( ( FreqTX >> 8 ) & 0xFF );
            data[6] = (byte)( ( FreqTX >> 16 ) & 0xFF );
            data[7] = (byte)( ( FreqTX >> 24 ) & 0xFF );

            data[8] = (byte) ChNo;
            data[9] = (byte) SubToneRX;
            data[10] = (byte) SubToneTX;

            data[11] = (byte) SqlLev;
            // Worked example: TXPwr 3, BW set, isOn set and ScanProperty 5 give 0x06 | 0x01 | 0x20
            // | 0x140 = 0x167, so byte 12 = 0x67 and byte 13 = 0x01. SqlType 1 would add 0x4000,
            // making byte 13 = 0x41.
            int misc = 0;
            misc |= ( TXPwr & 0x03 ) << 1;
            misc |= ( ShowChLabel? 0x10 : 0 );
            misc |= ( BW? 0x01 : 0 );
            misc |= ( isOn? 0x00000020 : 0 );
            misc |= ( ScanProperty & 0x07 ) << 6;
            misc |= ( SqlType & 0x03 ) << 14 ;
            data[12] = (byte) ( misc & 0xFF );
            data[13] = (byte) ( ( misc >> 8 ) & 0xFF );

            // Zero bytes are replaced with spaces in the label arrays themselves, not only in the
            // output. Calling getData therefore changes this object, and later calls see the
            // spaces.
            for( int i = 0; i < RXChLabel.length; i++) {
                if(RXChLabel[i] == 0) RXChLabel[i] = ' ';
                if(TXChLabel[i] == 0) TXChLabel[i] = ' ';
            }
            System.arraycopy( RXChLabel, 0, data, 15, RXChLabel.length );
            System.arraycopy( TXChLabel, 0, data, 23, TXChLabel.length );

            return data;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final VHFMobileRadioChSettings other = (VHFMobileRadioChSettings) obj;
            if (this.ChID != other.ChID) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 59 * hash + this.ChID;
            return hash;
        }
    }

    /**
     * General record layout: byte 0 current channel, 1 volume, 4 timeout, 5 scan mode, 6-7 call
     * tone, 8 tone interval in units of 50, 9 backlight, 10-18 keys 1-9, 19 key lock and 20
     * priority channel.
     */
    static public class VHFMobileRadioGeneralSettings implements GeneralSettings
    {
        public VHFMobileRadioGeneralSettings()
        {}
        
        public VHFMobileRadioGeneralSettings(byte[] data)
        {
            gsCurrCh = data[0] & 0xFF;
            if( gsCurrCh > 100 )
                throw new IllegalArgumentException( "gsCurrCh > 100" );
            
            gsCurrVol = data[1] & 0xFF;
            if( gsCurrVol > 8 )
                throw new IllegalArgumentException( "gsCurrVol > 8" );
            
            gsTOT = data[4] & 0xFF;
            
            gsScanMode = data[5] & 0xFF;
            if(gsScanMode > 10)
                throw new IllegalArgumentException("gsScanMode > 10");

            // Little-endian: for example, bytes 0xE8 0x03 give 1000, which is inside the accepted
            // 500-2700 range.
            gsCallTone = ( ( data[7] << 8 ) & 0xFF00 ) | ( data[6] & 0xFF );
            
            if(( gsCallTone < 500 )||( gsCallTone > 2700 ))
            {
                throw new IllegalArgumentException( "gsCallTone < 500 || gsCallTone > 2700" );
            }
            
            gsCallToneInterval = data[8] & 0xFF;
            // The byte counts units of 50 and is raised to at least 200, not rejected. For
            // example, 3 becomes 150 and is then clamped to 200, while 6 becomes 300.
            gsCallToneInterval = gsCallToneInterval * 50;
            if(gsCallToneInterval < 200)
                gsCallToneInterval = 200;
            
            gsFPBLBright = data[9] & 0xFF;
            if( ( gsFPBLBright != 0 )&&( gsFPBLBright != 1 ) )
                throw new IllegalArgumentException( "( gsFPBLBright != 0 ) && ( gsFPBLBright != 1 )" );
            
            gsFPKey1Func = data[10] & 0xFF;          
            // A key code is accepted when it is 0 to 5 or 16 to 32. For example, 10 throws and 20
            // passes. The same rule is repeated for every key below.
            if( ( gsFPKey1Func > 5 )&&( ( gsFPKey1Func < 16 )||( gsFPKey1Func > 32 ) ) )
                throw new IllegalArgumentException( " ( gsFPKey1Func > 5 ) && ( ( gsFPKey1Func < 16 ) || ( gsFPKey1Func > 32 ) ) " );
            
            gsFPKey2Func = data[11] & 0xFF;
            if( ( gsFPKey2Func > 5 )&&( ( gsFPKey2Func < 16 )||( gsFPKey2Func > 32 ) ) )
                throw new IllegalArgumentException( " ( gsFPKey2Func > 5 ) && ( ( gsFPKey2Func < 16 ) || ( gsFPKey2Func > 32 ) ) " );
            
            gsFPKey3Func = data[12] & 0xFF;
            if( ( gsFPKey3Func > 5 )&&( ( gsFPKey3Func < 16 )||( gsFPKey3Func > 32 ) ) )
                throw new IllegalArgumentException( " ( gsFPKey3Func > 5 ) && ( ( gsFPKey3Func < 16 ) || ( gsFPKey3Func > 32 ) ) " );
            
            gsFPKey4Func = data[13] & 0xFF;
            if( ( gsFPKey4Func > 5 )&&( ( gsFPKey4Func < 16 )||( gsFPKey4Func > 32 ) ) )
                throw new IllegalArgumentException( " ( gsFPKey4Func > 5 ) && ( ( gsFPKey4Func < 16 ) || ( gsFPKey4Func > 32 ) ) " );
            
            gsFPKey5Func = data[14] &0xFF;
            if( ( gsFPKey5Func > 5 )&&( ( gsFPKey5Func < 16 )||( gsFPKey5Func > 32 ) ) )
                throw new IllegalArgumentException( " ( gsFPKey5Func > 5 ) && ( ( gsFPKey5Func < 16 ) || ( gsFPKey5Func > 32 ) ) " );
            
            gsFPKey6Func = data[15] & 0xFF;
            if( ( gsFPKey6Func > 5 )&&( ( gsFPKey6Func < 16 )||( gsFPKey6Func > 32 ) ) )
                throw new IllegalArgumentException( " ( gsFPKey6Func > 5 ) && ( ( gsFPKey6Func < 16 ) || ( gsFPKey6Func > 32 ) ) " );
            
            gsFPKey7Func = data[16] & 0xFF;
            if( ( gsFPKey7Func > 5 )&&( ( gsFPKey7Func < 16 )||( gsFPKey7Func > 32 ) ) )
                throw new IllegalArgumentException( " ( gsFPKey7Func > 5 ) && ( ( gsFPKey7Func < 16 ) || ( gsFPKey7Func > 32 ) ) " );
            
            gsFPKey8Func = data[17] & 0xFF;
            if( ( gsFPKey8Func > 5 )&&( ( gsFPKey8Func < 16 )||( gsFPKey8Func > 32 ) ) )
                throw new IllegalArgumentException( " ( gsFPKey8Func > 5 ) && ( ( gsFPKey8Func < 16 ) || ( gsFPKey8Func > 32 ) ) " );
            
            gsFPKey9Func = data[18] & 0xFF;
            if( ( gsFPKey9Func > 5 )&&( ( gsFPKey9Func < 16 )||( gsFPKey9Func > 32 ) ) )
                throw new IllegalArgumentException( " ( gsFPKey9Func > 5 ) && ( ( gsFPKey9Func < 16 ) || ( gsFPKey9Func > 32 ) ) " );
            
            gsFPKeysLock = data[19] & 0xFF;
            if( ( gsFPKeysLock != 0 )&&( gsFPKeysLock != 1 ) )
                throw new IllegalArgumentException( "( gsFPKeysLock != 0 ) && ( gsFPKeysLock != 1 )" );

            gsScanPriorityCh = data[20] & 0x00FF;
            // After the 0xFF mask the upper bound cannot be exceeded, so in practice only 0 is
            // rejected.
            if( (gsScanPriorityCh < 1)||(gsScanPriorityCh > 255) )
                throw new IllegalArgumentException( "( gsScanPriorityCh < 1 || gsScanPriorityCh > 255 )" );
        }

        /**
         * Codes 0 to 5, the low range that the key validation accepts.
         */
        static public class KEYS_FUNCTIONS
        {
            public final static int NO_FUNC      = 0x00;
            public final static int SCAN_FUNC    = 0x01;
            public final static int SQL_FUNC     = 0x02;
            public final static int EMER_FUNC    = 0x03;
            public final static int RESCH_FUNC   = 0x04;
            public final static int TONE_FUNC    = 0x05;
        }
        
        public int gsCurrCh;
        public int gsCurrVol;
        public int gsTOT;
        public int gsScanMode;
        public int gsFREFDPVal;
        public int gsTXPWRDPVal;
        public int gsCallTone;
        public int gsCallToneInterval;
        public int gsFPBLBright;
        public int gsFPKey1Func;
        public int gsFPKey2Func;
        public int gsFPKey3Func;
        public int gsFPKey4Func;
        public int gsFPKey5Func;
        public int gsFPKey6Func;
        public int gsFPKey7Func;
        public int gsFPKey8Func;
        public int gsFPKey9Func;
        public int gsFPKeysLock;
        public int gsScanPriorityCh;
        
        /**
         * Each field is stored and then checked. On a failed check the exception discards the
         * partly filled array, and nothing is returned.
         */
        public byte[] getData()
        {
            byte[] data = new byte[32];
            Arrays.fill( data, (byte)0 );

            // Bytes 0 and 1 always get 1 and 4 rather than gsCurrCh and gsCurrVol. Bytes 2 and 3
            // stay zero.
            data[0] = 1;
            data[1] = 4;

            data[4] = (byte) gsTOT;
            
            data[5] = (byte) gsScanMode;
            if(gsScanMode > 10)
                throw new IllegalArgumentException("gsScanMode > 10");

            // For example, a call tone of 1000 (0x03E8) gives byte 7 = 0x03 and byte 6 = 0xE8.
            data[7] = (byte)( ( gsCallTone & 0xFF00 ) >> 8 );

            data[6] = (byte)( gsCallTone & 0x00FF );
            //Проверка CallTone
            if( ( gsCallTone < 500 )||( gsCallTone > 2700 ) )
            {
                throw new IllegalArgumentException( "gsCallTone < 500 || gsCallTone > 2700" );
            }
            // Stored in units of 50, as the constructor reads it. Values below 200 (4) are
            // rejected.
            data[8] = (byte)( gsCallToneInterval / 50 );
            //Проверка Interval
            if( gsCallToneInterval < 200 )
                throw new IllegalArgumentException( "gsCallToneInterval < 4" );
            
            data[9] = (byte) gsFPBLBright;
            if( ( gsFPBLBright != 0 )&&( gsFPBLBright != 1 ) )
                throw new IllegalArgumentException( "( gsFPBLBright != 0 ) && ( gsFPBLBright != 1 )" );
            // Keys 1 and 2 always get the fixed codes 0x10 and 0x11, ignoring gsFPKey1Func and
            // gsFPKey2Func. Both codes fall in the 16-32 range the decoder accepts.
            data[10] = 0x10;

            data[11] = 0x11;
            
            data[12] = (byte) gsFPKey3Func;
            if( ( gsFPKey3Func > 5 )&&( ( gsFPKey3Func < 16 )||( gsFPKey3Func > 32 ) ) )
                throw new IllegalArgumentException( " ( gsFPKey3Func > 5 ) && ( ( gsFPKey3Func < 16 ) || ( gsFPKey3Func > 32 ) ) " );
                
            data[13] = (byte) gsFPKey4Func;
            if( ( gsFPKey4Func > 5 )&&( ( gsFPKey4Func < 16 )||( gsFPKey4Func > 32 ) ) )
                throw new IllegalArgumentException( " ( gsFPKey4Func > 5 ) && ( ( gsFPKey4Func < 16 ) || ( gsFPKey4Func > 32 ) ) " );
                
            data[14] = (byte) gsFPKey5Func;
            if( ( gsFPKey5Func > 5 )&&( ( gsFPKey5Func < 16 )||( gsFPKey5Func > 32 ) ) )
                throw new IllegalArgumentException( " ( gsFPKey5Func > 5 ) && ( ( gsFPKey5Func < 16 ) || ( gsFPKey5Func > 32 ) ) " );
                
            data[15] = (byte) gsFPKey6Func;
            if( ( gsFPKey6Func > 5 )&&( ( gsFPKey6Func < 16 )||( gsFPKey6Func > 32 ) ) )
                throw new IllegalArgumentException( " ( gsFPKey6Func > 5 ) && ( ( gsFPKey6Func < 16 ) || ( gsFPKey6Func > 32 ) ) " );
                
            data[16] = (byte) gsFPKey7Func;
            if( ( gsFPKey7Func > 5 )&&( ( gsFPKey7Func < 16 )||( gsFPKey7Func > 32 ) ) )
                throw new IllegalArgumentException( " ( gsFPKey7Func > 5 ) && ( ( gsFPKey7Func < 16 ) || ( gsFPKey7Func > 32 ) ) " );

            // Keys 8 and 9 likewise get the fixed codes 0x13 and 0x12 instead of their fields.
            data[17] = 0x13;
            data[18] = 0x12;
            
            data[19] = (byte) gsFPKeysLock;
            if( ( gsFPKeysLock != 0 )&&( gsFPKeysLock != 1 ) )
                throw new IllegalArgumentException( "( gsFPKeysLock != 0 ) && ( gsFPKeysLock != 1 )" );

            // The cast keeps only the low byte. The check rejects 0 and values above 255, which
            // includes the default 0 when the field was never set.
            data[20] = (byte)gsScanPriorityCh;
            if( (gsScanPriorityCh < 1)||(gsScanPriorityCh > 255) )
                throw new IllegalArgumentException( "( gsScanPriorityCh < 1 || gsScanPriorityCh > 255 )" );
            return data;
        }
    }
    
    /**
     * Propagates the IllegalArgumentException thrown for a zero channel number.
     */
    @Override
    public ChSettings constructChSettings(byte[] data)
    {
        return new VHFMobileRadioChSettings( data );
    }
    
    /**
     * Propagates the constructor's range errors to the caller.
     */
    @Override
    public GeneralSettings constructGeneralSettings(byte[] data)
    {
        return new VHFMobileRadioGeneralSettings( data );
    }
}
