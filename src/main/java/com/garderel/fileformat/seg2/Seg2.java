package com.garderel.fileformat.seg2;

import com.garderel.fileformat.WaveFormat;
import com.garderel.util.Prof;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SortedChannels;
import com.garderel.wave.Waveform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Seg2 extends WaveFormat
{
    FileBlock _fb = new FileBlock();     
    ArrayList<TraceBlock> _traces = new ArrayList();
    
    public Seg2()
    {
        fFormatName = "SEG2";
        fExtension  = "seg2";    
    }    
    
    @Override
    public SiteDataSet getSiteDataSet() {
        SiteDataSet sds = new SiteDataSet(_fb._network);
        SiteData site = new SiteData(_fb._sitename);
        sds.addChild(site);
        
        ChannelSet cs = new ChannelSet("");
        site.addChild(cs);   
        
        //Make channels with waveforms
        Prof.log("start getSiteDataSet");
        for (TraceBlock t : _traces) {            
            String channame = String.format("%02d", t._chanNum) + t._direction + t._location;
            Channel chan = new Channel(channame);
            chan.setShortName((char)('0'+t._chanNum));
            cs.addChild(chan);
            
            //Make Waveform
            Waveform w = new Waveform();            
            long mps = (long) (1e6 * t._sampleInterval);
            w.insertWaveform(t._samples, _fb._start, t._samples.length, mps);
            chan.getWaveforms().addWave(w);
     
            //Define units and convert counts to physical units
            int unit = 0;
            switch (t._units)
            {
                case "a": unit = 3; break;
                case "v": unit = 2; break;
                case "d": unit = 1; break;
            }
            Prof.log("getSiteDataSet Wavesforms made");
                        
            chan.setUnits(unit);
            chan.setCountConverter(1.0f, 1.f/t._descaling, 1.0f, unit);
            
            // Textual info window for channel
            chan._infoTitle = "SEG2";
            chan._info = toHTML();
            Prof.log("fin getSiteDataSet");
        }        
        return sds;
    }
    
    //---------------------------------------------------------------------------------------------------------------------------------
    //Start every trace on a whole second and write the file block followed by the trace blocks
    @Override
    public void write(SiteDataSet sds, OutputStream os) throws IOException {
        //Remove any partial seconds at start of every waveform and trim SDS to latest start, earliest end of all waveforms
        trim(sds);
        
	SortedChannels chans = sds.getChannels();

        //Real start is latest start of any trace
        SeisCalendar start=null;
        for (Channel chan : chans) {
            SeisCalendar chanStart = chan.getStartCalendar();
            if (chanStart!=null && chanStart.getMicrosecOfSecond()>0) {
                chanStart.addSeconds(1);
                chanStart.setMicrosecOfSecond(0);
            }
            if (chanStart!=null && (start==null || chanStart.after(start)))
                start=chanStart;
        }
        sds.trim(start, sds.getStopCalendar()); //should be a no-op then        
        
        _fb.write(sds, chans, os);

        //Now write the trace blocks
        int i=0;
        TraceBlock t = new TraceBlock();
        for (Channel chan : chans) {
            i++; 
            t.write(sds, chan, i, os);
        }
    }
        
    @Override
    protected String constructFilename(InputStream is) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    //--------------------------------------------------------------------------
    @Override
    public void read(InputStream is) throws IOException {
        Prof.log("start read fileblock");
        _fb.read(is);
        Prof.log("readed fileblock: " + _fb);
        boolean ok=true;
        for (int i=0; i<_fb._numTraces && ok; i++) {
            TraceBlock t = new TraceBlock();
            try {
                t.read(is);
                _traces.add(t);   
                Prof.log("readed trace: " + t);
            } catch (Exception e) {
                ok = false;
            }             
        }
    }

    /**
     * Check the first few bytes of the given starter stream for SEG2 identifier
     * @param is
     * @return true if the stream starts with the SEG2 identifier
     */
    public static boolean isThisFormat(InputStream is) throws IOException {
        int avail=is.available();
        if (avail<2) 
            return false;
        is.mark(2);
        byte[] b = new byte[2];        
        is.read(b);
        is.reset();
        return (b[0]==(byte)0x55 && b[1]==(byte)0x3A);
    }    
    
    //--------------------------------------------------------------------------
    //Textual Information
    public String toHTML() {
        String s="<html><h2>FILE BLOCK</h2><font face=\"monospace\">" 
                + _fb.toString() + "</font>";
        for (TraceBlock t : _traces) {
            s+="<h2>TRACE BLOCK "+t._chanNum+"</h2><font face=\"monospace\">" 
                + t.toString() + "</font>";
        }
        //Replace \n with br
        s=s.replaceAll("\n", "<br>"); 
        return s;
    }
    
    public static int numSamples(Channel chan, SeisCalendar acqTime) {  
        acqTime.setMicrosecOfSecond(0);
        
        SeisCalendar fin = chan.getStopCalendar();
        long microsecs = fin.getMicrosec()-acqTime.getMicrosec();
        return (int) (microsecs/chan.getMicrosecsPerSample() );
    }    
    
    //Get latest second start, earliest second end.  i.e. only fully populated data
    //When saving data we can only start on the second;
    private void trim(SiteDataSet sds){     
        SeisCalendar start=null;      
        ArrayList<Channel> chans = sds.getChannelsNoSort();
        for (Channel chan : chans) {
            SeisCalendar chanStart = chan.getStartCalendar();
            if (chanStart!=null && chanStart.getMicrosecOfSecond()>0) {
                chanStart.addSeconds(1);
                chanStart.setMicrosecOfSecond(0);
            }
            if (chanStart!=null && (start==null || chanStart.after(start)))
                start=chanStart;
        }
        
        sds.trim(start, sds.getStopCalendar()); 
    }
}
