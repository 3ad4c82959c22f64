/*
 * Computes an 8-bit checksum over bytes or boxed integers. Each public CalcCRC8 call resets the
 * running value, feeds each element to calcCRC8 in order, and returns the low 8 bits.
 */
package callanex.core.proto.f25x;

class F2xCRCCalculator {
    /**
     * Shared between calls, so one instance should serve only one calculation at a time.
     */
    private int CurrentCRC8 = 0;
    
    private static final char CRC8Polynom = 0x70;

    public int CalcCRC8(byte[] _Cmd, int len) {
        CurrentCRC8 = 0;
        for(int i = 0; i < len; i++)
            calcCRC8(_Cmd[i]);
        return (CurrentCRC8 & 0xFF);
    }
    
    public int CalcCRC8(Integer[] _Cmd, int len) {
        CurrentCRC8 = 0;
        for(int i = 0; i < len; i++)
            calcCRC8(_Cmd[i]);
        return (CurrentCRC8 & 0xFF);
    }
    
    public int CalcCRC8(Integer[] _Cmd) {
        return CalcCRC8(_Cmd, _Cmd.length);
    }
    
    /**
     * Takes bits least significant first, and only the low 8 bits are read, so sign-extended
     * negative bytes work the same. Example: byte 0x01 into 0 gives 1, then 1 ^ 0x70 = 0x71, which
     * rotates to 0xB8.
     */
    private void calcCRC8(int CurrentByte) {
        for (int m = 0; m < 8; m++) {
            if((CurrentByte & 1) == 1)
                CurrentCRC8 ^= 1;
            else
                CurrentCRC8 ^= 0;
            CurrentByte = CurrentByte >> 1;
            if((CurrentCRC8 & 1) == 1)
                CurrentCRC8 ^= CRC8Polynom;
            // Because 0x70 has bit 0 clear, the bit-0 test before the XOR still holds here, so
            // this step rotates the value right by one.
            if((CurrentCRC8 & 1) == 1)
                CurrentCRC8 = (CurrentCRC8 >> 1) + (1 << 7);
            else
                CurrentCRC8 = (CurrentCRC8 >> 1);
        }
    }
}
