/*
 * Reads and writes one SEG2 trace block: a 32-byte header, a free text section and the sample
 * data. read parses the header and takes channel number, location, sample interval, descaling,
 * direction and units from the text, using defaults where a key is missing. It then decodes the
 * samples that Seg2.getSiteDataSet turns into waveforms. write emits a block for one channel from
 * the data set's start second. FileBlock.write also calls writeSize to place the trace pointers,
 * so both calls must use the same channel and index.
 */
package com.garderel.fileformat.seg2;

import com.garderel.fileformat.ByteSwap;
import com.garderel.util.Prof;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteDataSet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Trace Block Header
 * Each block consists of:
 * 1 2 byte ID
 * 2 2 byte size of the trace descriptor block (header plus free text)
 * 3 4 byte dataSize (samples * bytes Per Sample)
 * 4 4 byte number samples
 * 5 1 byte sample format code
 * 6 19 bytes reserved
 * N free text block
 * N bytes data
 */
public class TraceBlock
{
    static public int WRITE_HEAD_SIZE = 32;
    static public int WRITE_TEXT_SIZE = 128;
    /**
     * 160 bytes is the smallest descriptor written; writeSize grows it when the text needs more.
     */
    static public int WRITE_SIZE = WRITE_HEAD_SIZE+WRITE_TEXT_SIZE;
    
    /**
     * Both tables are indexed by format code; read accepts codes 0 to 5, but codes 0, 3 and 5
     * throw once any sample is decoded.
     */
    static String[] FORMATNAME = { "NULL", "16bit INT", "32bit INT", "20bit SEGD", "32bit FLOAT", "54 bit FLOAT" };    
    static int[] SAMPLESIZE = { 0, 2, 4, 0, 4, 8 };
    
    public int _id = 0;
    public int _size = 0;
    public int _dataSize = 0;
    public int _numSamples = 0;
    public int _format = 0;
    public byte[] _reserved = new byte[19];
    public FreeText _freeText = new FreeText();
    public float[] _samples = null;
    public int _chanNum = 0;
    public int _location = 0;
    public double _sampleInterval = 0;
    public float _descaling = 0;
    public String _direction = "";
    public String _units = "";
    public String _dottedName = "";
    
    public void read(InputStream is) throws IOException {
        _id = ByteSwap.getSwapShort(is);
        _size = ByteSwap.getSwapShort(is);
        _dataSize = ByteSwap.getSwapInt(is);
        _numSamples = ByteSwap.getSwapInt(is);
        _format = is.read();
        if (_format < 0 || _format >= SAMPLESIZE.length)
            throw new IOException("Sample format not supported (" + _format + ")");
        if (_dataSize < 0)
            throw new IOException("Invalid trace data size (" + _dataSize + ")");
        if (_numSamples < 0)
            throw new IOException("Invalid number of samples (" + _numSamples + ")");

        new DataInputStream(is).readFully(_reserved);

        //Free Text
        int txtSize = _size - 32;
        if (txtSize < 0)
            throw new IOException("Invalid trace descriptor size (" + _size + ")");
        _freeText.read(is, txtSize);
        
        //Only care about few items from free text..if they exist
        //Channel number: default to 0
        String str=_freeText.find("CHANNEL_NUMBER");
        if (str==null)
            str="0";
        _chanNum = Integer.parseInt(str);
        
        //Receiver Location: default to 0
        str=_freeText.find("RECEIVER_LOCATION");
        if (str==null)
            str="0";
        //Location may be followed by other text; keep only the leading number
        _location = (int) Float.parseFloat(str.split(" ")[0]);
        
        // The default 0.00001 s becomes 10 microseconds per sample in Seg2.getSiteDataSet.
        str=_freeText.find("SAMPLE_INTERVAL");
        if (str==null)
            str="0.00001";
        _sampleInterval = Double.parseDouble(str);

        str=_freeText.find("DESCALING_FACTOR");
        if (str==null)
            str="1";
        _descaling = Float.parseFloat(str);
        
        _direction = _freeText.find("REGISTRATION_DIRECTION");
        if (_direction==null)
            _direction="";
        
        _units = _freeText.find("SCALE_UNIT");
        if (_units==null)
            _units="U";
        // Lowercased so Seg2.getSiteDataSet can match "a", "v" or "d"; the default "u" matches
        // none of them and leaves unit 0.
        _units=_units.toLowerCase();
        
        _dottedName = _freeText.find("CHANNEL_NAME");
        
        /* Process data section */
	byte[] b = new byte[_dataSize];
	new DataInputStream(is).readFully(b);
		
        _samples=Prof.newFloat(_numSamples);
	int snum=0;
        // Stops at the end of the data, before a partial sample, or once _numSamples values are
        // filled; 4000 bytes of 32-bit ints with 1200 expected samples fill only the first 1000
        // entries.
        for (int i = 0; i < _dataSize && i + SAMPLESIZE[_format] <= _dataSize && snum < _numSamples; i += SAMPLESIZE[_format]) {
            switch (_format) {
                case 1: //INT16
                    short s = ByteSwap.getBytesToSwapShort(b[i], b[i + 1]);
                    _samples[snum] = s;
                    break;
                case 2: //INT32
                    int s2 = ByteSwap.getBytesToSwapInt(b[i], b[i + 1], b[i + 2], b[i + 3]);
                    _samples[snum] = s2;
                    break;
                case 4: //Float32
                    float s3 = ByteSwap.getBytesToSwapFloat(b[i], b[i + 1], b[i + 2], b[i + 3]);
                    _samples[snum] =  s3; 
                    break;
                case 0:
                case 3:
                case 5: //double
                    throw new IOException("Sample format not supported (" + _format + ")");
            }
            snum++;
        }        
        System.out.printf("Finished Reading %d samples.  Expected %d.\n", snum, _numSamples);
    }
    
