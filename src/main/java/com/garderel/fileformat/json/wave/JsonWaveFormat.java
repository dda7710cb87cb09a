package com.garderel.fileformat.json.wave;

import com.garderel.fileformat.WaveFormat;
import com.garderel.seismology.Arrival;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SortedChannels;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.AbstractList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**JsonWaveFormat class.
 *  Reads and writes a site data set as a JSON object holding a "channels" array
 *  followed by the arrivals.
 */

public class JsonWaveFormat extends WaveFormat {
		
	public boolean _zeroCorrect = true;
	public boolean _filter = true;
	
	public JsonWaveFormat() {
		super();
		fFormatName = "JSON Waveform";
		fExtension = "json";
	}
	
	@Override
	protected String constructFilename(InputStream inputstream) throws IOException {
		return "wave.json";
	}
	
	/**
	 * Reports a match only when at least 200 bytes are available, so shorter JSON files are never
	 * recognised; the stream must support mark/reset.
	 */
	public static boolean isThisFormat(InputStream inputStream) throws IOException {
		String text = null;
		int bytes = inputStream.available();
		if( bytes < 200 ) return false;

		// The stream is reset after the peek so the caller can still read the file from its start.
		inputStream.mark(200);
		byte[] b = new byte[200];
		inputStream.read(b);
		inputStream.reset();
		// Decoded with the platform default charset, which is enough for spotting the ASCII key
		// names.
		text = new String(b);

		// heuristic: look for the expected keys in the first 200 bytes
		return text.contains("\"channels\"") && text.contains("\"site\"") && text.contains("\"channame\"") && text.contains("\"channum\"");
	}
	
	@Override
	public SiteDataSet getSiteDataSet() {
		// Stays null and is returned as null when the cache fails to parse; the error is only
		// printed.
		SiteDataSet sds = null;
		
		try {			
			String text = new String(fCache, Charset.forName("UTF-8"));
			JSONObject json = new JSONObject(text);
			JSONArray arr = json.getJSONArray("channels");
			sds = JsonChannels.read(arr);	
			
		}catch( Exception ex ) {
			System.out.println(ex.getMessage());
			ex.printStackTrace(System.out);
		}
		
		return sds;
	}
	
	@Override
	public void write(SiteDataSet siteDataSet, OutputStream outputStream) throws IOException {
		
		AbstractList<Arrival> arr = siteDataSet.getArrivals();
		String json = getJson(siteDataSet,arr,_zeroCorrect,_filter); 
		byte[] bytes = json.getBytes(Charset.forName("UTF-8"));
		outputStream.write( bytes );
		outputStream.flush();
		// Closes the caller's stream, so nothing more can be written to it afterwards.
		outputStream.close();
	}	
	
	public static String getJson(SiteDataSet sds, AbstractList<Arrival> arrivals, boolean zeroCorrect, boolean filter) {
		// Uses epoch -1, keeps flatline chunks and passes no extras.
		return getJson(sds, arrivals, -1, zeroCorrect, filter,  false, null,null);
	}

	/**
	 * Return sds and arrivals as a JSON object string
	 * @param sds site data set whose channels are written
	 * @param arrivals arrivals written after the channels
	 * @param epochMsec epoch passed to the channel writer
	 * @return the JSON text
	 */
	public static String getJson(SiteDataSet sds, AbstractList<Arrival> arrivals, final long epochMsec, boolean zeroCorrect, boolean filter,
								 boolean removeFlatlines, String value1, String value2) {
		JsonChannels jchans = new JsonChannels();
		jchans.setEpoch(epochMsec);
		jchans.setExtras(value1,value2);
		SortedChannels chans = sds.getChannels();
		// Adding 500 before dividing by 1000 rounds the duration half up, e.g. 2499 gives 2 and
		// 2500 gives 3.
		jchans.insert(chans, 0, sds.getStartCalendar(), (int)((sds.getDuration() + 500)/1000), zeroCorrect, filter, removeFlatlines);

		JsonArrivals jarrs = new JsonArrivals();
		jarrs.insert(arrivals);
		
		JSONStringer stringer = new JSONStringer();
    	// Channels are appended before arrivals, both inside the same object.
    	stringer.object();
    	jchans.append(stringer);
    	jarrs.append(stringer);
    	stringer.endObject();
    	 	
    	return stringer.toString();
	}	
	

}
