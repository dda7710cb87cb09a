/*
 * Reads and writes CSS arrival tables, with one text line per pick, and converts them to and from
 * the system's Arrival and SiteDataSet objects. The class plays two roles. An instance used as the
 * format holds row instances in fCssArrivals, and each row instance carries the parsed column
 * fields. Reading runs readAll, which calls read(String) for each line. Writing runs addArrival,
 * which calls setArrival for each pick, and then toString for each row. getSiteDataSet turns the
 * held rows back into WaveArrival picks.
 */
package com.garderel.fileformat.css;

import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.sud.MS_TIME;
import com.garderel.seismology.Arrival;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.WaveArrival;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.AbstractList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class CssArrival extends WaveFormat
{
    //---------------------------------------------------------  
    protected double time;
    protected float amp;
    protected float per;
    protected float logat;
    protected float coda;
    protected float seaz;
    protected float slow;
    protected float ema;
    protected float dist;
    protected long date;
    protected long arid;
    protected long ftid;
    protected long chid;
    protected long wfid;

    protected String sta;
    protected String chan;
    protected String dig;
    protected String qual;
    protected String phase;
    protected String fm;
    protected String stype;
    protected String clip;
    protected String auth;
    protected String remark;

    /**
     * Rows held when this instance acts as the format. read replaces this list, and
     * write(SiteDataSet, OutputStream) clears and refills it.
     */
    LinkedList<CssArrival> fCssArrivals = new LinkedList<CssArrival>();

    //---------------------------------------------------------  
    public CssArrival()
    {
        fFormatName = "CSS";
        fExtension = "arrival";
    }

    //---------------------------------------------------------  
    public void setArrival(Arrival arr)
    {
        // Milliseconds to seconds, so 1500 ms becomes 1.5.
        time = arr.getTime().getMillisec() / 1000.0;
        if (arr.amplitude > 0)
            amp = arr.amplitude;
        else
            amp = -1;
        // Period is the reciprocal of frequency, so 4 Hz gives 0.25 s. A zero or negative
        // frequency stores -1, which getSiteDataSet skips when converting back.
        if (arr.frequency > 0)
            per = 1/arr.frequency;
        else
            per = -1;
        logat = -999;
        coda = -1;
        seaz = -1;
        slow = -1;
        ema = -1;
        dist = -1;
        // Year times 1000 plus day of year, so day 32 of 2005 gives 2005032.
        date = arr.getTime().getYear() * 1000 + arr.getTime().get(Calendar.DAY_OF_YEAR);

        arid = -1;
        ftid = -1;
        chid = -1;
        wfid = -1;

        sta = arr.getSiteCode();
        chan = "bz";
        dig = "_";
        // Blank text columns become "_" because read splits on whitespace. An empty field would
        // vanish and shift every later column.
        qual = "" + arr.getOnset();
        if (qual.length() == 0 || qual.equals(" "))
          qual = "_";
        phase = arr.getPhaseName();
        fm = "" + arr.getFirstMotion();
        if (fm.length() == 0 || fm.equals(" "))
          fm = "_";
        stype = "_";
        clip = "_";
        // This writes "__" into the caller's Arrival as well as into this row.
        if (arr.pickerInitials == null)
          arr.pickerInitials = "__";
        auth = arr.pickerInitials;
        remark = "eqSuite";
    }

    //---------------------------------------------------------  
    public SiteDataSet getSiteDataSet()
    {
        SiteDataSet sds = new SiteDataSet("CSS");

        // Only rows held in fCssArrivals are converted, so a row instance, whose own list is
        // empty, yields an empty set.
        for (CssArrival cssArr : fCssArrivals)
        {
            WaveArrival arr = new WaveArrival();
            arr.setSiteCode(cssArr.sta);
            // After read or setArrival, fm and qual hold at least one character, so charAt(0) has
            // a character to take.
            arr.setFirstMotion(cssArr.fm.charAt(0));
            arr.setOnset(cssArr.qual.charAt(0));
            arr.setPhase(cssArr.phase);
            MS_TIME ms = new MS_TIME(cssArr.time);
            arr.setTime(ms.getSeisCalendar());
            // Period back to frequency, so 0.25 s gives 4 Hz. The -1 placeholder leaves the
            // WaveArrival value unset.
            if (cssArr.per > 0.)
                arr.frequency = 1.f/cssArr.per;
            if (cssArr.amp > 0.)
                arr.amplitude = cssArr.amp;

            // Only picks that isPS accepts, or whose phase starts with "F", are kept. All others
            // are dropped.
            if (arr.isPS() || arr.phase.startsWith("F"))
            {
                sds.addArrival(arr, arr.getSiteCode());
            }
        }
        return sds;
    }

    /* (non-Javadoc)
     * @see com.garderel.fileformat.WaveFormat#read(java.io.InputStream)
     */
    public void read(InputStream is) throws IOException
    {
        // Replaces any rows held before instead of appending to them.
        fCssArrivals = readAll(is);
    }

    /* (non-Javadoc)
     * @see com.garderel.fileformat.WaveFormat#write(com.garderel.wave.SiteDataSet, java.io.OutputStream)
     */
    public void write(SiteDataSet sds, OutputStream os) throws IOException
    {
        AbstractList arrs = sds.getArrivals();
        Iterator iter = arrs.iterator();

        // Rows from earlier calls are discarded, so the output holds only this set's picks.
        fCssArrivals.clear();
        while (iter.hasNext())
        {
            Arrival arr = (Arrival) iter.next();
            this.addArrival(arr);
        }

        write(os);
    }

    /* (non-Javadoc)
     * @see com.garderel.fileformat.WaveFormat#write(java.io.OutputStream)
     */
    public void write(OutputStream os) throws IOException
    {
        Iterator iter = fCssArrivals.iterator();
        while (iter.hasNext())
        {
            CssArrival css = (CssArrival) iter.next();
            String str = css.toString();
            // Bytes use the platform default charset, as String.getBytes() does when given no
            // argument.
            os.write(str.getBytes());
        }
    }

    //---------------------------------------------------------  

    public String toString()
    {
        // Columns are fixed-width, separated by one space and ended by CRLF. If each pattern fills
        // exactly its width, phase starts at byte 39 (8+1+15+1+6+1+2+1+1+1+1+1), which
        // isThisFormat relies on.
        String str = new String();
        str += new SeisFormat("%8d").form(date) + " ";
        str += new SeisFormat("%15.3f").form(time) + " ";
        str += new SeisFormat("%-6s").form(sta) + " ";
        str += new SeisFormat("%-2s").form(chan) + " ";
        str += new SeisFormat("%1s").form(dig) + " ";
        str += new SeisFormat("%1s").form(qual) + " ";
        str += new SeisFormat("%-8s").form(phase) + " ";
        str += new SeisFormat("%-2s").form(fm) + " ";
        str += new SeisFormat("%10.1f").form(amp) + " ";
        str += new SeisFormat("%7.2f").form(per) + " ";
        str += new SeisFormat("%7.2f").form(logat) + " ";
        str += new SeisFormat("%6.1f").form(coda) + " ";
        str += new SeisFormat("%7.2f").form(seaz) + " ";
        str += new SeisFormat("%7.2f").form(slow) + " ";
        str += new SeisFormat("%7.2f").form(ema) + " ";
        str += new SeisFormat("%7.2f").form(dist) + " ";
        str += new SeisFormat("%1s").form(stype) + " ";
        str += new SeisFormat("%1s").form(clip) + " ";
        str += new SeisFormat("%8d").form(arid) + " ";
        str += new SeisFormat("%8d").form(ftid) + " ";
        str += new SeisFormat("%8d").form(chid) + " ";
        str += new SeisFormat("%8d").form(wfid) + " ";
        str += new SeisFormat("%-15s").form(auth) + " ";
        str += new SeisFormat("%-30s").form(remark) + "\r\n";
        return str;
    }
    //---------------------------------------------------------  

    public void clear()
    {
        fCssArrivals.clear();
    }

    /**
     * Each pick becomes its own row instance, and that row's own fCssArrivals list stays empty.
     */
    public void addArrival(Arrival arr)
    {
        CssArrival css = new CssArrival();
        css.setArrival(arr);
        fCssArrivals.add(css);
    }
    /**
     * derive standard filename from filedata
     * @param is InputStream
     * @return String
     */
    protected String constructFilename(InputStream is)
        throws IOException
    {
        //use first arrival in CSS file to construct filename

        is.mark(10000);

        // Parsing consumes the stream. is.reset() afterwards restores it only if the stream
        // supports mark and the read stayed within the 10000-byte limit.
        LinkedList<CssArrival> arrs = readAll(is);

        Iterator iter = arrs.iterator();
        String name;
        if (iter.hasNext())
        {
            CssArrival arr = (CssArrival) iter.next();
            // Seconds back to milliseconds. The name is the first row's date-time text, a space,
            // the station code and ".arrival".
            SeisCalendar cal = new SeisCalendar( (long) (arr.time * 1000));
            name = cal.getDateTimeText("-", false, 0) + " " + arr.sta + "." +
                fExtension;
        }
        else
        {
            // A stream with no parsable row gives "empty.arrival".
            name = "empty." + fExtension;
        }
        is.reset();
        return name;
    }

    //---------------------------------------------------------  
    boolean read(String str)
    {
        // Tokens split on spaces, tabs, commas and line ends, and are taken in the same column
        // order that toString writes.
        StringTokenizer toker = new StringTokenizer(str, " \t,\n\r");
        try
        {
      date = Long.parseLong(toker.nextToken());
      time = Double.parseDouble(toker.nextToken());
      sta = toker.nextToken();
      chan = toker.nextToken();
      dig = toker.nextToken();
      qual = toker.nextToken();
      phase = toker.nextToken();
      fm = toker.nextToken();
      amp = Float.parseFloat(toker.nextToken());
      per = Float.parseFloat(toker.nextToken());
      logat = Float.parseFloat(toker.nextToken());
      coda = Float.parseFloat(toker.nextToken());
      seaz = Float.parseFloat(toker.nextToken());
      slow = Float.parseFloat(toker.nextToken());
      ema = Float.parseFloat(toker.nextToken());
      dist = Float.parseFloat(toker.nextToken());
      stype = toker.nextToken();
      clip = toker.nextToken();
      arid = Long.parseLong(toker.nextToken());
      ftid = Long.parseLong(toker.nextToken());
      chid = Long.parseLong(toker.nextToken());
      wfid = Long.parseLong(toker.nextToken());
      auth = toker.nextToken();
      // Switching the delimiters to line ends returns the rest of the line as the remark, leading
      // space included. A line that ends right after auth has no remark and is rejected.
      remark = toker.nextToken("\n\r");
            return true;
    }
        catch (java.util.NoSuchElementException nsee)
        {
            // A failed row keeps the fields parsed before the error, but readAll drops it because
            // read returns false.
            System.out.println("bad wfdisc element:" + nsee.getMessage() +
                " | " + str);
            return false;
        }
        catch (java.lang.NumberFormatException nfe)
        {
            System.out.println("bad number format in wfdisc:" + nfe.getMessage() +
                " | " + str);
            return false;
        }
    }

    /**
     * does is contain data in this file format
     * @param is InputStream
     * @return boolean
     * @throws IOException
     */
    public static boolean isThisFormat(InputStream is) throws IOException
    {
        // At least 80 bytes are needed. The checks below read bytes 0-8 and 39-42.
        if (is.available() < 72+8)
            return false;
      //check date field for valid data
      is.mark(50);
        // Date column plus its separator. trim removes the spaces around the number.
        byte[] b = new byte[9];
        is.read(b);
        is.reset();
        String str = new String(b).trim();
        long n;
        try
        {
          n = Long.parseLong(str);
    }
    catch (NumberFormatException nfe)
    {
      return false;
      }
      //date must be a plausible yyyyddd value
      if (n < 1700000 || n > 2900000)
        return false;
        //the field at byte 39 must not be an integer
        is.mark(50);
        // Byte 39 is where phase starts in toString's layout. A phase name fails Long.parseLong,
        // so the data passes; an integer at that position rejects it.
        is.skip(39);
      b = new byte[4];
        is.read(b);
      is.reset();
        str = new String(b).trim();
      try
      {
          n = Long.parseLong(str);
          return false;
    }
    catch (NumberFormatException nfe)
    {
          return true;
      }
    }

    //---------------------------------------------------------  
    public static LinkedList<CssArrival> readAll(File wfdiscFile) throws IOException
    {
        // A null file gives null, not an empty list.
        if (wfdiscFile == null)
            return null;
        String arrPath = wfdiscFile.getAbsolutePath();
        int dotPos = arrPath.lastIndexOf('.');
        if (dotPos > 0)
        {
            // Replaces everything after the last dot, so /data/ev1.wfdisc becomes
            // /data/ev1.arrival. A path with no dot past position 0 is opened unchanged.
            arrPath = arrPath.substring(0, dotPos + 1) + "arrival";
        }
        FileInputStream fis = new FileInputStream(arrPath);
        try
        {
            return readAll(fis);
        }
        finally
        {
            // The stream opened here is closed here, even when parsing throws.
            fis.close();
        }
    }

    /**
     * Lines that read(String) rejects are skipped, and the caller's stream is left open.
     */
    public static LinkedList<CssArrival> readAll(InputStream is) throws IOException
    {
        BufferedReader d
            = new BufferedReader(new InputStreamReader(is));
        LinkedList<CssArrival> lines = new LinkedList<CssArrival>();
        String str;
        do
        {
            str = d.readLine();
            if (str != null)
            {
                CssArrival arr = new CssArrival();
                if (arr.read(str))
                    lines.add(arr);
            }
        }
        while (str != null);
        return lines;
    }

}
