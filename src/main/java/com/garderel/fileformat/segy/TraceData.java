package com.garderel.fileformat.segy;

import com.garderel.util.Prof;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The data of one trace of a Segy file.
 * The samples are held as an array of floats.
 */
public class TraceData {
	public static final int IBMFLOAT4 = 1;
	public static final int INT4 = 2;
	public static final int INT2 = 3;
	public static final int FLOAT4 = 5;
	public static final int BYTE = 8;

	/** An array containing the entire waveform. This of course
	 * requires that the entire waveform fit into memory.
	 * Note: this could be a very large array. 
	 */
	private float []_data = null;
	
	private int _sampleFormat = 0;
	
	/** The maximum value encountered in the data */
	private float _max = Float.NEGATIVE_INFINITY;
	
	/** The minimum value encountered in the data */
	private float _min = Float.POSITIVE_INFINITY;
	
	public static int[] SAMPLESIZE =  {0, 4, 4, 2, 0, 4, 0, 0, 1, 0, 0, 0}; 
	
	public TraceData ( ){

	}
	

	
	
	public TraceData(float[] waveformData) {
		_data = waveformData;
	}
	
	
	public void write(DataOutputStream dos) throws IOException {
		for(int i=0; i<_data.length; i++) {
			dos.writeFloat(_data[i]);
		}
	}

	
	public void read(InputStream is, int numSamples, int formatCode) throws IOException {
		if (numSamples < 0) {
			throw new IOException("TraceData. Invalid Num Samples. n=" + numSamples );
		}
		if (formatCode < 1 || formatCode > 8 
			|| 	formatCode == 4 || formatCode == 6 || formatCode == 7)  {
			throw new IOException("TraceData. Invalid Format Code. code=" + formatCode );
		}
		
		
		DataInputStream dis = new DataInputStream(is);
		int s;
		
		_data = Prof.newFloat(numSamples);
		_sampleFormat = formatCode;
		
		for (int i=0; i< numSamples; i++) {
			switch (formatCode) {
			case IBMFLOAT4:
				s = dis.readInt();
				_data[i] = ibmToFloat(s);
				break;
			case INT4:
				_data[i] = dis.readInt();
				break;
			case INT2:
				_data[i] = dis.readShort();
				break;
			case FLOAT4:
				_data[i] = dis.readFloat();
				break;
			case BYTE:
				_data[i] = dis.readByte();
				break;		
			}
			
			if (_data[i] > _max) _max = _data[i];
			if (_data[i] < _min) _min = _data[i];
		}
	}
	
	
	
	
	
	public String toShortString() {
		String s = "numSamples:  " + _data.length 
		          + "\nsampleFormat:" + _sampleFormat;

		String maxStr, minStr;
		
		// Floating point formats get four decimals, integer formats none
		if (_sampleFormat==FLOAT4 || _sampleFormat == IBMFLOAT4) {
			maxStr = String.format("%.4f", _max);
			minStr = String.format("%.4f", _min);
		} else {
			 maxStr = "" + (int)_max;
			 minStr = "" + (int)_min;
		}
		s += "\nmaxsample:   " + maxStr;
		s += "\nminsample:   " + minStr;
		return s;
	}
	
	
	public String toLongString() {
		String s = this.toShortString() + "\n";
		
		for(int i=0; i<_data.length; i++) {
			s += _data[i] + " ";
			if ((i%10)==0 || i==_data.length-1) 
				s += "\n";
		}
		s += "end.";
		return s;
	}
	
	@Override
	public String toString() {
		return toShortString();
	}

	
	public void print() {
		String s = "TRACE DATA\n" + this.toShortString();
		System.out.println(s);
	}
	


	
	
	
	public static int MSK_MANT_IBM = 0x00FFFFFF;
	public static int MSK_EXP_IBM = 0x7F000000;
	public static int MSK_SIGN_IBM = 0x80000000;
	public static int MSK_NORM_IEEE = 0x00800000;
	public static int MSK_NO_SIGN = 0x7FFFFFFF;
	
	/**
	 * Conversion routine for IBM float formated data to IEEE format
	 */
	public static float ibmToFloat(int ibm)
	{
		int mant;
		int expo;
		int sign;
		
		if ((ibm & MSK_MANT_IBM) == 0x00000000)
			return (0.0f);
		
		mant = ibm & MSK_MANT_IBM;  // MSK_MANT_IBM==0x00FF_FFFF
		expo = ((ibm & MSK_EXP_IBM) >> 24) - 64;  // MSK_EXP_IBM ==0x7F00_0000
		expo <<= 2;
		
		sign = ibm & MSK_SIGN_IBM;  // ==0x8000_0000
		
		while ((mant & MSK_NORM_IEEE) == 0)
		{
			mant <<= 1;
			expo -= 1;
		}
		mant &= 0x007FFFFF;  // Note that this is the IEEE mask, not same as ibm.
		expo += 126;
		
		if (expo < 0 || expo > 255)
			expo = 0;
		
		expo <<= 23;
		return  Float.intBitsToFloat(sign|expo|mant);
	}
	
	
	float[] getData() {
		return _data;
	}
	
	
	
}
