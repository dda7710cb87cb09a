package com.garderel.fileformat.qcn;

import com.garderel.fileformat.WaveFormat;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.TimeSeries;
import com.garderel.wave.Waveform;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

// -- -- -- -- -- //
// QCNWaveFormat //
// -- -- -- -- -- //

public class QCNWaveFormat extends WaveFormat {

    private static final String TOKEN = ",";
    private static final int NUM_CHANNELS = 3;
    private static final String[] CHANNEL_NAMES = { "x", "y", "z" };

    // Tokenizer - used for reading the file
    private StringTokenizer _tokenizer = null;

    // Lists to hold the samples
	private final LinkedList<float[]> _samples = new LinkedList<float[]>();
	private final LinkedList<float[]> _paddedSamples = new LinkedList<float[]>();

	public QCNWaveFormat() {
		fFormatName = "QCN";
		fExtension = "txt";
	}

	public SiteDataSet getSiteDataSet() {
	    return getSiteDataSet(true);
	}
	
	public SiteDataSet getSiteDataSet(boolean readWaveform) {
		SiteDataSet sds = new SiteDataSet( "QCN" );
		LinkedList<TimeSeries> series = getTimeSeriesHeader();
		if ( series == null ) return sds;
		if ( readWaveform )
		    getTimeSeriesWaveform( series );
	    for ( TimeSeries ts : series ) {
	        sds.insertTimeseries( ts );
	    }
		return sds;
	}	
	
	/**
	 * Reads the next line and sets up the tokenizer.
	 * @param br BufferedReader to read the new line from.
	 * @return true if a new line wasn't EOF, false otherwise.
	 * @throws NullPointerException if br is null
	 */
	protected boolean newTokenLine( BufferedReader br )
	    throws NullPointerException
	{
	    String line = readLine( br );
	    if ( line == null ) return false;
	    _tokenizer = new StringTokenizer( line, TOKEN );
	    return true;
	}
	
	/**
	 * @return The next token on the current line or null if no more tokens exist.
	 */
	protected String nextToken() {
	    String token = null;
	    
        // Ignore tokens starting with '#'
        do {
            
            try {    
                token = _tokenizer.nextToken( TOKEN );
                
            } catch ( NoSuchElementException nsee ) {
                // Current header line completely read
                return null;                
            }
            
            if ( token != null ) token = token.trim();
        
        } while ( token != null && token.startsWith( "#" ) );
        
        return token;
	}

