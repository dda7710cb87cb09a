/*
 * Converts the twelve integer colour settings of a WaveImageProps into java.awt.Color objects, one
 * public field per setting. The no-argument constructor delegates to the other one with props
 * built over a new PropertyFile.
 */
package com.garderel.webgui;

import com.garderel.props.WaveImageProps;
import com.garderel.util.PropertyFile;

import java.awt.Color;

/**
 * The colours of the archive images, one for each colour WaveImageProps names.
 */
public class WaveImageColours
{
   public Color background, text, line1, line2, hourLine, tenMinuteLine, minuteLine,
                noData, axis, autoLocation, location, arrival;

   /**
    * The defaults of WaveImageProps.
    */
   public WaveImageColours()
      {
      // Delegating keeps a single place where the fields are filled.
      this( new WaveImageProps( new PropertyFile() ) );
      }

   public WaveImageColours( WaveImageProps props )
      {
      // Color(int) reads each value as 0xRRGGBB and ignores the top byte, so every colour is
      // opaque; 0xFF0000, for example, gives red.
      background    = new Color( props.getBackgroundColour() );
      text          = new Color( props.getTextColour() );
      line1         = new Color( props.getLineColour1() );
      line2         = new Color( props.getLineColour2() );
      hourLine      = new Color( props.getHourLineColour() );
      tenMinuteLine = new Color( props.getTenMinuteLineColour() );
      minuteLine    = new Color( props.getMinuteLineColour() );
      noData        = new Color( props.getNoDataLineColour() );
      axis          = new Color( props.getAxisColour() );
      autoLocation  = new Color( props.getAutoLocationColour() );
      location      = new Color( props.getLocationColour() );
      arrival       = new Color( props.getArrivalColour() );
      }
}
