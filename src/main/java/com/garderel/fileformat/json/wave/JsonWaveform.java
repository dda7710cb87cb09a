/*
 * Cuts a Waveform into one-second JsonWaveChunk objects for writing, and joins a JSON array of
 * chunks back into one float sample array. Call insert before append, because append walks
 * _chunks, which starts out null.
 */
package com.garderel.fileformat.json.wave;

import com.garderel.fileformat.json.Json;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Waveform;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**JsonWaveform class.
 *  A waveform stored as a JSON array of one-second chunks.
 */

public class JsonWaveform extends Json {
	public SeisCalendar _start = null;	
	public JsonWaveChunk[] _chunks = null;
	public int _secsPerChunk = 1;
	
	public JsonWaveform() {
		super();
	}

	public void insert(Waveform w, boolean zeroCorrect, boolean removeFlatlines) {

		_start = new SeisCalendar(w.getStartCalendar());
		_start.setMillisecOfSecond(0);
		SeisCalendar t = new SeisCalendar(_start);
				
		SeisCalendar lastSec = new SeisCalendar( w.getStopCalendar() );
		lastSec.setMillisecOfSecond(0);
		long lastMsec = lastSec.getMillisec();
		long firstMsec = _start.getMillisec();
		
		// The chunk count is the whole seconds between the truncated start and stop, plus 2; for
		// example, a start at 12.4 s and a stop at 14.7 s truncate to 12 and 14, giving 2+2=4
		// chunks.
		int n = (int)((lastMsec - firstMsec)/1000) + 2;
		
		ArrayList<JsonWaveChunk> chunks = new ArrayList<JsonWaveChunk>();
		int i;
		for(i=0; i<n; i++) {
			JsonWaveChunk chunk = new JsonWaveChunk();
			boolean isFlatline = chunk.insert(w, t, i, 1, i==0, zeroCorrect);
			// A chunk is kept if it has signal, or if flatlines are kept and it is not one of the
			// last two chunks, so those two are dropped whenever they are flat.
			if( isFlatline == false  || (removeFlatlines == false && i < n-2) ) {
				chunks.add(chunk);
			}
			t.addSeconds(1);
		}
		_chunks = chunks.toArray(new JsonWaveChunk[chunks.size()]);
	}
	
	public static float[] read(JSONArray arr) throws Exception {
		
		float[] samples = null;
		ArrayList<float[]> sampleses = new ArrayList<float[]>();
		float[] chunksamp;
		int total = 0;
		for(int i=0; i<arr.length(); i++) {
			JSONObject obj = arr.getJSONObject(i);
			if( obj == null ) continue;			
			chunksamp = JsonWaveChunk.read(obj);		
			if( chunksamp == null ) continue;
			sampleses.add(chunksamp);
			total += chunksamp.length;
		}
		
		// If no chunk gives samples, the result stays null rather than an empty array.
		if( total > 0 ) {
			samples = new float[total];
			int n = 0;
			for(float[] f : sampleses) {
				System.arraycopy(f, 0, samples, n, f.length);
				n += f.length;
			}
		}
		
		return samples;
	}
	
	@Override
	public void append(JSONStringer stringer) {
		stringer.array();
		int i;
		for(i=0; i<_chunks.length; i++) {
			if( _chunks[i] == null ) continue;
			_chunks[i].append(stringer);
		}
		stringer.endArray();
	}


}
