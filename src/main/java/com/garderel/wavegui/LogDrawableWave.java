package com.garderel.wavegui;

import com.garderel.wave.Channel;
import com.garderel.wave.Waveform;

import java.awt.Color;
import java.awt.Component;

public class LogDrawableWave extends DrawableWave
{

	public LogDrawableWave ()
	{
	}
	
	public LogDrawableWave (Waveform wave, ChannelPanel chanpan)
        {
  	  fZeroPos = BOTTOMZERO;
  	  fStandardZeroPos = BOTTOMZERO;
  	  
  	  fChanPan = chanpan;
  	  fWave = (Waveform) wave.clone();
  	  
  	  if (fWave != null) {
  		  float floor = 0;
  		  for(int i=0; i<wave.getNumSamples(); i++)
  		  	{
  				float a = Math.abs(wave.getSamples()[i]);
  				if (a > 0 && (floor == 0 || a < floor)) floor = a;
  		    }
  		  if (floor == 0) floor = 1;
  		  for(int i=0; i<wave.getNumSamples(); i++)
  		  	{
  				// Zero samples take the log of the smallest non-zero magnitude.
  				fWave.getSamples()[i]=(float) Math.log(Math.max(Math.abs(wave.getSamples()[i]), floor));
  		    }
  		  makeWaves(fWave);
  		  setCorrection(0);
  		  setCorrectable(true);
  		  setZoomable(true);
  		  setColor(Color.BLUE);
  		  fDisplayPeak = fWave.getPeak();
	  }
        }
	
    /**
     * Adds a log-amplitude wave to each ChannelPanel in the panel whose channel has a waveform.
     */
    public static void install(SiteDataSetPanel sdsp)
    {
	  //First we get components from the site data set panel.
      Component [] pans = sdsp.getComponents();
      
      //Iterate through the channelPanels, skipping the last component.
      for (int i = 0; i < pans.length-1; i++) 
      {
		if(pans[i] instanceof ChannelPanel) 
	    {
	  	  //get the channelPanel and the channel and waveform.
	  	  ChannelPanel pan = (ChannelPanel) pans[i];
	  	  Channel chan = pan.getChannel();
	  	  Waveform wave = chan.getWaveform();
	  	  if (wave != null) 
	  	  {
	  	  	LogDrawableWave dw = new LogDrawableWave(wave, pan);
	  	  	pan.addDrawableWave(dw);
		  }
	   }
   	}
    } //public static void install(SiteDataSetPanel sdsp)  

} // class LogDrawableWave extends DrawableWave
