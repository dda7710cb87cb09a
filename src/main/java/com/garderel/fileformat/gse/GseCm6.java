package com.garderel.fileformat.gse;

/**
 * GSE CM6 sample decompression.
 */
public class GseCm6 extends GseData {
	/**
	 * Maps a 7-bit character code to its CM6 value. The index is the code minus one, and
	 * characters outside the alphabet give 0.
	 */
	final static long ICHAR[] = {
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,1,0,0,2,3,4,5,6,7,8,9,10,
		11,0,0,0,0,0,0,0,12,13,14,15,16,17,
		18,19,20,21,22,23,24,25,26,27,28,29,30,31,
		32,33,34,35,36,37,0,0,0,0,0,0,38,39,
		40,41,42,43,44,45,46,47,48,49,50,51,52,53,
		54,55,56,57,58,59,60,61,62,63,0,0,0,0,
		0,0};
	/**
	 *	Control characters used in CM6 format:
	 */
	final static char CRETN  = '\r';
	final static char LFEED  = '\n';
	final static char ASPACE = ' ';
	final static char COMMENT= '>';

    public float[] read(StringBuffer buff, int numSamples) {
		char [] dst = new char[buff.length()];
		buff.getChars(0,buff.length(),dst,0); 
		// each sample takes at least one character, so the data length bounds the count
    	float[] samples = new float[Math.max(0, Math.min(numSamples, dst.length))];
		// Decoding stops early on a space, at the end of the buffer or on a cut-off value, so
		// fewer values than requested may come back.
		int actualSamples = DCOMP6(dst.length, dst, samples.length, samples);
		actualSamples = Math.abs(actualSamples);
		if (actualSamples < samples.length) { // truncate the array
			float[] tempSamps = new float[actualSamples];
			System.arraycopy(samples, 0, tempSamps, 0, actualSamples);
			samples = null;
			samples = tempSamps;
		}
		// Integration runs after truncation, so only decoded values are summed.
		doubleDiffDecode(samples);
    	return samples;
    }
     /**
     *	CM6 decompression.
     * Decodes the CM6 characters in IBUF into FOUT. Carriage returns
     * and line feeds are skipped; a space ends the data.
     *
     * Returns the number of samples decoded.
     */
    int DCOMP6 (int LB, char[] IBUF, int LOUT, float[] FOUT) {
		char ACHAR[] = new char[5];
		int IMAX = LOUT;
		// bit 4 is the sign, bit 5 flags a following continuation character
		long ISIGN = 0x10;
		long IOFLOW = 0x20;
		long MASK1 = 0xF;
		long MASK2 = 0x1F;
		int IBYTE = 0;
		long INN;
		int ICOUNT;
		int I, J1;
		INN = 0;
		ICOUNT = 0;
		I = 0;		// java arrays start with 0 not 1
		J1 = 0;
/*
 *	Get next character and process it.
 */
		while (true) {
			// IBYTE never changes, so ACHAR[0] always holds the current character.
			if (IBYTE <= (ACHAR.length - 1) && I<=(IBUF.length - 1)) {
				ACHAR[IBYTE] = IBUF[I];
				I++;
				if(ACHAR[IBYTE] == CRETN || ACHAR[IBYTE] == LFEED)
					continue;
			}

			if(ACHAR[IBYTE] == ASPACE)
				break;
			ICOUNT++;

/*
 *	Convert character to 6 bit integer
 */
			int K = 0;
			INN = (long) ACHAR[ IBYTE ];
			K = (int) (INN & 0x7F);
			// A code of 0 has no table entry and decodes as 0.
			INN = (K > 0) ? ICHAR [K-1] : 0;
			// For the first character, bits 0-3 are data, bit 4 is the sign and bit 5 marks a
			// continuation.
			long JSIGN = INN & ISIGN;
			long JOFLOW = INN & IOFLOW;
			long ITEMP = INN & MASK1;
		
			while(JOFLOW != 0) {
				// Each continuation adds five bits. A first value of 3 followed by a final 7 gives
				// 3*32+7 = 103.
				ITEMP = 32*ITEMP;
				do {
					if(I >= IBUF.length)
					return(J1);
					ACHAR[IBYTE] = IBUF[I++];
				}  while (ACHAR[IBYTE] == CRETN || ACHAR[IBYTE] == LFEED || ACHAR[IBYTE] == COMMENT);
			
				ICOUNT = ICOUNT+1;
				INN = (long)ACHAR[ IBYTE ];
				K =  (int) (INN & 0x7F);
				INN = (K > 0) ? ICHAR[K-1] : 0;
				JOFLOW = INN & IOFLOW;
				// Continuation characters carry five data bits and no sign.
				K = (int) (INN & MASK2);
				ITEMP = ITEMP + K;
			}	/* while(JOFLOW!=0) */
		
			if(JSIGN != 0)
			ITEMP = -ITEMP;
		
			// Values beyond LOUT are not stored, and decoding ends.
			if(J1 >= IMAX )
			break;

			FOUT[J1] = (float) ITEMP;
			J1++;
			/*
			 *	Check if finished
			 */
			if( ICOUNT>=LB || I>=IBUF.length)
				break;
		}
	/*
				 *	Completed successfully
				 */
				LOUT = J1;
				if (J1 > IMAX) {
			LOUT = IMAX;
			return(- LOUT);
				} else
			return(LOUT);
	} // end of DCOMP6

	/**
	 * Cumulative sum in place over the first nmax entries, so {1,2,3} becomes {1,3,6}.
	 */
	void REMDIF1 (long[] iy, int nmax) {
		int k;
		for(k=1; k<nmax; k++)
			iy[k] += iy[k-1];
	}

	/**
	 * Perform two cumulative sums on decoded CM6 data
	 * @param s the two times differenced sequence.
	 */
		
	void doubleDiffDecode(float[] s) {
		// sums in place, s[i] is both source and destination
		for(int i=1; i<s.length; i++)
			s[i]+= s[i-1];
		for(int i=1; i<s.length; i++)
			s[i]+= s[i-1];
	}
}  // end of GseCm6 CLASS
