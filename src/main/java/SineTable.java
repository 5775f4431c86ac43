/**
 * Fills a 100-entry int table once, in a static initializer, with a wave that rises from 0 to 144
 * across indices 0 to 25, falls back to 0 by index 50, then mirrors that shape downward to -144
 * near index 75 and back toward 0 at 99.
 */
public final class SineTable {

	/**
	 * Lookups must stay within 0 to 99; index 100 or any negative index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] sine = new int[100];

    
    static {
       
        // sine[0] is never assigned, so it keeps Java's default of 0 and starts the positive half.
        sine[1] = 9;
        sine[2] = 18;
        sine[3] = 27;

        sine[4] = 36;
        sine[5] = 44;
        sine[6] = 53;
        sine[7] = 61;

        sine[8] = 69;
        sine[9] = 77;
        sine[10] = 85;
        sine[11] = 92;

        sine[12] = 99;
        sine[13] = 105;
        sine[14] = 111;
        sine[15] = 117;

        sine[16] = 122;
        sine[17] = 127;
        sine[18] = 131;
        sine[19] = 134;

        sine[20] = 137;
        sine[21] = 140;
        sine[22] = 142;
        sine[23] = 143;

        // The peak value of 144 holds for indices 24 through 26.
        sine[24] = 144;
        sine[25] = 144;
        sine[26] = 144;
        sine[27] = 143;

        sine[28] = 142;
        sine[29] = 140;
        sine[30] = 137;
        sine[31] = 134;

        sine[32] = 131;
        sine[33] = 127;
        sine[34] = 122;
        sine[35] = 117;

        sine[36] = 111;
        sine[37] = 105;
        sine[38] = 99;
        sine[39] = 92;
        
        sine[40] = 85;
        sine[41] = 77;
        sine[42] = 70;
        sine[43] = 61;
        
        sine[44] = 53;
        sine[45] = 45;
        sine[46] = 36;
        sine[47] = 27;
        
        sine[48] = 18;
        sine[49] = 9;
        
        

        // sine[50] is also left at its default 0, where the values change sign; from here each
        // entry is close to the negative of the one 50 places earlier, e.g. sine[51] is -8 against
        // sine[1] = 9.
        sine[51] = -8;
        sine[52] = -17;
        sine[53] = -26;

        sine[54] = -35;
        sine[55] = -44;
        sine[56] = -53;
        sine[57] = -61;

        sine[58] = -69;
        sine[59] = -77;
        sine[60] = -85;
        sine[61] = -92;

        sine[62] = -99;
        sine[63] = -105;
        sine[64] = -111;
        sine[65] = -117;

        sine[66] = -122;
        sine[67] = -126;
        sine[68] = -131;
        sine[69] = -134;

        sine[70] = -137;
        sine[71] = -140;
        sine[72] = -142;
        sine[73] = -143;

        // The lowest value of -144 holds for indices 74 through 76.
        sine[74] = -144;
        sine[75] = -144;
        sine[76] = -144;
        sine[77] = -143;

        sine[78] = -142;
        sine[79] = -140;
        sine[80] = -138;
        sine[81] = -134;

        sine[82] = -131;
        sine[83] = -127;
        sine[84] = -122;
        sine[85] = -117;

        sine[86] = -111;
        sine[87] = -105;
        sine[88] = -99;
        sine[89] = -92;
        
        sine[90] = -85;
        sine[91] = -78;
        sine[92] = -70;
        sine[93] = -62;
        
        sine[94] = -53;
        sine[95] = -45;
        sine[96] = -36;
        sine[97] = -27;
        
        sine[98] = -18;
        sine[99] = -9;
    }

}
