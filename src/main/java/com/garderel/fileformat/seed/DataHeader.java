package com.garderel.fileformat.seed;

import com.garderel.fileformat.ByteSwap;
import com.garderel.util.BadFormatException;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses and writes the 48-byte fixed header of a MiniSeed record. Fields sit at fixed offsets,
 * and binary fields follow the byte order detected in read().
 */
public class DataHeader {

	static BTime _blankBT = new BTime();
	static String _blankStr = "";
	int fSequence = 0; //6
	String fStation = null; // 5
	String fLocation = null; //2
	String fChannel = null; //3
	String fNetwork = null;  //2
	BTime fStartTime = null; //10
	int fNumSamples = 0; //2
	float fSamplesPerSec = 0;//4
	byte fActivityFlag = 0;//1
	byte fClockFlag = 0;//1
	byte fQualityFlag = 0;//1
	int fBlockettesToFollow = -9990;//1
	int fTimeCorrection = 0;//4;
	int fBeginningOfData = 0;//2
	int fFirstBlockette = 0;//2
	boolean fSwapBytes = false;//derived from detected byte ordering
	static int fSequenceCount = 0;//seq counter

	/**
	 * default constructor
	 */
	public DataHeader()
	{
		// Each new header takes the next value of the shared static counter, so the first header
		// after resetSequenceCount() gets 1.
		incSequenceCount();
		fSequence = getSequenceCount();
	}