    public String toString() {
        String s="";
        s+= "ID = " + _id+"\n";
        s+= "Num Samples = " + _numSamples+"\n";
        s+= "Format = " + FORMATNAME[_format] + " (" + _format + ")\n\n";
        s+= _freeText.toString();
        return s;
    }   
  
    void write(SiteDataSet sds, Channel chan, int chanIndex, OutputStream os) throws IOException {
        SeisCalendar acqTime=sds.getStartCalendar();
        // numSamples spans from the data set's start second to the channel's stop; any shortfall
        // in recorded samples becomes preSamples at the front.
        int numSamples = Seg2.numSamples(chan, acqTime);
        int numRecorded = chan.getNumSamples();
        int preSamples = numSamples-numRecorded;
                       
        //Write the header values
        char id = 0x4422;
        ByteSwap.putSwapShort((short) id, os);
        int size = writeSize(chan, chanIndex);
        // Must equal the size FileBlock.write used when placing this channel's pointer.
        ByteSwap.putSwapShort((short) size, os);

        int dataSize= numSamples * 4;
        ByteSwap.putSwapInt(dataSize, os);

        ByteSwap.putSwapInt(numSamples , os);
        // Code 2 means 4 bytes per sample, matching dataSize; the zero byte, short and four ints
        // that follow are the 19 reserved bytes.
        ByteSwap.putByte((byte)2, os); //32bit INT samples
        ByteSwap.putByte((byte)0, os);

        ByteSwap.putSwapShort((short)0, os);
        ByteSwap.putSwapInt(0, os);
        ByteSwap.putSwapInt(0, os);
        ByteSwap.putSwapInt(0, os);
        ByteSwap.putSwapInt(0, os);
        
        
        //Construct the text portion of header
        System.out.println("**"+chan.getDottedName()+" "+numSamples+" "+preSamples);        
        byte[] b = FreeText.getBytes(texts(chan, chanIndex), size - WRITE_HEAD_SIZE);
        os.write(b, 0, b.length);
       
        float[] samples=chan.getWaveform().getSamples();
        // The first preSamples slots repeat the first recorded value, so 1000 samples with 995
        // recorded write samples[0] five times and then samples[0..994]; the int cast truncates
        // toward zero.
        for (int i=0; i<numSamples; i++) {
            int samp;
            if (i<preSamples) {
                samp = (int) samples[0]; //Set samples to be first available value
            } else {
                samp = (int) samples[i-preSamples];
            }
            ByteSwap.putSwapInt(samp, os); 
        }
    }  

    //Construct the text portion of header
    static ArrayList<String> texts(Channel chan, int chanIndex) {
        ArrayList<String> txts = new ArrayList();
        String txt="CHANNEL_NUMBER " + chanIndex;
        txts.add(txt);
        double delay=0;
        txt = String.format("DELAY %.6f", delay);
        txts.add(txt);
        double sampleInterval = chan.getMicrosecsPerSample()/1e6;
        txt = String.format("SAMPLE_INTERVAL %.6f", sampleInterval);
        txts.add(txt);
        txts.add("TRACE_TYPE SEISMIC_DATA");
        // CHANNEL_NAME sits inside the NOTE string after a newline, so both form one
        // NUL-terminated string.
        txts.add("NOTE \n CHANNEL_NAME "+chan.getDottedName());
        return txts;
    }

    //Trace descriptor block size: WRITE_SIZE, or more when the text needs it (a multiple of 4, as SEG-2 asks)
    static int writeSize(Channel chan, int chanIndex) {
        int len = 0;
        for (String txt : texts(chan, chanIndex))
            len += txt.getBytes().length + 3;
        // Counts each string as its text plus 3 bytes, as FreeText.getBytes lays it out, rounds up
        // to a multiple of 4 and adds the header. With index 1, a 0.010000 s interval and a
        // 10-character name, the text is 122 bytes, rounded to 124, which gives 156, so 160 is
        // used; a 20-character name gives 164.
        return Math.max(WRITE_SIZE, WRITE_HEAD_SIZE + (len + 3) / 4 * 4);
    }
}