	public LinkedList<TimeSeries> getTimeSeriesHeader() {
	    String str;
	    int counter = 0;
		SeisCalendar cal = null;
		ByteArrayInputStream bis = new ByteArrayInputStream( fCache );
		BufferedReader br = new BufferedReader( new InputStreamReader( bis ) );
	    
		try {
		    
		    LinkedList<TimeSeries> series = new LinkedList<TimeSeries>();
		    
		    // Line 0 - Station Name
            newTokenLine( br );
		    if ( ( str = nextToken() ) != null && 
		            !str.equalsIgnoreCase( "Station Name" ) ) 
		        return null;
		    
		    // Line 0, token 1 - Station ID
            if ( ( str = nextToken() ) != null ) {
                for ( int i = 0; i < NUM_CHANNELS; ++i ) {
                    TimeSeries ts = new TimeSeries();
                    ts.fSiteName = str;
                    ts.fChannelName = CHANNEL_NAMES[i];
                    ts.fChannelSetName = "Acc";
                    series.addLast( ts );
                }                
            }
		    
		    // Line 1 - Channel Name
            newTokenLine( br );
		            
		    // Line 2 - Channel Location
            newTokenLine( br );
            
            // Line 3 - Units
            newTokenLine( br );
            
            // Line4 - Sampling rate
            newTokenLine( br );
            
            // Line 5 - start times
            newTokenLine( br );
            
            // Line 6 - Start Time
            newTokenLine( br );
            
		    // Line 6, token 0 - Start Time label
            if ( ( str = nextToken() ) != null && 
                    !str.equalsIgnoreCase( "Start Time" ) ) return null;
            
            // Line 6, token 1 - skipped
            if ( nextToken() == null ) return null;
            
            // Line 6, token 2 - skipped
            if ( nextToken() == null ) return null;
            
            // Line 6, token 3 - epoch time in seconds
            if ( ( str = nextToken() ) != null ) {
                double epochtime = Double.valueOf( str );
                SeisCalendar start = new SeisCalendar( (long)( epochtime * 1000.0 ) );
                for ( int i = 0; i < NUM_CHANNELS; ++i ) {
                    TimeSeries ts = series.get( i );
                    ts.fStartTime = start;                    
                }                
            }
            
            // Line 7 - Comments
            newTokenLine( br );
            
            // Line 8 - Column legend
            newTokenLine( br );
            
            // Line 9 - Data [time]
            float smallInterval = 1, prevTime = 0;
            while ( newTokenLine( br ) ) {
                
                boolean hasdata = true;                
                
                // Get one sample line using the current token line
                if ( ( str = nextToken() ) == null ) break;
            
                float[] data = new float[ 4 ];
                data[ 0 ] = Float.valueOf( str );
                if ( ( str = nextToken() ) == null ) break;
                
                data[ 1 ] = Float.valueOf( str );
                if ( ( str = nextToken() ) == null ) break;
                
                data[ 2 ] = Float.valueOf( str );
                if ( ( str = nextToken() ) == null ) break;
                
                data[ 3 ] = Float.valueOf( str );
                _samples.addLast( data );
                
                // This doesn't account for non-linear time indexing in the file sometimes
                float interval = data[ 0 ] - prevTime;
                prevTime = data[ 0 ];
                if ( interval <= 0 ) continue;
                smallInterval = ( interval < smallInterval ) ? interval : smallInterval;
                
                // No data remains for another sample
                if ( !hasdata ) break;                
            }
            
            // Pad the samples with zeros where approp.
            int samplesPerSec = (int) ( 1 / smallInterval );
            samplesPerSec = ( samplesPerSec < 10 ) ? samplesPerSec : ( samplesPerSec / 10 ) * 10;
            for ( int i = 0; i < _samples.size() - 1; ++i ) {
                float[] sample1 = _samples.get( i );
                float[] sample2 = _samples.get( i+1 );
                _paddedSamples.addLast( sample1 );
                int pad = Math.round( Math.abs( sample2[ 0 ] - sample1[ 0 ] ) *
                    samplesPerSec ) - 1;
                for ( int k = 0; k < pad; ++k ) {
                    float padTime = sample1[ 0 ] + pad / 100;
                    float[] padSample = new float[]
                            { padTime, 0, 0, 0 };
                    _paddedSamples.addLast( padSample );
                }
            }
            if ( !_samples.isEmpty() ) _paddedSamples.addLast( _samples.getLast() );

            int numberOfSamples = _paddedSamples.size();
            for ( int i = 0; i < NUM_CHANNELS; ++i ) {
                TimeSeries ts = series.get( i );
                ts.fNumSamples = numberOfSamples;
                ts.fMicrosecsPerSample = 1000000 / samplesPerSec;
            }
            
            return series;

		} catch ( NullPointerException npe ) {
		    return null;
		} catch ( NumberFormatException nfe ) {
		    return null;
		}
	}
	
    public void getTimeSeriesWaveform(LinkedList series) {
        TimeSeries[] ts = new TimeSeries[series.size()];
        if ( _paddedSamples == null || _paddedSamples.size() == 0 ) return;
        for ( int i = 0; i < series.size(); ++i ) {
            ts[i] = (TimeSeries) series.get( i );
            ts[i].fSamples = new float[_paddedSamples.size()];
        }
        for ( int i = 0; i < _paddedSamples.size(); ++i ) {
            float[] sample = _paddedSamples.get( i );
            for ( int k = 0; k < series.size(); ++k ) {
                ts[k].fSamples[i] = sample[k+1];
            }
        }
    }
	
