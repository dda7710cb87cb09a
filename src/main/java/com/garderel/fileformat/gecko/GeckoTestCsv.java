package com.garderel.fileformat.gecko;

import com.garderel.fileformat.WaveFormat;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.TimeSeries;
import com.garderel.wave.Waveform;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * Reads test CSV files whose first line starts with "UTC". The header gives the start time and the
 * sample rate. Each sample column becomes one channel.
 */
public class GeckoTestCsv extends WaveFormat
{
    StringTokenizer fTokenizer = null;
    
    protected String _sitename = "GECKO";
    /**
     * Columns map to these names in order. Columns beyond the ninth are dropped.
     */
    static final String[] CHANNELNAMES = 
    {
        "E",
	"N",
	"V",
	"X",
	"Y",
	"Z",
	"A",
	"B",
	"C"
    };

     static final String NEWLINE = System.getProperty("line.separator");
    
    static final SeisFormat f02d = new SeisFormat("%02d");
    static final SeisFormat f03d = new SeisFormat("%03d");
    static final SeisFormat f3f = new SeisFormat("%.3f");
    
    /**
     * These defaults stand until parseFirstLine overwrites them.
     */
    int _sps = 100;
    double _gain = 1.0;
    SeisCalendar _cal = new SeisCalendar();
    
	/**
	 * Constructor for "empty" datareader
	 */
    public GeckoTestCsv()
    {
         super();
         fFormatName = "Gecko Test Cvs";
         fExtension = "csv";
    }
    /**
	 *  Returns an empty list of arrivals.
	 */
    public LinkedList getArrivals()
    {
	return new LinkedList();
    }
    /**
	 *  Get all sets from file, taking the sitename from the filename.
	 *  @param filename
	 */
    @Override
    public SiteDataSet getSiteDataSet(String filename) throws IOException
    {
        _sitename = getSitenameFromPath(filename);
        return super.getSiteDataSet(filename);
    }
    
    /**
	 *  Get all sets from file, taking the sitename from the filename.
	 *  @param f
	 */
    @Override
    public SiteDataSet getSiteDataSet(File f) throws IOException
    {
        _sitename =getSitenameFromPath(f.getName());
        return super.getSiteDataSet(f);
    }    
    /**
	 *  Get all sets from the cached data.
	 */
    @Override
    public SiteDataSet getSiteDataSet()
    {
	SiteDataSet sds = new SiteDataSet("GECKOTEST");
	ByteArrayInputStream bis = new ByteArrayInputStream(fCache);
	BufferedReader br = new BufferedReader(new InputStreamReader(bis));
	String line = readLine(br);
        boolean ok;
        float[] firstSamples = null;
        _numTokens = 0;
        // This sitename replaces any set by getSiteDataSet(String). Without a cached file it is
        // "GECKO".
        if (fFile != null)
        {
            _sitename = getSitenameFromPath(fFile.getName());
        }
        else
        {
            _sitename="GECKO";
        }
        
	ok = (line != null) && parseFirstLine(line);
        if (ok)
        {            
            // Lines starting with "Time" and lines shorter than 14 characters are skipped. The
            // first remaining line is the first data row.
            while (true)
            {
                line = readLine(br);
                if (line == null) break;
                if (line.startsWith("Time")) continue;
                if (line.length() < 14) continue;
                break;
            }
            // The first field of the first data row is a seconds offset added to the header start
            // time.
            float offset = (line == null) ? 0.0f : parseTimeOffset(line);
            _cal.addSeconds(offset);
            TimeSeries[] ts = null;
            while (line != null)
            {
                // Lines of 12 characters or fewer are ignored.
                if (line.length() > 12)
                {
                    float[] samples = parseSampleLine(line);
                    // The channel count is fixed by the first data row that parses.
                    if ((ts == null) && (samples != null))
                    {
                        ts = new TimeSeries[Math.min(samples.length,CHANNELNAMES.length)];
                        firstSamples = new float[ts.length];
                        for (int t = 0; t < ts.length; t++)
                        {
                            ts[t] = new TimeSeries();
                            ts[t].fSiteName = _sitename;
                            ts[t].fChannelName = CHANNELNAMES[t];
                            ts[t].fChannelSetName = "_";
                            // Integer division: 100 sps gives 10000 microseconds, while 300 sps
                            // truncates to 3333.
                            ts[t].fMicrosecsPerSample = 1000000/_sps;
                            ts[t].fSiteDataSetName = "GECKOTEST";
                            // Every series shares the same calendar object.
                            ts[t].fStartTime = _cal;
                            ts[t].fUnits = 0;
                            firstSamples[t] = samples[t];  // force values to start from zero.
                        }
                    }
                    // Rows whose column count differs from the first row are skipped.
                    if ((samples != null) && (Math.min(samples.length,CHANNELNAMES.length) == ts.length))
                    {
                        for (int s=0; ((s < samples.length) && (s < ts.length)); s++)
                        {
                            ts[s].appendSample(samples[s]-firstSamples[s]); // samples from zero.
                        }
                    }
                }
                line = readLine(br);

            } 
            // When the header fails to parse, an empty set is returned.
            for (TimeSeries t : (ts == null) ? new TimeSeries[0] : ts)
            {
                t.cleanupSamples();
                sds.insertTimeseries(t);
            }
        }
        return sds;
    }    
    //
    // The sitename is the first block of letters in the filename (without
    // directory and extension), upper-cased.
    //
    // if the path is null, return "GECKO" for use as sitename
    // 
    public static String getSitenameFromPath(String path) 
    {
    
        String name = "GECKO";
        if (path == null) return name;
        
        name = path;

        // without extension
        int pos = name.lastIndexOf('.');
        // A dot at index 0 or 1 is not treated as an extension, so ".csv" stays whole.
        if (pos > 1) name = name.substring(0,pos);
        // with leading directories removed.
        pos = name.lastIndexOf(File.separatorChar);
        // Directories are stripped only from names longer than 2 characters.
        if ((pos >= 0) && (name.length() > 2))
        {
            name = name.substring(pos+1);
        }  
        
        pos = 0;
        name = name.toUpperCase();
            
        // advance to first letter char.
        while ((pos < name.length()) && (!Character.isLetter(name.charAt(pos)))) pos++;
            
        int endPos = pos + 1;
            
        if (pos < name.length())
        {
            // advance endPos to the end of letter block
            while ((endPos < name.length()) && (Character.isLetter(name.charAt(endPos)))) endPos++;
            // return substring between letter marks.
            name = name.substring(pos,endPos);
        }

        return name;
    }    
    
