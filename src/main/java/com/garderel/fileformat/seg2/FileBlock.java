/*
 * Reads and writes the descriptor block at the start of a SEG2 stream. read takes the 32-byte
 * header, the trace pointers and the free text up to the first trace, then derives the start time,
 * site and network names that Seg2.getSiteDataSet uses. write emits the same layout for a set of
 * channels. It computes each trace pointer from the sizes TraceBlock.write will produce later, so
 * Seg2.write calls it first and then writes the trace blocks in the same channel order.
 */
package com.garderel.fileformat.seg2;

import com.garderel.fileformat.ByteSwap;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SortedChannels;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileBlock {
    /**
     * Length of the text section that write emits, so the first trace pointer is 32 + 4 per trace
     * + 100; the four strings written take 31+28+14+15 = 88 of these bytes when the month text has
     * three letters.
     */
    static public int WRITE_TEXT_SIZE = 100;
    
    public int _fd = 0;
    public int _revision = 0;
    public int _tpSize = 0;  /* number of bytes used for space for trace pointers */
    public int _numTraces = 0;

    public int[] _tracePtr;   /* array of trace locations */

    public byte[] _terms = new byte[8];
    public byte _reserved[] = new byte[16];  
    public FreeText _block = new FreeText();
    public SeisCalendar _start;
    public String _sitename;
    public String _network;
    public String _units;
	
    //========================================
    public void read(InputStream is) throws IOException {
        // Four shorts, then 8 and 16 bytes, make up the 32-byte header that the text offset below
        // assumes.
        _fd = ByteSwap.getSwapShort(is);
        _revision = ByteSwap.getSwapShort(is);
        _tpSize = ByteSwap.getSwapShort(is);
        _numTraces = ByteSwap.getSwapShort(is);

        is.read(_terms);
        is.read(_reserved);

        if (_numTraces < 1)
            throw new IOException("Invalid number of traces (" + _numTraces + ")");
        _tracePtr = ByteSwap.getSwapInts(is, _numTraces);

        //Header is 32 bytes	
        //The free text section follows the header and the trace pointers, up to the first trace
        int pos = 32 + 4 * _numTraces;
        // For example, 3 traces end the pointers at byte 44, so a first pointer of 144 leaves 100
        // text bytes; a pointer inside that range is rejected.
        int txtLen = _tracePtr[0] - pos;
        if (txtLen < 0)
            throw new IOException("Invalid trace pointer (" + _tracePtr[0] + ")");
        _block.read(is, txtLen);
        
        //Obtain the TIME of the first trace, with defaults if missing
        String dateTxt=_block.find("ACQUISITION_DATE_UTC");
        // UTC keys are tried before plain ones. The date must be day/month/year, such as
        // 01/JAN/2000; fewer than three slash-separated parts throw
        // ArrayIndexOutOfBoundsException.
        if (dateTxt==null) {
            dateTxt=_block.find("ACQUISITION_DATE");
            if (dateTxt==null)
                dateTxt="01/JAN/2000";
        }
        String[] datePieces = dateTxt.split("/");
        int month = FreeText.getMonth(datePieces[1]);
        
        String timeTxt=_block.find("ACQUISITION_TIME_UTC");
        if (timeTxt==null) {
            timeTxt=_block.find("ACQUISITION_TIME");
            if (timeTxt==null)
                timeTxt="00:00:00";
        }       
        // Reorders to year-month-day, so 01/JAN/2000 with 00:00:00 becomes 2000-01-01 00:00:00.
        dateTxt=datePieces[2]+String.format("-%02d-", month)+datePieces[0]+" "+timeTxt;        
        _start = new SeisCalendar(dateTxt);        
        
        //Check for a "MICROSECONDS" also
        String microTxt = _block.find("ACQUISITION_TIME_MICROSECONDS_UTC");
        if (microTxt==null)
            microTxt = _block.find("ACQUISITION_TIME_MICROSECONDS");
        if (microTxt==null)
            microTxt="0";
        int micro=Integer.parseInt(microTxt);
        _start.setMicrosecOfSecond(micro);
        System.out.println(_start);
      
        _sitename =_block.find("STATION_NAME");
        if (_sitename==null)
            _sitename="0";

        _network =_block.find("NETWORK_NAME");        
        if (_network==null)
            _network="seg2";   
    }  
    
    public String toString() {
        String s="";
        s+="File Descriptor: "+_fd+"\n";
	s+="Revision: "+_revision+"\n";
	s+="Num Traces: "+_numTraces+"\n\n";
        s+=_block.toString();
        return s;
    }

    public void write(SiteDataSet sds, SortedChannels chans, OutputStream os) throws IOException {
        short id = 0x3a55;
        int numTraces = chans.size();
        
        ByteSwap.putSwapShort(id, os);   //SEG2 ID
        ByteSwap.putSwapShort((short) 0x0001, os);   //Revision Number
        
        // Cast to short, so the count wraps above 8191 traces; 8192 traces give -32768.
        short tracesSubBlockSize=(short) (numTraces*4);
        ByteSwap.putSwapShort(tracesSubBlockSize, os); //Number of bytes in the trace pointer sub-block
        ByteSwap.putSwapShort((short) numTraces, os); //Number of traces
        // These six bytes and the 18 zero bytes below complete the 32-byte header.
        ByteSwap.putByte((byte) 0x01,os);
        ByteSwap.putByte((byte) 0,os);
        ByteSwap.putByte((byte) 0,os);
        ByteSwap.putByte((byte) 0x01,os);
        ByteSwap.putByte((byte) 10,os);
        ByteSwap.putByte((byte) 0,os);

        //Output zeros for 18 bytes of reserved space
        ByteSwap.putSwapShort((short) 0,os);
        ByteSwap.putSwapInt(0,os);
        ByteSwap.putSwapInt(0,os);
        ByteSwap.putSwapInt(0,os);
        ByteSwap.putSwapInt(0,os);
        
        //Write Trace Block Pointers
        int traceBlockPos = 0;
        // Each pointer is the previous pointer plus the previous trace's descriptor size from
        // TraceBlock.writeSize plus 4 bytes per sample from Seg2.numSamples, which is what
        // TraceBlock.write emits. With two channels the first pointer is 32+8+100 = 140; a
        // 160-byte descriptor and 1000 samples put the second at 140+160+4000 = 4300.
        SeisCalendar acqTime = sds.getStartCalendar();
        int prevSamples=0, prevSize=0, chanIndex=0;
        for (Channel chan : chans) { 
            int sz,numSamples;
            if (traceBlockPos==0) {
                sz = 32 + tracesSubBlockSize + FileBlock.WRITE_TEXT_SIZE;
                traceBlockPos = sz;
                numSamples = 0;
            } else {
                numSamples = prevSamples;
                sz = prevSize + numSamples * 4; // byte array of number of samples (@4Bytes/sample)
                traceBlockPos += sz;
            }   
            prevSamples = Seg2.numSamples(chan, acqTime);
            // Pre-increment gives 1-based indexes, the same ones Seg2.write passes to
            // TraceBlock.write, so the CHANNEL_NUMBER text, and with it the size, agree.
            prevSize = TraceBlock.writeSize(chan, ++chanIndex);
            System.out.println("--" + chan.getDottedName() + " " + numSamples + " " + sz + " " + traceBlockPos);
            ByteSwap.putSwapInt(traceBlockPos, os);
        } 
       
        //write the text block
        ArrayList<String> txts = new ArrayList();
        SeisCalendar start=sds.getStartCalendar();
       
        String txt = String.format("ACQUISITION_DATE %02d/%s/%4d", start.getDay(), start.getShortMonthText(), start.getYear());
        txts.add(txt);
        txt = String.format("ACQUISITION_TIME %02d:%02d:%02d", start.getHour(), start.getMinute(), start.getSecond());
        txts.add(txt);
        txts.add("COMPANY SRC");
        txts.add("UNITS METERS");
        byte[] b = FreeText.getBytes(txts, WRITE_TEXT_SIZE);
        os.write(b, 0, b.length);

    }
}