	private static final String QUALITIES = "DRMQB";
	/**
	 * test to see if it is a MiniSeed blockette
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static boolean isThisFormat(InputStream is) throws IOException
	{
		// Peeks at the six-digit sequence, the quality code at byte 6 and byte 7, then resets so
		// the next reader sees the stream from the start.
		is.mark(8);
		byte[] arr = new byte[8];
		is.read(arr);
		is.reset();
		//check for quality code followed by space or null
		if(arr[7] != ' ' &&
		   arr[7] != 0){
			return false;
		}
		// The byte widens to its character code, so this matches only the letters D, R, M, Q or B.
		if(QUALITIES.indexOf(arr[6]) >=0){
			return true;
		} 
		return false;
	}
	/**
	 * read header from stream
	 * @throws IOException
	 */
	public int read(InputStream is)throws IOException
	{
		byte[] arr = new byte[48];
		is.read(arr);
		read(arr);
		return arr.length;
	}
	/**
	 * parse the header from an array of bytes
	 * @param arr
	 * @throws BadFormatException
	 */
	private final byte[] _subBytes = new byte[10];
	/**
	 * Expects at least 48 bytes. Offsets: sequence 0-5, station 8-12, location 13-14, channel
	 * 15-17, network 18-19, start time 20-29, sample count 30-31, rate factor 32-33, multiplier
	 * 34-35, flags 36-38, blockette count 39, time correction 40-43, data offset 44-45, first
	 * blockette 46-47.
	 */
	public void read(byte[] arr)throws BadFormatException
	{
		try{
			// _subBytes is per-instance scratch, and 10 bytes is the size of the largest field
			// copied, the start time.
			System.arraycopy(arr, 0, _subBytes, 0, 6);
			String str = new String(_subBytes, 0, 6);
			//isseqnum ok?
			fSequence =  Integer.parseInt(str);
			System.arraycopy(arr, 8, _subBytes, 0, 5);
			fStation = new String(_subBytes, 0, 5);
			System.arraycopy(arr, 13, _subBytes, 0, 2);
			fLocation = new String(_subBytes, 0, 2);
			System.arraycopy(arr, 15, _subBytes, 0, 3);
			fChannel = new String(_subBytes, 0, 3);
			System.arraycopy(arr, 18, _subBytes, 0, 2);
			fNetwork = new String(_subBytes, 0, 2);
			System.arraycopy(arr, 20, _subBytes, 0, 10);
			fStartTime = new BTime(_subBytes);
			// A rate outside 0..50000 is taken as a sign of the wrong byte order, so the flag is
			// flipped once and the rate reread. If the rate is still outside the range, the header
			// is rejected.
			fSamplesPerSec = readSamplesPerSec(arr);
			//be sure we have the byte order right
			if( fSamplesPerSec < 0 || fSamplesPerSec >50000){
				//try again with swapped order
				fSwapBytes = !fSwapBytes;
				fSamplesPerSec = readSamplesPerSec(arr);
			}
			if( fSamplesPerSec < 0 || fSamplesPerSec >50000){
				throw new BadFormatException("Bad fSamplesPerSec=" + fSamplesPerSec);
			}

			if(fSwapBytes){				
				// The two zero bytes fill the high half for whichever order is in use, so the
				// two-byte count comes out non-negative.
				fNumSamples = ByteSwap.getBytesToInt(arr[30], arr[31],(byte)0, (byte)0, fSwapBytes);
			}else{
				fNumSamples = ByteSwap.getBytesToInt((byte)0, (byte)0,arr[30], arr[31], fSwapBytes);
			}
			if(fNumSamples < 0){
				throw new BadFormatException("Bad fNumSamples=" + fNumSamples);
			}
			fActivityFlag = arr[36];
			fClockFlag = arr[37];
			fQualityFlag = arr[38];
			// The byte is signed, so stored values 128..255 arrive negative and are rejected here
			// along with anything over 50.
			fBlockettesToFollow = (int) arr[39];
			if(fBlockettesToFollow < 0 || fBlockettesToFollow > 50){
				throw new BadFormatException("Bad fBlockettesToFollow=" + fBlockettesToFollow);
			}
			fTimeCorrection = ByteSwap.getBytesToInt(arr[40], arr[41], arr[42],arr[43], fSwapBytes);
			fBeginningOfData =ByteSwap.getBytesToShort(arr[44], arr[45], fSwapBytes);
			if(fBeginningOfData < 0){
			}
			fFirstBlockette = ByteSwap.getBytesToShort(arr[46], arr[47], fSwapBytes);
		}catch(NumberFormatException|IOException e){
			System.out.println("DataHeader.read() BadFormatException");
			throw new BadFormatException("Miniseed Header: " + e.getMessage());
		}
		if(LogicalRecord.DEBUG) System.out.println(this);
	}
	/**
	 * write  header to byte arrray
	 * @param b
	 * @param offset
	 * @return number of bytes written
	 */
	public int write(byte[] b, int offset)
	{

		// The first 20 bytes become ASCII spaces, so short codes end up space-padded. The other 28
		// bytes are zeroed, which leaves flags 36-38 at zero. Needs 48 bytes free from offset.
		for(int  i=0; i<20; i++){
			b[i + offset] =  ' ';
		}
		for(int  i=20; i<48; i++){
			b[i + offset] =  0;
		}
		System.arraycopy(SeisFormat.d06.form(fSequence % 1000000).getBytes(), 0, b, offset, 6);
		b[6 + offset] = 'D';
		b[7 + offset] = ' ';
		if( fStation != null){
			byte[] temp = fStation.getBytes();
			System.arraycopy(temp, 0, b, 8 + offset, Math.min(5,temp.length));
			temp = fLocation.getBytes();
			System.arraycopy(temp, 0, b, 13 + offset, Math.min(2,temp.length));
			temp = fChannel.getBytes();
			System.arraycopy(temp, 0, b, 15 + offset, Math.min(3,temp.length));
			temp = fNetwork.getBytes();
			System.arraycopy(temp, 0, b, 18 + offset, Math.min(2,temp.length));
		}else{
			System.out.println("Seed DataHeader.write()  fStation == null?");
		}
		System.arraycopy(fStartTime.get(),0,b,20 + offset,10);
		byte[] temp = ByteSwap.getShortBytes(getNumSamples());
		System.arraycopy(temp, 0, b, 30 + offset, 2);
		// The rate is written as a factor and multiplier pair: 40.0 gives 40 and 1, 0.5 gives -2
		// and 1, 2.5 gives 25 and -10.
		short[] codes = rateCodes(getSamplesPerSec());
		temp = ByteSwap.getShortBytes(codes[0]);
		System.arraycopy(temp, 0, b, 32 + offset, 2);
		//short 0, short 1
		temp = ByteSwap.getShortBytes(codes[1]);
		System.arraycopy(temp, 0, b, 34 + offset, 2);
		b[39 + offset] = (byte)fBlockettesToFollow;
		if(fBlockettesToFollow ==0){
			System.out.println("Zero Blockettes To Follow!");
		}
		temp = ByteSwap.getIntBytes(getTimeCorrection());
		System.arraycopy(temp, 0, b, 40 + offset, 4);
		temp = ByteSwap.getShortBytes(getBeginningOfData() );//shift of blockettes
		System.arraycopy(temp, 0, b, 44 + offset, 2);
		//first blockette
		temp = ByteSwap.getShortBytes(getFirstBlockette());
		System.arraycopy(temp, 0, b, 46 + offset, 2);
		return 48;
	}