    /**
	 * Writes the channels of the first site (at most nine) in the layout the reader takes: the
	 * "UTC" header with the start time, sample rate and gain in their fields, the column legend,
	 * then one line a sample with the seconds from the start first.
	 */
    @Override
    public void write(SiteDataSet sds, OutputStream os) throws IOException
    {
        SiteData sd = (SiteData) sds.getFirstChild();
        ArrayList<Channel> chans = sd.getChannels();
        int n = Math.min(chans.size(), CHANNELNAMES.length);
        Waveform[] waves = new Waveform[n];
        for (int c = 0; c < n; c++) waves[c] = chans.get(c).getWaveform();
        if (n == 0 || waves[0] == null) throw new IOException("GeckoTestCsv: no waveform to write");
        SeisCalendar start = waves[0].getStartCalendar();
        int sps = waves[0].getIntSamplesPerSecond();
        writeStr(os, "UTC " + start.getDay() + " " + start.getShortMonthText() + " " + start.getYear() + " "
                + f02d.form(start.getHour()) + ":" + f02d.form(start.getMinute()) + ":"
                + f3f.form(start.getSecond() + start.getMicrosecOfSecond() / 1e6)
                + " Site " + sd.getName() + " Channels " + n + " SampleRate= " + sps + " Gain= " + _gain
                + " Units counts" + NEWLINE);
        StringBuilder legend = new StringBuilder("Time");
        for (int c = 0; c < n; c++) legend.append(", ").append(CHANNELNAMES[c]);
        writeStr(os, legend + NEWLINE);
        for (int i = 0; i < waves[0].getNumSamples(); i++)
        {
            StringBuilder line = new StringBuilder(String.format("%10.3f", i / (double) sps));
            for (Waveform w : waves) line.append(", ").append(w != null && i < w.getNumSamples() ? w.getSample(i) : 0f);
            writeStr(os, line + NEWLINE);
        }
    }
    /***
     * Read one line, checking for comments and empty lines.
     */
    protected String readLine(BufferedReader br)
    {
        String line = null;
        while (true)
        {
            try
            {
                line = br.readLine();
            }
            catch (IOException ioe)
            {
                line = null;
            }
            if (line == null) return null;
            if (line.length() == 0) continue;
            if (line.startsWith("#")) continue;
            break;
        }
        return line;
    }
    
