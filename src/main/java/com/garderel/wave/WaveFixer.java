/*
 * Undoes wrap-around jumps in sample streams, working from a single pair of samples up through an
 * array, a channel's waveforms and every channel of an item. Each sample is compared with the
 * previous sample after that one has itself been corrected, so corrections carry forward through
 * an array in place.
 */
package com.garderel.wave;

import java.util.ArrayList;
import java.util.Iterator;

public class WaveFixer
{  static final float TOO_BIG = 30000.F;
   static final float BIGGEST = 32768.F;
   static final int   FIXCOUNT = 5;

   /**
    * Undo a wrap-around jump by trying shifts of multiples of 2*BIGGEST
    * and keeping the value closest to the previous sample.
    */
   public static float fix( float prevSample, float thisSample )
   {   float delta = Math.abs(thisSample - prevSample);
       // Jumps smaller than 30000 count as real signal and pass through unchanged.
       if(delta < TOO_BIG)
        return thisSample;
       
       float bestVal = thisSample;
       float bestDelta = delta;
       int i;
       float val;
       // Tries shifts of plus and minus 2*32768*i for i from 0 to 4 and keeps the closest value.
       // Example: prev 32000 and this -33000 give delta 65000; at i=1 the shift +65536 gives
       // 32536, delta 536, so 32536 is kept.
       for(i=0; i<FIXCOUNT; i++)
       {
            val = thisSample + (BIGGEST * i * 2F);
            delta = Math.abs(val - prevSample);
            if(delta < bestDelta)
            {  bestVal = val;
               bestDelta = delta;
            }
            val = thisSample - (BIGGEST * i * 2F);
            delta = Math.abs(val - prevSample);
            if(delta < bestDelta)
            {  bestVal = val;
               bestDelta = delta;
            }
       }
       return bestVal;
   }
   
   public static void fix( float[] samples )
   {
        // Starts at index 1 because the first sample has no predecessor; each step compares
        // against the already corrected samples[i-1].
        for(int i = 1; i < samples.length; i++)
        {
            samples[i] = fix( samples[i-1], samples[i] );
        }
   }
   
   /**
    * Fix channel
    */
   public static void fix( Channel chan )
   {
       Waveforms waves = chan.getWaveforms();
       if(waves != null && waves.size() > 0)
       {
           Iterator iter = waves.iterator();
           while(iter.hasNext())
           {
               Waveform wave = (Waveform)iter.next();
               fix(wave.getSamples());
           }
       }
   }
   
   /**
    * Fix all channels of the item
    */
    public static void fix( SeisItem item )
    {
        ArrayList<Channel> chans =  item.getChannelsNoSort();
        Iterator<Channel> iter = chans.iterator();
        while(iter.hasNext())
        {   Channel chan = iter.next();
            fix(chan);
        }

    }

}