	private static short[] rateCodes(float sps){
		boolean slow = sps > 0 && sps < 1;
		float v = slow ? 1f/sps : sps;
		int m = 1;
		while(v*m != Math.round(v*m) && Math.round(v*m*10) <= Short.MAX_VALUE && m*10 <= Short.MAX_VALUE){
			m *= 10;
		}
		short f = (short)Math.round(v*m);
		return slow ? new short[]{(short)-f, (short)m} : new short[]{f, (short)(m == 1 ? 1 : -m)};
	}

	/**
	 * parse samples per second. this one is tricky because sps can be
	 * negative if a pair of short less than one sample per second is specified.
	 * The codes can be thought of as 1/rate and 1/multiplier
	 * @param arr
	 * @return
	 */
	public float readSamplesPerSec(byte[] arr)
	{
		// A positive factor is samples per second and a negative one is seconds per sample. A
		// positive multiplier multiplies and a negative one divides. Factor -10 with multiplier 1
		// gives 0.1 sps; factor 20 with multiplier -2 gives 10 sps.
		float sampleRateFactor = ByteSwap.getBytesToShort(arr[32], arr[33], fSwapBytes);
		float sampleRateMultiplier = ByteSwap.getBytesToShort(arr[34], arr[35], fSwapBytes);
		float sps;
		if( sampleRateFactor >= 0){
			sps = sampleRateFactor;
		}else{
			sps = 1.0f/-sampleRateFactor;
		}
		if( sampleRateMultiplier >= 0){
			sps *= sampleRateMultiplier;
		}else{
			sps /= -(sampleRateMultiplier);
		}
		return sps;
	}
	/**
	 * compute the end time from start time
	 * @return
	 */
	public SeisCalendar endTime()
	{
		
		// The end is start plus n sample periods, truncated to whole microseconds: 500 samples at
		// 100 sps gives 500 * 10000 = 5000000 us.
		long duration = fNumSamples * usecsPerSample();
		SeisCalendar endTime = new SeisCalendar(fStartTime);
		endTime.addMicroseconds(duration);
		return endTime;
	}
	
