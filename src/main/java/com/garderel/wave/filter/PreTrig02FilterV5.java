/*
 * Applies the same fixed-point FIR scheme with a built-in 25-tap table. put stores each sample in
 * a circular history, and get sums history times taps newest-first and shifts the sum right by 32.
 * The Waveform overload builds a new output with the input's start time and sample interval and
 * streams every sample through.
 */
package com.garderel.wave.filter;

import com.garderel.wave.Waveform;

public class PreTrig02FilterV5 {

static int NUM_TAPS = 25;
static 	long[] FILTER_TAPS = {
	    -151036053, 199354313, 224857658,
	    -205574652, 161144139, -56134481,  50534316,  34006535,
	    -532342943,  15436001, -1180828801,  32709292, 2855343368L ,
	            32709292, -1180828801,  15436001, -532342943,  34006535, 
	             50534316, -56134481, 161144139, -205574652, 224857658,
	            199354313, -151036053
};
 
long[] _history = null;
int    _last_index = 0;

public PreTrig02FilterV5(){
	// The history starts at zero, so the first 24 outputs cover only part of the window.
	_history = new long [NUM_TAPS];
	for (int i = 0; i < NUM_TAPS; i++){
		_history[i] = 0;
	}
	_last_index = 0;
}

  void put(long input)
{
   _history[_last_index++] = input;

   if(_last_index == NUM_TAPS)
       _last_index = 0;
}


long get()
{
   long acc = 0;
   int index = _last_index;

   for (int i = 0; i < NUM_TAPS; i++)
   {
       index = index != 0 ? index-1 : NUM_TAPS-1;

       acc = acc + ((_history[index]) * (FILTER_TAPS[i]));
   };

   return acc >> 32;
}

 float filter(float sample)
{
   put((long)sample);   

   return get();
}

public Waveform filter(Waveform wave){
	int nsamps = wave.getNumSamples();
	int sps = wave.getIntSamplesPerSecond();
	Waveform w = new Waveform();	
	w.insertWaveformInfo(wave.getStartCalendar(), nsamps,Waveform.MILLION/sps);
	for (int i = 0; i < nsamps; i++){
		float s = filter(wave.getSample(i));
		w.setSample(i, s);
	}
	return w;
}

}
