package com.garderel.fileformat.seed;

import com.garderel.fileformat.ByteSwap;
import com.garderel.fileformat.FileFormat;
import com.garderel.util.Prof;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * One MiniSeed record: the fixed header, then blockettes, then encoded samples. Records sort by
 * header start time.
 */
public class LogicalRecord implements Comparable{
	DataHeader fHeader;
	Blockette1000 fDataBlockette;
	Blockette1001 fExtensionBlockette;
	Blockette200 fPeakAmpBlockette;
	Blockette200 fPPhaseBlockette;
	SeedWave fSeedWave;
	public static boolean DEBUG = false;
	public static boolean DEBUGSAMPLES = false;
	
	/**
	 * default constructor
	 */
	public LogicalRecord()
	{
		fDataBlockette = null;
		fExtensionBlockette = null;
		fHeader = new DataHeader();
		fPeakAmpBlockette = null;
		fPPhaseBlockette = null;
		fSeedWave = null;
	}
	
	/**
	 * create a logical record
	 * @param wave
	 * @param start
	 * @param samplesPerSec
	 * @param network
	 * @param station
	 * @param location
	 * @param channel
	 */
	public LogicalRecord(SeedWave wave, SeisCalendar start, float samplesPerSec,
			String network, String station, String location, String channel) throws Exception
	{
		this();
		// Samples start at byte 64, after the 48-byte header and the data and extension
		// blockettes.
		int headSize = 64;
		this.fSeedWave = wave;
		fDataBlockette = new Blockette1000();
		fExtensionBlockette = new Blockette1001();
		fHeader.setStation(station);
		fHeader.setNetwork(network);
		fHeader.setLocation(location);
		fHeader.setChannel(channel);
		fHeader.setNumSamples(wave.getNumSamples());
		fHeader.setBeginningOfData(headSize);
		//header blockette
		fHeader.setBlockettesToFollow(1);
		fHeader.setSamplesPerSec(samplesPerSec);
		// Must run after the extension blockette exists, or the sub-100 microsecond remainder is
		// not stored.
		setStartTime(start);
		fDataBlockette.setEncoding(wave.getEncodingNumber());
		fDataBlockette.setWordOrder(SeedConstants.BIGENDIAN);
		//set the recLen at creation time
		int recLen =headSize + fSeedWave.getEncodedBytes().length;
		setLogicalRecordSize(recLen);
		recLen = getLogicalRecordSize();
	}	
	/**
	 * test to see if this looks like a MiniSeed record
	 * @param is
	 * @return
	 * @throws IOException
	 */
	boolean isThisFormat(InputStream is)throws IOException
	{
		return DataHeader.isThisFormat(is);
	}
	