    /**
     * Writes the first three channels of the first site as the x, y and z columns, in the lines
     * the reader takes: station, five header lines, the start time (epoch seconds in the fourth
     * field), a comment, the column legend, then one "time, x, y, z" line a sample.
     * @see com.garderel.fileformat.WaveFormat#write(com.garderel.wave.SiteDataSet, java.io.OutputStream)
     */
    @Override
    public void write(SiteDataSet sds, OutputStream os) throws IOException {
        SiteData sd = (SiteData) sds.getFirstChild();
        ArrayList<Channel> chans = sd.getChannels();
        Waveform[] waves = new Waveform[NUM_CHANNELS];
        for ( int i = 0; i < NUM_CHANNELS && i < chans.size(); ++i )
            waves[i] = chans.get( i ).getWaveform();
        if ( waves[0] == null ) throw new IOException( "QCN: no waveform to write" );
        SeisCalendar start = waves[0].getStartCalendar();
        double sps = waves[0].getDoubleSamplesPerSecond();
        writeStr( os, "Station Name, " + sd.getName() + fn );
        writeStr( os, "Channel Name, x, y, z" + fn );
        writeStr( os, "Channel Location, 0, 0, 0" + fn );
        writeStr( os, "Units, counts, counts, counts" + fn );
        writeStr( os, "Sampling Rate, " + sps + fn );
        writeStr( os, "Start Times, UTC" + fn );
        writeStr( os, "Start Time, " + start.getDateTimeText( 3 ) + ", UTC, "
                + String.format( Locale.ROOT, "%.3f", start.getMillisec() / 1000.0 ) + fn );
        writeStr( os, "Comments, none" + fn );
        writeStr( os, "Time, x, y, z" + fn );
        for ( int n = 0; n < waves[0].getNumSamples(); ++n ) {
            StringBuilder line = new StringBuilder( String.format( Locale.ROOT, "%.4f", n / sps ) );
            for ( Waveform w : waves ) {
                line.append( ", " ).append( w != null && n < w.getNumSamples() ? w.getSample( n ) : 0f );
            }
            writeStr( os, line.append( fn ).toString() );
        }
    }
    
    /**
     * Read the current file pointer line. If the line is empty, the method will continue
     * to read and return the first non-empty line found.
     * @param br BufferedReader to read from.
     * @return A non-null String if the end of the file hasn't been reached.
     * @throws NullPointerException if BufferedReader is null.
     */
    protected String readLine( BufferedReader br ) throws NullPointerException
    {
        String str = null;
        do {
            try {
                str = br.readLine();
            } catch ( IOException ioe ) {
                return null;
            }
            if ( str == null ) return null;
        } while ( str.length() == 0 );
        return str;
    }
    
	protected String constructFilename( InputStream is )
			throws IOException {
		BufferedReader br = new BufferedReader( new InputStreamReader(is) );
		br.mark( 10000 );
        read( is );
        SiteDataSet sds = getSiteDataSet(false);
		String name = getSRCFilename( sds ) + "." + fExtension;
		br.reset();
		return name;
	}
	
    protected void writeStr(OutputStream os, String str) throws IOException {
        os.write( str.getBytes() );
    }

	public static boolean isThisFormat(InputStream is) throws IOException {
		if (is.available() < 20 ) return false;
		
		is.mark(20);
		byte[] b = new byte[20];
		is.read(b);
		is.reset();
		
		// The first 20 bytes must start with 'Station Name'
		String str = new String(b);
		str = str.trim();
		return str.toUpperCase().startsWith( "STATION NAME" );		
	}

	public LinkedList getArrivals() {
	    return null;
	}
}
