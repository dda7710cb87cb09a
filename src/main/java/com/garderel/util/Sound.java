package com.garderel.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.Timer;

/**
 * Example startup
 * 
 *            Sound s = new Sound("/resources/alarm2.wav"); //path of the sound resource
 *            s.repeatPlay(5000, 17);  //time between beeps and number. (5000 = msec, 17 reps)
 *            
 *            
 *            s.stop();  at any time to stop the repeats.        
 */
public class Sound implements ActionListener
{

   private Timer _timer = null;
   private int _maxRepeats = 10;
   private URL _url = null;
   private int _repeatCounter = 0;
   
   public Sound(String urlPath)
   {
      // Resolved relative to Sound's package unless the path starts with "/". It is null if the
      // resource is missing.
      _url = Sound.class.getResource(urlPath);
   }

   public void repeatPlay(int intervalMillisecs, int maxRepeats)
   {
         stop();
         _maxRepeats = maxRepeats;
         _repeatCounter = 0;
         _timer = new Timer(intervalMillisecs, this);
         _timer.setRepeats(true);
         _timer.start();
   }
   public void play()
   {
      // Each play runs on its own thread so the Swing timer is not held up while audio opens.
      Thread thread = new Thread("sound thread") {
         @Override
         public void run() {
            try 
            {
               AudioInputStream audioIn = AudioSystem.getAudioInputStream(_url);
               Clip clip = AudioSystem.getClip();
               if(clip != null && audioIn != null) {
                  clip.addLineListener(new LineListener() {
                     @Override
                     public void update(LineEvent event) {
                        if (event.getType() == LineEvent.Type.STOP) event.getLine().close();
                     }
                  });
                  clip.open(audioIn);
                  audioIn.close();
                  clip.start();
               }
            }
            catch(IOException | LineUnavailableException | UnsupportedAudioFileException t) {
               LogFile.add("Noise fail.",t);
            } 
         }
      };
      thread.start();
   }

   @Override
   public void actionPerformed(ActionEvent ae)
   {
      // The first play comes one interval after repeatPlay. With maxRepeats 17 there are 17 plays,
      // then the 18th tick stops. The counter is reset by repeatPlay.
      if (_repeatCounter++ >= _maxRepeats) stop();
      else play();
   }

   public void stop()
   {
      if (_timer != null)_timer.stop();
   }
}