      /**
     * Construct a filename from the data read from the stream.
     */
    @Override
    protected String constructFilename(InputStream is)  throws IOException
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        br.mark(10000);
        this.read(is);
        SiteDataSet sds = this.getSiteDataSet();
        // The name comes from parsing the whole stream into a data set.
        String name = this.getSRCFilename(sds) + "." + fExtension;
        br.reset();
        return name;
    }    

    protected void writeStr(OutputStream os,String str) throws IOException
    {
        os.write(str.getBytes());
    }    
    /**
     * Is this the right reader to use, an object modelled after this method is likely 
     * to iterate over all formats by passing an InputStream object, this method will
     * return true if this is the proper file format to read the InputStream.
     */

    public static boolean isThisFormat(InputStream is)  throws IOException
    {
        // Needs at least 20 bytes available and a stream that supports mark. Only 5 bytes are
        // peeked, and the stream is reset so the caller still reads from the start.
        if (is.available() < 20) return false;
        is.mark(5);
        byte[] header = new byte[5];
        is.read(header);
        is.reset();		// reset stream to start
        String text = new String(header);
        
        //
        // delete any leading whitespace, then check that 
        // line starts with "UTC".
        //
        text = text.trim();
        if (text.startsWith("UTC"))
        {
            return true;
        }
        return false;
    } 
    
    ///////////////////////////////////////////
    //
    // Privates --------------------------------------------
    //
    ///////////////////////////////////////////
    
    private boolean parseFirstLine(String firstLine)
    {
        boolean ok = false;
        firstLine = firstLine.replace(',', ' ');
        firstLine = firstLine.replace('=', ' ');
        firstLine = firstLine.replace(':', ' ');
        String[] pieces = firstLine.split("\\s+");
        // the header fields are taken by position; the header line must
        // have more than 15 pieces.
        if (pieces.length > 15)
        {
            try 
            {
                int day = Integer.parseInt(pieces[1]);
                int month = SeisCalendar.parseMonth(pieces[2]);
                if (month == 0) throw new Exception("Bad Month:"+pieces[2]);                
                    
                int year = Integer.parseInt(pieces[3]);
                int hour = Integer.parseInt(pieces[4]);
                int minute = Integer.parseInt(pieces[5]);
                double second = Double.parseDouble(pieces[6]);
                _sps = Integer.parseInt(pieces[12]);
                
                _gain = Double.parseDouble(pieces[14]);

                _cal = new SeisCalendar();
                _cal.setYear(year);
                _cal.setMonth(month);
                _cal.setDay(day);
                _cal.setHour(hour);
                _cal.setMinute(minute);
                _cal.setSecond(second);
                
                ok = true;
            }
            catch (Exception e)
            {
                System.out.println("GeckTestCVS - Bad header: "+e.getMessage());
            }
        }
        return ok;
    }
    
    /**
     * Returns the first field in seconds, or 0 when it does not parse.
     */
    private float parseTimeOffset(String line)
    {
        line = line.replace(',',' ').trim();
        String[] pieces = line.split("\\s+");
        float f = 0.0f;
        if (pieces.length > 0)
        {
            try
            {
                f = Float.parseFloat(pieces[0]);
            }
            catch (Exception e)
            {
                f = 0.0f;
                System.out.println("Error in parseTimeOffset: " + pieces[0] + "  :"+e.getMessage());
            }
            
        }
        return f;
    }
    
    private int _numTokens = 0;
    private String[] _pieces = null;
    // the token count of the first line is used for all following lines
    private String[] split(String line) throws Exception
    {
        StringTokenizer toker = new StringTokenizer(line," ");
        if (_numTokens == 0)
        {
            _numTokens = toker.countTokens();
            _pieces = new String[_numTokens];            
        }
        for(int i=0; i<_numTokens; i++)
        {
            _pieces[i] = toker.nextToken();
        }
        return _pieces;
    }
    private static final String _space = " ";
    /**
     * The first token (time) is dropped and the rest are samples. An unparseable sample becomes 0.
     * Returns null when splitting fails or the line has only one token.
     */
    private float[] parseSampleLine(String line)
    {
        line = line.replace(',',' ').trim();        
        String[] pieces = null;
        try
        {
            pieces = split(line);
        }
        catch (Exception e)
        {
            return null;
        }
        float[] f = null;
        if (pieces.length > 1)
        {
            f = new float[pieces.length-1];
            for (int i=1; i < pieces.length; i++)
            {
                try
                {
                    f[i-1] = Float.parseFloat(pieces[i]);
                }
                catch (Exception e)
                {
                    f[i-1] = 0.0f;
                    System.out.println("Bad Sample: " + pieces[i] + "  "+e.getMessage());
                }
            }
        }
        return f;
    }
}
