package com.garderel.vectorsumgui;

import com.garderel.util.Prof;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.CountConverter;
import com.garderel.wave.Waveform;

import java.util.ArrayList;

import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.XYDataset;

/*
 * X and Y data is stored in two arrays. The Series Key is the Site Name for the waveform.
 */
public class VectorSumXYDataset extends AbstractXYDataset implements XYDataset {

    /**
     * Scale applied to every vector sum; the plot labels the results in millimetre units.
     */
    private final static int MILLIMETERE = 1000;
    private float[] data = null;
    private float[] seconds = null;
    private float startSeconds = 0;
    private SeisCalendar startCal = new SeisCalendar();
    private int samples = 0;
    private String site = "Unknown";
    private float maxPeak = 0.0F;
    private float maxPeakTime = 0;
    /**
     * Defaults to one second per sample until it is read from the first channel.
     */
    private float microsecsPerSample = 1.0e+06f;
    /**
     * Constructor
     *
     * @param cs The channel set holding the three channels to sum.
     */
    public VectorSumXYDataset(ChannelSet cs) {
        // Only a set of exactly three channels is summed; anything else gives empty arrays and
        // zero samples.
        if(cs!=null && cs.getChannels().size()==3){
            ArrayList<Channel> channels = cs.getChannelsNoSort();

            // Find smallest number of samples amongst the three channels.
            samples = channels.get(0).getWaveform().getNumSamples();
            // The shortest waveform sets the count, so every index i is valid in all three
            // channels.
            for(int i=1;i<channels.size();i++){
                if(samples>channels.get(i).getWaveform().getNumSamples()){
                    samples = channels.get(i).getWaveform().getNumSamples();
                }
            }
            // The sample interval comes from the first channel only, so all three are taken to
            // share one rate.
            microsecsPerSample = channels.get(0).getMicrosecsPerSample();
            data = Prof.newFloat(samples);
            seconds = Prof.newFloat(samples);
            // The start becomes the latest getSecond value among the set and its three channels,
            // and startCal follows whichever supplied it.
            startSeconds = cs.getStartCalendar().getSecond();
            startCal = cs.getStartCalendar();
            
            Channel a1 = channels.get(0);
            Channel a2 = channels.get(1);
            Channel a3 = channels.get(2);
            
            // A missing channel or converter leaves zero samples, so the allocated arrays are
            // never read.
            if(a1==null || a2==null || a3 == null){
                samples = 0;
                return;
            }
            if(startSeconds < a1.getStartCalendar().getSecond()){
                startSeconds = a1.getStartCalendar().getSecond();
                startCal = a1.getStartCalendar();
            }
            if(startSeconds < a2.getStartCalendar().getSecond()){
                startSeconds = a2.getStartCalendar().getSecond();
                startCal = a2.getStartCalendar();
            }
            if(startSeconds < a3.getStartCalendar().getSecond()){
                startSeconds = a3.getStartCalendar().getSecond();
                startCal = a3.getStartCalendar();
            }
            
            CountConverter a1cc = a1.getCountConverter();
            CountConverter a2cc = a2.getCountConverter();
            CountConverter a3cc = a3.getCountConverter();
            
            if(a1cc==null || a2cc==null || a3cc==null){
                samples = 0;
                return;
            }
            float a1Zero = a1.getZeroOffset();
            float a2Zero = a2.getZeroOffset();
            float a3Zero = a3.getZeroOffset();

            Waveform a1Wave = a1.getWaveform();
            Waveform a2Wave = a2.getWaveform();
            Waveform a3Wave = a3.getWaveform();
            
            for(int i=0;i<samples;i++){
                // The zero offset is removed from the raw count before it is converted to units.
                float a1Sample = a1cc.getValue(a1Wave.getSample(i) - a1Zero);
                float a2Sample = a2cc.getValue(a2Wave.getSample(i) - a2Zero);
                float a3Sample = a3cc.getValue(a3Wave.getSample(i) - a3Zero);

                // Magnitude of the three components: 0.003, 0.004 and 0 give 0.005, which becomes
                // 5 after scaling.
                data[i] = (float) Math.sqrt(Math.pow(a1Sample, 2) + Math.pow(a2Sample, 2) + Math.pow(a3Sample, 2));
                data[i] *= MILLIMETERE;
                // At 10000 microseconds per sample, item 250 lies 2.5 seconds after startSeconds.
                seconds[i] = startSeconds + (float) (i * microsecsPerSample * 1e-6);
                // The strict comparison keeps the first sample that reaches the peak. If every sum
                // is zero, the peak and its time stay 0.
                if(data[i]>maxPeak){
                    maxPeak = data[i];
                    maxPeakTime = seconds[i];
                }
            }
        }
        else {
            samples = 0;
            data = new float[0];
            seconds = new float[0];
        }
    }

    /**
     * Returns the number of items in the specified series.
     *
     * @param series the series index (zero-based).
     *
     * @return The item count.
     */
    @Override
    public int getItemCount(int series) {
        // There is only one series, so the series index is ignored.
        return samples;
    }

    public int getItemCount() {
        return samples;
    }

    /**
     * Returns the number of series in the dataset.
     *
     * @return The series count.
     */
    @Override
    public int getSeriesCount() {
        return 1;
    }

    /**
     * Returns the key for a series.
     *
     * @param series the series index (in the range <code>0</code> to
     *<code>getSeriesCount()</code>).
     *
     * @return The key for the series.
     */
    @Override
    public Comparable getSeriesKey(int series) {
        return site;
    }

    /**
     * Returns the x-value for an item within a series.
     * @param series  the series index (zero-based).
     * @param item  the item index (zero-based).
     *
     * @return The x-value.
     */
    @Override
    public Number getX(int series, int item) {
        // The series index is ignored, and item must be below getItemCount().
        return (double) seconds[item];
    }

    /**
     * Returns the y-value for an item within a series.
     *
     * @param series  the series index (zero-based).
     * @param item  the item index (zero-based).
     *
     * @return The y-value.
     */
    @Override
    public Number getY(int series, int item) {		
        return  (double) data[item];
    }
    
    public float getMax(){
        return maxPeak;
    }
    
    public SeisCalendar getStartTime(){
        return startCal;
    }
    
    public float getMaxTime(){
        return maxPeakTime;
    }

}