	/**
	 * read from stream
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public int read(InputStream is)throws IOException
	{
		// pos counts the bytes consumed so far. The array size comes from the header count, which
		// read() limits to 0..50.
		int pos = fHeader.read(is);
		Blockette[] blocks= new Blockette[fHeader.getBlockettesToFollow()];
		pos +=  Blockette.read(is, blocks, fHeader.doByteSwap(), pos);
		for(Blockette block :blocks){
			if(block != null){
				switch(block.getBlocketteType()){
				case 200:
				{
					Blockette200 b200 = (Blockette200)block;
					 
					// A frequency of 0 marks a P-phase pick, the same convention addPPhase() uses.
					// Any other value is taken as a peak amplitude.
					if(b200.getSignalFrequency() == 0){
						fPPhaseBlockette = b200;
					}else{
						fPeakAmpBlockette = b200;
					}
					
					if(DEBUG) System.out.println(b200);
				}break;
				case 1000:
					fDataBlockette = (Blockette1000)block;
					if(DEBUG) System.out.println(fDataBlockette);
				break;
				case 1001:
					fExtensionBlockette = (Blockette1001)block;
					if(DEBUG) System.out.println(fExtensionBlockette);
				break;
				case 2000:
				{
					Blockette2000 b2000 = (Blockette2000)block;
					if(DEBUG) System.out.println(b2000);
				}
				break;
				default:
					//mystery blockette
					if(DEBUG) System.out.println("Mystery Blockette:" + block.getBlocketteType());
				}
				// A next-blockette offset of zero ends the chain, and this break leaves the loop.
				if(block.fNextBlocketteByte == 0){
					break;
				}
			}
		}
		if(fDataBlockette != null && fHeader.fSequence >= 0){
			// The gap up to the data offset must be 0..512 bytes. Outside that range pos itself is
			// used as the gap, and if that is also out of range the read fails.
			int skipToData = fHeader.getBeginningOfData()-pos;
			if( skipToData < 0 || skipToData > 512){
				skipToData = pos;
				if( skipToData < 0 || skipToData > 512){
					throw new IOException("Bad skipToData:" + skipToData);
				}
			}
			long left = skipToData;
			while(left > 0){
				long n = is.skip(left);
				if(n <= 0){
					if(is.read() < 0){
						break;
					}
					n = 1;
				}
				left -= n;
			}
			pos = fHeader.getBeginningOfData();
			int logRecLen = fDataBlockette.getLogicalRecordLength();
			// The samples fill the rest of the record: a 512-byte record with data at 64 holds 448
			// bytes.
			int dataLen = logRecLen - pos;
			if(dataLen < 0) throw new IOException("Bad dataLen:" + dataLen +
					" = logRecLen:" + logRecLen + 
					" - beginningOfData:" + pos);
			// Reading in chunks means a damaged length field cannot force a large allocation
			// before any bytes arrive. A short result is caught on the next line.
			byte[] raw = readBytes(is, dataLen);
			if(raw.length < dataLen){
				throw new IOException("not enough data  expected:" + dataLen + " actual:" + raw.length);
			}
			int enc = getEncoding();
			// Range check before the encoding is used as an index into ENCODING.
			if(enc < 0 || enc >= SeedConstants.ENCODING.length){
				throw new IOException("Bad encoding:" + enc);
			}
			if(fHeader.fSequence >= 0){
				fSeedWave = new SeedWave(raw, 0, getNumSamples(), 
					getEncodingString(), doSwapBytes());
			}
			return logRecLen;
		}else{
			//it should have given a data blockette.
			int toEnd = getLogicalRecordSize()- pos;
			is.skip(toEnd);
		}
		return getLogicalRecordSize();
	}
	/**
	 * read up to len bytes, growing the buffer only as data arrives
	 * @param is
	 * @param len
	 * @return
	 * @throws IOException
	 */
	private static byte[] readBytes(InputStream is, int len) throws IOException
	{
		// Grows in steps of at most 8192 bytes and stops early at end of stream, so the result can
		// be shorter than len. A len of 0 gives an empty array.
		int chunk = Math.min(len, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int total = 0;
		while(total < len){
			int n = is.read(buf, 0, Math.min(buf.length, len - total));
			if(n < 0){
				break;
			}
			out.write(buf, 0, n);
			total += n;
		}
		return out.toByteArray();
	}
	/**
	 * write to byte array
	 * @param b
	 * @param offset
	 * @return
	 */
	public int write(byte[] b, int offset)
	{
		// Writing requires the data blockette, which holds the record length and encoding.
		if(fDataBlockette == null){
			System.out.println("No Data Blockette!!! OMG!!!");
			return 0;
		}
		int pos = offset;
		//zero all
		for(int i=pos; i< getBeginningOfData() + pos; i++){
			b[i] = 0;
		}
		int numBlocks = 0;
		int headsize = 128;
		if(fDataBlockette != null){
			numBlocks++;
		}
		if(fExtensionBlockette != null){
			numBlocks++;
		}
		// The count is rebuilt from the blockettes present, overriding whatever was set earlier.
		fHeader.setBlockettesToFollow(numBlocks);
		pos += fHeader.write(b, pos);
		if(fDataBlockette != null){
			//the last blockette here does nt chain
			boolean last = (fExtensionBlockette == null);
			pos += fDataBlockette.write(b, pos, last, offset);
		}
		if(fExtensionBlockette != null){
			pos += fExtensionBlockette.write(b, pos, true, offset);
		}
		//now pos should equal fBeginningOfData
		fSeedWave.write(b, offset + getBeginningOfData());
		// Returns the record length from the data blockette, not the number of header bytes
		// written.
		return getLogicalRecordSize();
	}
	/**
	 * enc number
	 * @return
	 */
	public int getEncoding()
	{
		int enc = 0;
		if(fDataBlockette != null){
			enc = fDataBlockette.getEncoding();
		}
		return enc;
	}
	/**
	 * enc string
	 * @return
	 */
	public String getEncodingString()
	{
		return SeedConstants.ENCODING[getEncoding()];
	}
	/**
	 * logical record length
	 * @return
	 */
	public final int getLogicalRecordSize()
	{
		int s = 0;
		if(fDataBlockette != null){
			s = fDataBlockette.getLogicalRecordLength();
		}
		return s;
	}
	/**
	 * logical record length
	 * @param size
	 */
	public final void setLogicalRecordSize(int size)
	{
		if(fDataBlockette != null){
			fDataBlockette.setLogicalRecordLength(size);
		}
	}
	/**
	 * word order
	 * @return
	 */
	public int getEndian()
	{
		// Word order 1 (big-endian, as set in the constructor) is assumed when there is no data
		// blockette. Only order 0 means swapping.
		int endian = SeedConstants.BIGENDIAN;
		if(fDataBlockette != null){
			endian = fDataBlockette.getWordOrder();
		}
		return endian;
	}
	/**
	 * does the record need byteswaping
	 * @return
	 */
	public boolean doSwapBytes(){
		return getEndian() == SeedConstants.LITTLEENDIAN;
	}
	/**
	 * print
	 */
	public String toString()
	{
		String str = "Logical Record" + SeisFormat.fn;
		str += fHeader + SeisFormat.fn;
		return str;
	}
	/**
	 * following blockettes
	 * @return
	 */
	public int getBlockettesToFollow() {
		return fHeader.getBlockettesToFollow();
	}
	/**
	 * following blockettes
	 * @param n
	 */
	public void setBlockettesToFollow(int n) {
		fHeader.setBlockettesToFollow(n);
	}
	/**
	 * sample count
	 * @return
	 */
	public int getNumSamples() {
		return fHeader.getNumSamples();
	}
	/**
	 * sample count
	 * @param n
	 */
	public void setNumSamples(int n) {
		fHeader.setNumSamples(n);
	}
	/**
	 * samples per sec
	 * @return
	 */
	public float getSamplesPerSec() {
		return fHeader.getSamplesPerSec();
	}
	/**
	 * samples per second
	 * @param n
	 */
	public void setSamplesPerSec(float n) {
		fHeader.setSamplesPerSec(n);
	}
	/**
	 * byte offset to start of data
	 * @return
	 */
	public int getBeginningOfData() {
		return fHeader.getBeginningOfData();
	}
	/**
	 * byte offset to start of data
	 * @param n
	 */
	public void setBeginningOfData(int n) {
		fHeader.setBeginningOfData(n);
	}
	/**
	 * station
	 * @return
	 */
	public String getStation() {
		return fHeader.getStation();
	}
	/**
	 * station
	 * @param s
	 */
	public void setStation(String s) {
		fHeader.setStation(s);
	}
	/**
	 * location (subcode)
	 * @return
	 */
	public String getLocation() {
		return fHeader.getLocation();
	}
	/**
	 * location 
	 * @param s
	 */
	public void setLocation(String s) {
		fHeader.setLocation(s);
	}
	/**
	 * channel
	 * @return
	 */
	public String getChannel() {
		return fHeader.getChannel();
	}
	/**
	 * channel
	 * @param s
	 */
	public void setChannel(String s) {
		fHeader.setChannel(s);
	}
	/**
	 * network
	 * @return
	 */
	public String getNetwork() {
		return fHeader.getNetwork();
	}
	/**
	 * network
	 * @param s
	 */
	public void setNetwork(String s) {
		fHeader.setNetwork(s);
	}
	/**
	 * start time as stored in the header
	 * @return
	 */
	public BTime getStartTime() {
		return fHeader.getStartTime();
	}
	/**
	 * actual start time
	 * @return
	 */
	public SeisCalendar getStartCal(){
		// The header time is rounded to 100 us, and the extension blockette carries the remainder.
		SeisCalendar cal = new SeisCalendar(fHeader.getStartTime());
		if(fExtensionBlockette != null){
			cal.addMicroseconds(fExtensionBlockette.getUsec());
		}
		return cal;
	}
	/**
	 * start time
	 * @param s
	 */
	public void setStartTime(BTime s) {
		int usecs = (s.getMicrosecOfSecond())%100;
		fHeader.setStartTime(s);
		if(usecs >= 50){
			usecs -= 100;
		}
		if(fExtensionBlockette != null){
			fExtensionBlockette.setUsec(usecs);
		}
	}
	/**
	 * set start time from calendar
	 * @param s
	 */
	public final void setStartTime(SeisCalendar s) {
		fHeader.setStartTime(s);
		if(fExtensionBlockette!=null){
			// Below 50 the header rounds down and the remainder is stored as it is: 123420 gives
			// header 123400 and usec 20. At 50 and above the remainder is stored less 100.
			int microsOfSecond = s.getMicrosecOfSecond();
			int u = (microsOfSecond%100);
			if(u >= 50){
				//we truncate, make neg
				u = u - 100;
			}
			fExtensionBlockette.setUsec(u);
			 
			if(DEBUG){
				System.out.println("Start=" + s.getDateTimeText(6) + 
						" header=" + fHeader.getStartTime().getDateTimeText(6) +
						" usec=" + u + " ms=" + microsOfSecond);
			}
		}
		 
	}
	/**
	 * get all samples as float
	 * @return
	 */
	public float[] getSamples(float bias) throws IOException
	{
		float[] samps = null;
		if(fSeedWave != null){
			String encoding = fSeedWave.getEncoding();
			// The local decoders are used only when SeedWave decoding throws, and only for double,
			// float and 32bit. Any other encoding is rethrown as an IOException. Returns null when
			// there is no wave.
			try{
				samps = fSeedWave.getDecodedFloats(bias);
			}catch(Exception e){
				//just in case
				switch(encoding){
				case"double":
					samps = doubleDecode(fSeedWave.getEncodedBytes(), 
						fSeedWave.getNumSamples(),
						fSeedWave.getSwapBytes());
				break;
				case "float":
					samps = floatDecode(fSeedWave.getEncodedBytes(), 
						fSeedWave.getNumSamples(),
						fSeedWave.getSwapBytes());
				break;
				case "32bit":
					samps = int32Decode(fSeedWave.getEncodedBytes(), 
						fSeedWave.getNumSamples(),
						fSeedWave.getSwapBytes());
				break;
				default:
					throw new IOException("LogicalRecord.getSamples:" + e.getMessage());
				}
			}
		}
		return samps;
	}
	/**
	 * get 64 bit samples
	 * @param b
	 * @param n
	 * @param swap
	 * @return
	 */
	float[] doubleDecode(byte[] b, int n, boolean swap)
	{
		float[] f = Prof.newFloat( n);
		for(int i=0; i<n; i++){
			int i8 = i*8;
			// Samples beyond the available bytes keep their allocated value instead of reading
			// past the array.
			if(i8 <= b.length - 8){
				f[i] = (float)ByteSwap.getBytesToDouble(b, i8, !swap);
			}
		}
		return f;
	}
	/**
	 * get 32 bit samples
	 * @param b
	 * @param n
	 * @param swap
	 * @return
	 */
	float[] floatDecode(byte[] b, int n, boolean swap)
	{
		float[] f = Prof.newFloat( n);
		for(int i=0; i<n; i++){
			int i4 = i*4;
			if(i4 <= b.length - 4){
				f[i] = ByteSwap.getBytesToFloat(b, i4, !swap);
			}
		}
		return f;
	}
	/**
	 * get 32 bit ints
	 * @param b
	 * @param n
	 * @param swap
	 * @return
	 */
	float[] int32Decode(byte[] b, int n, boolean swap)
	{
		float[] f = Prof.newFloat( n);
		for(int i=0; i<n; i++){
			int i4 = i*4;
			if(i4 <= b.length - 4){
				f[i] = ByteSwap.getBytesToInt(b, i4, !swap);
			}
		}
		return f;
	}

	/**
	 * make a unique idlent of the key
	 * @return
	 */
	public String getKey(){
		// Station, location, channel and network are joined in that order with no separator.
		return getStation() + getLocation() + getChannel() + getNetwork();
	}
	public void addPeakAmp(SeisCalendar cal, float peakAmp, float freq)
	{
		fPeakAmpBlockette = new Blockette200();
		
		fPeakAmpBlockette.setOnsetTime(cal);
		fPeakAmpBlockette.setSignalAmp(peakAmp);
		fPeakAmpBlockette.setSignalFrequency(freq);
		
	}
	public Blockette200 getPeakAmpBlockette()
	{
		return fPeakAmpBlockette;
	}
	public void setPeakAmpBlockette(Blockette200 block)
	{
		fPeakAmpBlockette = block;
	}
	public void addPPhase(SeisCalendar cal)
	{
		fPPhaseBlockette = new Blockette200();
		
		fPPhaseBlockette.setOnsetTime(cal);
		fPPhaseBlockette.setSignalAmp(0);
		fPPhaseBlockette.setSignalFrequency(0);
	}
	public Blockette200 getPPhaseBlockette()
	{
		return fPPhaseBlockette;
	}
	public void setPPhaseBlockette(Blockette200 block)
	{
		fPPhaseBlockette = block;
	}
	public static void main(String[] args) {
		//use a fixed filename, this printer is a debug utility
		String filename ="C:\\test\\swede.mseed";

		File f = new File(filename);

		try(InputStream is = FileFormat.getInputStream(f)){

			LogicalRecord record = new LogicalRecord();
			if(record.isThisFormat( is)){
				record.read( is);
				
				float[] samps = record.getSamples( 0);
				for(int i=0; i<samps.length; i++){
					if(i%10 == 0){
						System.out.println();
					}else{
						System.out.print(",");
					}
					System.out.print(samps[i]);
				}
			}else{
				System.out.println("Not a LogicalRecord");
			}
			
		}catch(IOException e){
			e.printStackTrace(System.out);
		}	
	}
	/**
	 * order records by start time
	 */
	public int compareTo(final Object o) {
		LogicalRecord rec = (LogicalRecord)o;
		// The difference is taken in long, and only its sign is returned. Records starting in the
		// same millisecond compare equal.
		long delta = getStartTime().getMillisec() - rec.getStartTime().getMillisec();
		if(delta < 0){
			return -1;
		}else if( delta > 0){
			return 1;
		}
		return 0;
	}
	public int getTimeCorrection() {
		return fHeader.getTimeCorrection();
	}
	public void setTimeCorrection(int tc) {
		fHeader.setTimeCorrection(tc);
	}

}
