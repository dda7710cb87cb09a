/*
 * Runs waveform samples through a fixed-point FIR filter whose taps come from a text file when it
 * can be read, else from the built-in table. put stores each sample in a circular history and get
 * convolves it with the taps. The history carries over between calls, so successive waveforms are
 * filtered as one stream.
 */
package com.garderel.wave.filter;

import com.garderel.util.PropertyFile;
import com.garderel.wave.Waveform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;

public class PreTrig02Filter {

	static final String TAP_PATHSTR = PropertyFile.DEFAULT_EQSUITE_FOLDER+"geckofilter.txt";
	static final Path TAP_PATH = Paths.get(TAP_PATHSTR);

	int _decimateSps = 100;
	boolean _tapsRead = false;
	int _numTaps;
	
	long [] _filterTaps ={
			-19201166L, -1032125L,  36078277L,  62450944L,  34698319L,
			-36686255L, -80550889L, -41362288L, 46439870L,  89588111L, 
			48865566L, -10165785L, -5604657L, 43492667L, 37176189L, 
			-60194403L, -149426959L, -121171292L, -24711093L, -32489647L, 
			-202965757L, -341633591L, -186056035L,  262042040L, 663995108L, 
			663995108L, 262042040L, -186056035L, -341633591L, -202965757L, 
			-32489647L, -24711093L, -121171292L, -149426959L,   -60194403L, 
			37176189L, 43492667L, -5604657L, -10165785L,  48865566L,
			89588111L, 46439870L, -41362288L, -80550889L, -36686255L,  
			34698319L,  62450944L,  36078277L,  -1032125L, -19201166L
	};
    
    long[] _history = null;
    int    _last_index = 0;
	
    public PreTrig02Filter(){
		loadTaps();
    	// Set here rather than only in loadTaps, so it also matches the built-in taps when the
    	// file read fails.
    	_numTaps = _filterTaps.length;
    	_history = new long [_numTaps];
    	for (int i = 0; i < _numTaps; i++){
    		_history[i] = 0;
    	}
    	_last_index = 0;
    }

    void put(long input)
    {
        // _last_index always points one past the newest sample, wrapping to 0 at _numTaps.
        _history[_last_index++] = input;

        if(_last_index == _numTaps)
            _last_index = 0;
    }


    long get()
    {
        long acc = 0;
        int index = _last_index ;

        for (int i = 0; i < _numTaps; i++)
        {
            // Walks backward from the newest sample, so tap 0 weights the newest input; with
            // _last_index 2 and 50 taps, indices run 1, 0, 49, 48 and on.
            index = index != 0 ? index-1 : _numTaps-1;

            acc = acc + ((_history[index]) * (_filterTaps[i]));
        };

        // The arithmetic shift divides the sum by 2^32, rounding toward negative infinity.
        return acc >> 32;
    }
    
    float filter(float sample)
    {
        // The cast drops any fractional part of the sample before filtering.
        put((long)sample);   
        return get();
    }

	public Waveform filter(Waveform wave){
		Waveform w = (Waveform)wave.clone();		
		if (_numTaps > 0){
			int nsamps = w.getNumSamples();
			for (int i = 0; i < nsamps; i++){
				float s = filter(wave.getSample(i));
				w.setSample(i, s);
			}
		}		
		return w;
	}
	
	// the first numeric line of the tap file is the output rate, the rest are the taps
	public final void loadTaps(){
		if (!_tapsRead){
			try {
				List<String> ss = Files.readAllLines(TAP_PATH);
			    List<Long> ll = new LinkedList<>(); 
				_decimateSps = -1;
				for (String s: ss){
					s = s.trim();
					if (!s.startsWith("#")){
						if (s.length() > 0){
							s = s.replace(',', ' ').trim();
							// All commas and spaces are stripped, so each non-comment line must
							// hold one number.
							s = s.replaceAll(" ", "");
							try {
								long l = Long.parseLong(s);
								if (_decimateSps < 0){
									_decimateSps = (int)l;
								} else {
									ll.add(l);
								}
							} catch (NumberFormatException e){
								System.out.println("tretrig02Filter err: "+s+"  "+e.getMessage());
							}
						}						
					}
				}
				// A file holding only the rate line gives zero taps, and filter(Waveform) then
				// returns an unchanged copy.
				_numTaps = ll.size();
				_filterTaps = new long[_numTaps];
				for (int i = 0; i < _numTaps; i++){
					_filterTaps[i] = ll.get(i);
				}
			} catch (IOException ex) {
			}
		}
		// Set even when the read fails, so the file is never read again.
		_tapsRead = true;
	}
        
        public int getSps(){
            return _decimateSps;
        }
}