	/**
	 * end of data time in microseconds
	 * @return
	 */
	public long endMicroseconds()
	{
		return fStartTime.getMicrosec() + fNumSamples*usecsPerSample();
	}
	private long _ups = 0;
	/**
	 * Cached on first use and not recomputed when the rate changes later. A rate above 1e6
	 * truncates to 0, so it is recomputed on every call.
	 */
	public long usecsPerSample(){
		if(_ups == 0){
			_ups = (long) (1000000f/fSamplesPerSec);
		}
		return _ups;
	}
	/**
	 * text header for printing
	 * @return
	 */
	public String toString()
	{
		String str = "";
		String nl = SeisFormat.fn;
		str += fSequence + " " + fNetwork + "." + fStation + "." + fLocation + "." + fChannel + "  ";
		str += fStartTime.getDateTimeText("-", true, 6) + " - ";
		str += endTime().getDateTimeText( "-", true, 6);
		str += " n=" + fNumSamples + " sps=" + fSamplesPerSec;
		return str;
	}
	/**
	 * count of following blockettes
	 * @return
	 */
	public int getBlockettesToFollow() {
		return fBlockettesToFollow;
	}
	/**
	 * set the following blockette count
	 * @param n
	 */
	public void setBlockettesToFollow(int n) {
		if(n==0) System.out.println("Zero Blockettes???");
		fBlockettesToFollow = n;
	}
	/**
	 * sample count
	 * @return
	 */
	public int getNumSamples() {
		return fNumSamples;
	}
	/**
	 * num samples
	 * @param n
	 */
	public void setNumSamples(int n) {
		fNumSamples = n;
	}
	/**
	 * samples per second
	 * @return
	 */
	public float getSamplesPerSec() {
		return fSamplesPerSec;
	}
	/**
	 * samples per second
	 * @param n
	 */
	public void setSamplesPerSec(float n) {
		fSamplesPerSec = n;
	}
	/**
	 * offset to the start of data
	 * @return
	 */
	public int getBeginningOfData() {
		return fBeginningOfData;
	}
	/**
	 * offset to the start of data
	 * @param n
	 */
	public void setBeginningOfData(int n) {
		fBeginningOfData = n;
	}
	/**
	 * station
	 * @return
	 */
	public String getStation() {
		return fStation;
	}
	/**
	 * station
	 * @param s
	 */
	public void setStation(String s) {
		fStation = s;
	}
	/**
	 * station location 
	 * @return
	 */
	public String getLocation() {
		return fLocation;
	}
	/**
	 * location
	 * @param s
	 */
	public void setLocation(String s) {
		fLocation = s;
	}
	/**
	 * channel
	 * @return
	 */
	public String getChannel() {
		return fChannel;
	}
	/**
	 * channel name
	 * @param s
	 */
	public void setChannel(String s) {
		fChannel = s;
	}
	/**
	 * network
	 * @return
	 */
	public String getNetwork() {
		return fNetwork;
	}
	/**
	 * network
	 * @param s
	 */
	public void setNetwork(String s) {
		fNetwork = s;
	}
	/**
	 * time correction term
	 * @return
	 */
	public int getTimeCorrection() {
		return fTimeCorrection;
	}
	/**
	 * time correction term
	 * @param tc
	 */
	public void setTimeCorrection(int tc) {
		fTimeCorrection = tc;
	}
	/**
	 * start time
	 * @return
	 */
	public BTime getStartTime() {
		return fStartTime;
	}
	/**
	 * start time
	 * @param s
	 */
	public void setStartTime(BTime s) {
		// The header keeps only 1/10000 s, so the microseconds are rounded to the nearest 100:
		// 123456 becomes 123500 and 123449 becomes 123400. The BTime passed in is changed in
		// place.
		int micro = s.getMicrosecOfSecond();
		int tenthou = (micro/100)*100;
		//round the microseconds
		if(micro%100 >=50){
			tenthou+= 100;
		}
		s.setMicrosecOfSecond(tenthou);
		fStartTime = s;
	}
	/**
	 * set the start time from cal
	 * @param s
	 */
	public void setStartTime(SeisCalendar s) {
		setStartTime(new BTime( s));
	}
	/**
	 * byte ordering
	 * @return true if the bytes must be swapped
	 */
	public boolean doByteSwap() {
		return fSwapBytes;
	}
	/**
	 * byte ordering
	 * @param doSwap
	 */
	public void setByteSwap(boolean doSwap) {
		fSwapBytes = doSwap;
	}
	/**
	 * get the sequence number for logical recods
	 * @return
	 */
	public static int getSequenceCount()
	{
		return fSequenceCount;
	}
	
	public static void resetSequenceCount()
	{
		// The counter is static, so a reset affects every header created after it in the JVM.
		fSequenceCount = 0;
	}
	public static void setSequenceCount(int n)
	{
		fSequenceCount = n;
	}
	/**
	 * inc the global sequence counter
	 */
	public static void incSequenceCount()
	{
		fSequenceCount++;
	}

	/**
	 * the start of the first blockette
	 * @return
	 */
	public static int getFirstBlockette() {
		// Blockettes start straight after the 48-byte fixed header.
		return 48;
	}
}
