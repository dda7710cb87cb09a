package com.garderel.wavegui;

import com.garderel.gui.Dpi;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;
import com.garderel.util.TimespanUser;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.WaveArrival;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.Iterator;

import javax.swing.JPanel;

/**  A panel that draws a timeline for plotting seismic data.
 */

public class TimeLine extends JPanel implements TimespanUser {
  final static float fBorderGapY = 0; // pixels

  float fXRange = 0;

  SeisCalendar fStartTime = new SeisCalendar(0L);
  long fMicrosecs = 0;
  double fPixelsPerMicrosec = 0.0;

  int _pixelsPerSec = 0;

  Color fForeColor = Colours.getForeground();
  Color fBackColor = Colours.getBackground();
  
  static float _sm = Dpi.sizeMultiplier();

  // After scaling ourselves to the Dpi actual pixel size, we must tell
  // any computations that are done during printing, that we printed at
  // "normal" pixel spacing on the page.
  static final Font fPrintArrivalFont = new Font("Monospaced", Font.PLAIN, (int) (7 * _sm));                                              
  static final Font fArrivalFont = new Font("Monospaced", Font.PLAIN, (int) (10 * _sm));
  static final Font PRINTFONT = new Font("SansSerif", Font.PLAIN, 6);
  static final Font PLAINFONT = new Font("SansSerif", Font.PLAIN, (int) (10 * _sm));
  static final Font BOLDFONT = new Font("SansSerif", Font.BOLD, (int) (10 * _sm));
  static final Font ARRIVALFONT = new Font("Monospaced", Font.PLAIN, (int) (10 * _sm));
  protected Font fPlainFont = PLAINFONT, fBoldFont = BOLDFONT;
  protected Font fBigBoldFont = ARRIVALFONT;

  float fSMinusP = Float.MIN_VALUE;
  float fFINMinusP = Float.MIN_VALUE;

  SiteDataSet fSiteDataSet = null;
  boolean fPrinting = false;

  /**
   * Computed once at class load from the Dpi multiplier; a multiplier of 1.5 gives 66 pixels.
   */
  public static int TIMELINE_HEIGHT = (int) (44 * _sm);


  BufferedImage _snapshot = null;
  private int fXOffset = 0;

  Channel _selectedChannel = null;
  String _timeWarning = null;

  SiteDataSetPanel _sdsPanel=null;
  private boolean _localTimestamp = false;

  /**
   * Copied once from SiteDataSetPanel at construction.
   */
  float fXZero = SiteDataSetPanel.fXZero;


  /**
   * Create a TimeLine with colors from Colours class. Colours are set to
   * Colours.getForeground() and Colours.getBackground().
   * @param sdsPanel SiteDataSetPanel that is using this time line.
   */
  public TimeLine(SiteDataSetPanel sdsPanel) {
    Dimension s = new Dimension(0, TIMELINE_HEIGHT);
    this.setMinimumSize(s);
    this.setPreferredSize(s);
    // The large maximum width lets layouts stretch the timeline sideways, while the height stays
    // fixed.
    s = new Dimension(99999, TIMELINE_HEIGHT);
    this.setMaximumSize(s);
    this.setBackground(fBackColor);
    this.setBorder(null);
    _sdsPanel = sdsPanel;
  }

  /**
   * Create a TimeLine and explicitly set colors.
   * @param sdsPanel SiteDataSetPanel that is using this time line.
   * @param dark boolean - if true, colors should be dark background.
   */
  public TimeLine(SiteDataSetPanel sdsPanel, boolean dark) {
    this(sdsPanel);
    // These colours replace the defaults after the first constructor has run; paintComponent fills
    // with fBackColor, so they apply from the next paint.
    fForeColor = Colours.getForeground(dark);
    fBackColor = Colours.getBackground(dark);
  }
  /**
   * Create a TimeLine with given time range.
   * @param sdsPanel SiteDataSetPanel that is using this time line.
   * @param start SeisCalendar the time at the left side of the timeline.
   * @param
   * millisecs The width in milliseconds.
   */

  public TimeLine(SiteDataSetPanel sdsPanel, SeisCalendar start, int millisecs) {
    _sdsPanel = sdsPanel;
    if (start != null) {
      this.setStartCalendar(start);
      // The long literal keeps the product from overflowing int; 3,600,000 ms becomes 3.6e9
      // microseconds. fXRange is still 0 here, so the scale stays 0 until setSize is called.
      this.setDurationMicrosecs(millisecs * 1000L);
      
    }
    
    Dimension s = new Dimension(0, TIMELINE_HEIGHT);
    this.setMinimumSize(s);
    this.setPreferredSize(s);
    s = new Dimension(99999, TIMELINE_HEIGHT);
    this.setMaximumSize(s);
  } // constructor

  public Color getBackColor() {return fBackColor;}

  /**
   * Derives the scale from the panel width less fXZero and the right gap. Example: width 1100,
   * fXZero 80, right gap 20 gives fXRange 1000; over 60,000,000 microseconds that is about 1.67e-5
   * pixels per microsecond, so _pixelsPerSec is 16.
   */
  public void setSizeParams() {
    Dimension d = this.getSize();
    fXRange = d.width - fXZero - rightGap();
    // With fMicrosecs at 0, this double division gives Infinity, or NaN when fXRange is also 0,
    // rather than throwing. The int cast below then gives Integer.MAX_VALUE or 0.
    fPixelsPerMicrosec = (double)fXRange / (double)fMicrosecs;
    _pixelsPerSec = (int) (fPixelsPerMicrosec * 1000000);
  }

  private int rightGap() {
    int right = 0;
    if (_sdsPanel != null) {
      right = _sdsPanel.fBorderGapXRight;
    }
    return right;
  }

  private int leftGap() {
    int left = 0;
    if (_sdsPanel != null) {
      left = _sdsPanel.fBorderGapXLeft;
    }
    
    return left;
    }

  public void setSelectedChannel(Channel c) {_selectedChannel = c;}

  public void setSize(Dimension d) {
    super.setSize(d);
    setSizeParams();
  }

  public void setSize(int x, int y) {
    super.setSize(x, y);
    setSizeParams();
  }
  
  /** Set the start time for the timeline drawing for entire site data set.
   @param cal SeisCalendar the time at the left edge of the timeline.
   */
  public final void setStartCalendar (SeisCalendar cal) { 
  // A new SeisCalendar is built from cal rather than keeping cal itself; null clears the start.
  if (cal == null) {
    fStartTime = null;
  }
  else {
    fStartTime = new SeisCalendar(cal);
  }
  }

  /** Set the duration of the timeline for a given set of seismic data.
   @param ms the number of microseconds covered by the timeline.
   */
  public final void setDurationMicrosecs(long ms) {
    fMicrosecs = ms;
    fPixelsPerMicrosec = (double)fXRange / (double)fMicrosecs;

    _pixelsPerSec = (int) (fPixelsPerMicrosec * 1000000);
  }

  public void setPrinting() {fPrinting = true;}

  /**
   * Get the time at the left edge of this time line
   * @return the SeisCalendar at the left edge of drawing.
   */
  public SeisCalendar getStartCalendar() { 
    // A null start is replaced by a new SeisCalendar moved back one minute and kept, so later
    // calls return that same object.
    if (fStartTime == null) {
      fStartTime = new SeisCalendar();
      fStartTime.addMinutes(-1);
    }
    return fStartTime;
  }

  /**
   * Get the time at the right edge of this time line
   * @return the SeisCalendar at the right edge of drawing.
   */
  public SeisCalendar getStopCalendar() {
    SeisCalendar cal = new SeisCalendar(fStartTime);
    cal.addMicroseconds(fMicrosecs);
    return cal;
  }


  /**
   * Paints into a reusable off-screen snapshot, then copies it to the screen. When printing, it
   * draws straight into the printer graphics instead and leaves the snapshot untouched.
   * setCursorPos and setSelectionRange copy the snapshot under their overlays, so it must hold the
   * latest timeline.
   */
  public void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;

    int w = this.getWidth();
    int h = this.getHeight();

    // A snapshot of the wrong size is dropped and rebuilt, so a resize never copies a stale or
    // clipped image.
    if (_snapshot != null) {
      int snapw = _snapshot.getWidth();
      int snaph = _snapshot.getHeight();
      if (snapw != w || snaph != h) {
        _snapshot.flush();
        _snapshot = null;

      }
    }

    Graphics2D snapG;
    if (fPrinting) {
      snapG = g2;
    } else {
      if (_snapshot == null) {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getDefaultScreenDevice();
        GraphicsConfiguration config = device.getDefaultConfiguration();

        _snapshot = config.createCompatibleImage(w, h, Transparency.OPAQUE);
      }
      snapG = _snapshot.createGraphics();
    }

    snapG.setColor(fBackColor);
    snapG.fillRect(0,0, w, h);

    drawTimeline(snapG);
    // drawArrivals returns at once unless printing, so arrival text appears only on printed
    // output.
    drawArrivals(snapG);
    if (!fPrinting) {
      snapG.dispose();
      drawSnapshot(g2);
    }
    // The printing flag lasts for one paint only; setPrinting must be called again before each
    // printed page.
    fPrinting = false;
  }

  public void drawSnapshot(Graphics2D g) {
    if (g != null && _snapshot != null) {
      // Drawn shifted by fXOffset, as are the cursor and selection overlays.
      g.drawImage(_snapshot, fXOffset, 0, null);
    }
  }

  public void paint(Graphics g) {
    super.paint(g);

  }

  public float microsecOffsetToX (long msec) {
    // x = fXZero + scale * offset; at 1.67e-5 px/µs, an offset of 30,000,000 µs lies 500 pixels
    // right of fXZero.
    return fXZero + (float)(fPixelsPerMicrosec * msec);
  }

  public float timeToX (SeisCalendar start, SeisCalendar time) {
        long delta = time.getMicrosec() - start.getMicrosec();

    return microsecOffsetToX(delta);

  }


  public void setSiteDataSet(SiteDataSet sds) { fSiteDataSet = sds; }

  /**
   * Returns "" when the site has no arrivals; drawArrivals skips such sites. Times are seconds
   * from the data set start truncated to the whole minute; an arrival at 12:34:56.78 with data
   * starting 12:34:10 prints "P=56.78".
   */
  String getSiteArrivalString(SiteData sd) {
    AbstractList arrs = (AbstractList) sd.getArrivals();
    Iterator iter = arrs.iterator();
    if(!(iter.hasNext())) {
      return "";
    }

    String str = " " + sd.getName() + " ";
    SeisCalendar start = new SeisCalendar(fSiteDataSet.getStartCalendar());
    start.setSecond(0.0);
    long startMsecs = start.getMicrosec();
    WaveArrival pArr = null;
    WaveArrival sArr = null;
    WaveArrival fArr = null;
    while (iter.hasNext()) {
      WaveArrival arr = (WaveArrival) iter.next();
      // Phase names match case-insensitively. A later arrival of the same phase replaces the
      // earlier one for the S-P and dur values.
      if (arr.getPhaseName().equalsIgnoreCase("P")) pArr = arr;
      if (arr.getPhaseName().equalsIgnoreCase("S")) sArr = arr;
      if (arr.getPhaseName().equalsIgnoreCase("F")) fArr = arr;
      long arrMsecs = arr.getTime().getMicrosec();
      long delta = arrMsecs - startMsecs;
      float secs = ((float)delta)/1000000f;

      String arrStr = arr.getPhaseName() + "=" + SeisFormat.f2.form(secs) + " ";

      str += arrStr;
    } // while arrivals

    // S-P and dur are reported only when a P arrival exists.
    if (pArr != null) {
      if (sArr != null) {
        long diff = sArr.getTime().getMicrosec() - pArr.getTime().getMicrosec();
        double secs = (double)diff / 1000000.0;
        str += "S-P=" + SeisFormat.f2.form(secs) + " ";
      } // diff S-P

      if (fArr != null) {
        long diff = fArr.getTime().getMicrosec() - pArr.getTime().getMicrosec();
        double secs = (double)diff / 1000000.0;
        str += "dur=" + SeisFormat.f2.form(secs) + " ";
      } // diff FIN-P

    } // not null Parr

    return str;
  } // getSiteArrivalString



  void drawArrivals(Graphics2D g) {
    if (!fPrinting) return;
    if (fSiteDataSet == null) return;

    if (fSiteDataSet.getChildren() == null) return;

    g.setFont(fPlainFont);
    String dateStr = this.getStartCalendar().getDateTimeText("-", true, 1);
    // Arrival text starts 8 pixels right of the start date label, measured in the plain font.
    int startPoint = (int)g.getFontMetrics().getStringBounds(dateStr,g).getWidth() + 8;
    g.setColor(Color.black);
    if (fPrinting) g.setFont(fPrintArrivalFont);
    else g.setFont(fArrivalFont);
    // Use a 0.1 thick pen for a thin line when printing
    Stroke oldStroke = g.getStroke();
    BasicStroke stroke = new BasicStroke(0.1f);
    g.setStroke(stroke);

    Iterator iter = fSiteDataSet.getChildren().values().iterator();

    // Arrivals of three sites per line.
    int counter = 0;
    int lineNo = 0;
    String bigStr = "";
    while (iter.hasNext()) {
      SiteData sd = (SiteData) iter.next();
      String aStr = getSiteArrivalString(sd);
      if (aStr.length() > 0) {
        counter++;
        bigStr += aStr;     // concatenate arrivals for three sites into one line
        // Three sites with arrivals make one line; each further line is 10 pixels lower, starting
        // at baseline 30.
        if (counter > 2) {  
          g.drawString(bigStr, startPoint, 30.0f + lineNo*10);  
          counter = 0;
          lineNo++; 
          bigStr = ""; 
        }
      }
    }
    // Print any leftovers
    if (bigStr.length() > 0) {
      // Draws the last line when the site count is not a multiple of three.
      g.drawString(bigStr, startPoint, 30.0f + lineNo*10);  
    }
    
    g.setStroke(oldStroke);
  } 


  /**
   * Reused on every drawTimeline call, which overwrites them each time.
   */
  private final SeisCalendar _startDraw = new SeisCalendar();
  private final SeisCalendar _finDraw = new SeisCalendar();
  private final SeisCalendar _tickCal = new SeisCalendar();


  /**
   * Draw the time line for one horizontal line (one site + horizontal component)
   * @param g Graphics2D drawing class.
   */
  void drawTimeline(Graphics2D g) {
    if (fSiteDataSet == null) return;
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);    
    
    String tzTxt = " " + fSiteDataSet.getDisplayTimeZoneText();

    // The zone offset is in hours and may be fractional; -3.5 gives -210 minutes.
    int tzMinutes = (int)(fSiteDataSet.getDisplayTimeZoneOffset()*60.0);
    int stopX = (int)(fXZero+fXRange);

    // Draw line from fXZero to fXZero + fXRange with tick marks.
    // Get start and stop, adjust for time zone.
    // Convert milliseconds to pixels.

    g.setColor(fForeColor);
    g.setStroke(new BasicStroke(1.0f));

    g.drawLine((int)fXZero, 0, stopX, 0);

    // Both ends are shifted by the display zone offset only for labelling. x positions are
    // measured from the shifted _startDraw, so the shift cancels out of the tick positions.
    _startDraw.set(getStartCalendar());
    _finDraw.set(getStopCalendar());

    _startDraw.addMinutes(tzMinutes);
    _finDraw.addMinutes(tzMinutes);

    long duration = _finDraw.getMillisec() - _startDraw.getMillisec();

    // Choose the tick interval and label level from the duration and set
    // _tickCal to the first tick. Actual plotting occurs in the loop below.

    // dayLabel -4, hourLabel -3, minLabel -2, 10minLabel -1, minute labels 0 and up
    int secLabel = -2; // Label level, see above
    // Tick Interval in seconds.
    long ticInterval = 1;

    // The first tick may be pulled back before the start by the blocks below. Such ticks are
    // skipped in the loop because their x lies left of fXZero.
    _tickCal.set(_startDraw); // copy startdraw to tick calendar
    _tickCal.setMillisecOfSecond(0); // truncate to whole second of start
    _tickCal.addSeconds(1); // first whole second after start
    
    // The blocks below run from coarsest to finest and are not exclusive. Each later match
    // overrides ticInterval, secLabel and the first tick, so for a 20 minute span the 50 minute
    // block wins. Keep the thresholds in descending order.
    if (duration > (1000L*60L*60L*24L*7L)) { // more than a week
      int days = (int) (duration / (1000L*60*60*24)); // # days
      float maxTicks = 20; // Get the number of day ticks that is not too many or too few
      secLabel = -4; // Enable tick and label every day
      // Keeps about 20 day ticks at most; 30 days gives ceil(1.5) = 2, so 172,800 seconds per
      // tick.
      ticInterval = 60*60*24* (int) Math.ceil(days/maxTicks); // # seconds per tick
      _tickCal.setHour(0);
      _tickCal.setMinute(0);
      _tickCal.setSecond(0); // Set tick to 00:00:00 of start date
    }
    if (duration <= (1000L*60L*60L*24L*7L)) { // up to a week
      int days = (int) duration / (1000*60*60*24); // Get # days
      secLabel = -3;
      ticInterval = 60*60* days; // # seconds per tick
      int hr = _tickCal.getHour();
      // Integer division floors the hour to a multiple of three; hour 14 becomes 12.
      hr = 3*(hr/3); // Start tick on a multiple of three hours at 00:00
      _tickCal.setHour(hr);
      _tickCal.setMinute(0);
      _tickCal.setSecond(0);
    } 
    if (duration <= (1000L*60L*60L*48L)) {
      secLabel = -2; // Enable labels every hour
      ticInterval = 60*60; // # seconds per tick
      _tickCal.setMinute(0);
      _tickCal.setSecond(0);
    }

    if (duration <= (1000L*60L*60L*12L)) {
      secLabel = -1;  // Enable labels every ten minutes
      ticInterval = 60*10; // # seconds per tick
      int minute = _startDraw.getMinute();
      minute = 10*(minute/10); // Set tick to every ten minutes at 00:00
      _tickCal.setMinute(minute);
      _tickCal.setSecond(0);
    }

    if (duration <= (1000L*3600*3)) { // 3 hours
      secLabel = 0;  // Enable labels every five minutes
      ticInterval = 60 * 5; // # seconds per tick
      int minute = _startDraw.getMinute();
      minute = 10*(minute/10); // Start tick on a multiple of ten minutes
      _tickCal.setMinute(minute);
      _tickCal.setSecond(0); 
    }

    if (duration <= (1000L*50*60)) { // 50 minutes
      int minute;
      // If the width is small, use five minute ticks
      if (fXRange < 1100) {
        secLabel = 0;
        ticInterval = 60*5;
        minute = _startDraw.getMinute();
        minute = 5*(minute/5); // Set tick to five minutes
        
      }
      else {
        secLabel = 0; // Enable labels every minute
        ticInterval = 60; // # seconds per tick
        minute = _startDraw.getMinute();
      }

      _tickCal.setMinute(minute);
      _tickCal.setSecond(0);
    }

    // 15 minutes or less: ten second ticks
    if (duration <= (1000L*15*60)) {
      // Both branches use 10 second ticks; the width only decides whether second ticks are shown
      // at all.
      secLabel = 2;
      if (fXRange < 880) {
        secLabel = 0; // No second ticks or labels
        ticInterval = 10;
      } else {
        secLabel = 2; // Ten second ticks
        ticInterval = 10; // # seconds per tick
      }
    }
    if (duration <= (1000L*5*60)) { // 5 minutes
      secLabel = 3; // Enable ten second labels
      ticInterval = 10; // # seconds per tick
      if (fXRange < 880) {
        secLabel = 2; // Ten second ticks without labels
      }
    }
    if (duration <= (1000L*3*60)) { // 3 minutes
      secLabel = 3; // Enable ten second labels
      ticInterval = 5; // # seconds per tick
    }
    if (duration <= (1000L*30)) { // 30 seconds
      secLabel = 4; // Enable labels every second
      ticInterval = 1; // # seconds per tick
    }
    

    if (fPrinting) {
    }



   Line2D line = new Line2D.Float();
    // There are a couple of different coordinate systems, the 2D device coordinates,
    //  the transformed coordinates from translateX, but also the pixels from zero
    //  maybe in user space after calling g.setTransform().
    int eighteen = (int)(18 * _sm); // These are the "normal" pixel height of text drawing
    int twenty = (int)(20 * _sm);
    // Ticks are drawn only before the stop time, so no tick lands on the right end mark.
    while (_tickCal.before(_finDraw)) {
      g.setFont(fPlainFont);
      if (fPrinting) g.setFont(PRINTFONT);
      float xPos = timeToX(_startDraw, _tickCal);

      float yOffset = eighteen; //Offset for tick mark labels under short ticks

      // Don't draw ticks left of the start of the axis.
      if (xPos >= SiteDataSetPanel.fXZero) { 
        int sec = _tickCal.getSecond();
        // Label levels: above 0 draws 30 second labels, above 1 draws 10 second ticks, above 2
        // draws their labels, and 4 labels every second. Short ticks need 2 or more.
        if ( _tickCal.getSecond()!= 0 ) {
          yOffset = eighteen;
          if (sec == 30 && secLabel > 0 ) { // Ticks and 30 second labels
            line.setLine(xPos, 0.0f, xPos, 5.0f);
            g.draw(line);
            String numStr = DF2.format(sec);
            drawNumberForTick(g, numStr, xPos, yOffset);
          }
          else
          if ( sec%10 == 0 && secLabel > 1) { // Ticks and ten second labels
            line.setLine(xPos, 0.0f, xPos, 5.0f);
            g.draw(line);
            if (secLabel > 2) { // Ten second labels
              String numStr = SeisFormat.d02.form(sec);
              drawNumberForTick(g, numStr, xPos, yOffset);
            }

          } else //draw the one second label if present
          if (secLabel == 4) {
              String numStr = SeisFormat.d02.form(sec);
              drawNumberForTick(g, numStr, xPos, yOffset);
          }
          if (secLabel >= 2) {
            line.setLine(xPos, 0.0f, xPos, 3.0f); // Draw short ticks
            g.draw(line);

          }
        } // if sec != 0
        else
        { // sec == 0: minute ticks
          yOffset = twenty;
          int interval = 30; // minutes between labels
          if (secLabel == -4) interval = 60*60*24;
          else if (secLabel == -3) interval = 60*2;
          else if (secLabel == -2) interval = 60;
          int minute = _tickCal.getMinute();
          if (minute%5 == 0) { // minutes
            line.setLine(xPos, 0.0f, xPos, 6.0f);
            g.draw(line);
          }
          // In the condition below, && binds tighter than ||, so every whole-minute tick is
          // labelled at levels 0 and up. Negative levels are labelled only where minute % interval
          // is 0. Minutes run 0 to 59, so intervals 60 and 120 label only the full hour, and 30
          // labels :00 and :30.
          if (secLabel == -4) {
            line.setLine(xPos, 0.0f, xPos, 10.0f); // Ticks and date labels
            g.draw(line);
            String numStr = SeisFormat.d02.form(_tickCal.getMonth()) + "-" + SeisFormat.d02.form(_tickCal.getDay());
            g.setFont(fBoldFont);
            drawNumberForTick(g, numStr, xPos, yOffset);
          }
          else if ((secLabel >= 0) || (secLabel < 0) && minute%interval == 0) { // -3 hours, -2, or -1 10-minutes
            line.setLine(xPos, 0.0f, xPos, 10.0f); // Ticks and minute labels
            g.draw(line);
            String numStr = SeisFormat.d02.form(_tickCal.getHour()) + SeisFormat.d02.form(minute);
            g.setFont(fBoldFont);
            drawNumberForTick(g, numStr, xPos, yOffset);
          }
        }
      } // if xpos>=fXZero

      _tickCal.addSeconds(ticInterval);
    } // while ticks

    // Draw marks at both ends of the time line
    line.setLine(SiteDataSetPanel.fXZero, 0.0f, SiteDataSetPanel.fXZero, 0.0f + twenty);
    g.draw(line);
    line.setLine(SiteDataSetPanel.fXZero+fXRange, 0.0f, SiteDataSetPanel.fXZero+fXRange, 0.0f + twenty);
    g.draw(line);

    g.setFont(fPlainFont);
    String numStr = _startDraw.getDateTimeText("-", true, 1);
    // This formats the unshifted start time in the JVM default time zone, not the display zone
    // used by the tick labels.
    if (_localTimestamp) {
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
      numStr = formatter.format(getStartCalendar().getTimeInMillis());
    }
    float fontHght = 34 * _sm;
    if (fPrinting) fontHght = 38 * _sm;
    
    g.drawString(numStr, leftGap(), 0 + fontHght);
    int strWid = g.getFontMetrics().stringWidth(numStr);
    // The zone text is added only when the display offset is not zero.
    if (tzMinutes != 0) 
    {  g.setFont(fBoldFont);
       g.drawString(tzTxt, leftGap() + strWid+2, 0 + fontHght);
    }

    numStr = _finDraw.getDateTimeText("-", true, 1);
    strWid = g.getFontMetrics().stringWidth(numStr);
    // Narrow timelines omit the stop label so it cannot run into the start label.
    if (fXRange > 500) {
      g.drawString(numStr, fXZero +fXRange - strWid, 0 +fontHght);
    }

    if (_timeWarning != null) {
      Color oldCol = g.getColor();
      g.setColor(Color.RED.darker());
      g.setFont(fBoldFont);
      int strWid2 = g.getFontMetrics().stringWidth(_timeWarning);
      // Sits just left of the stop label, using the stop label's width measured in the plain font.
      // The space is reserved even when the stop label is not drawn.
      g.drawString(_timeWarning, fXZero + fXRange - strWid - strWid2, 0 + fontHght);
      g.setColor(oldCol);
    }

    // A chevron at either end shows that the data set extends beyond the visible range on that
    // side.
    SeisCalendar sdsStart = fSiteDataSet.getStartCalendar();
    if (sdsStart != null) {
      if (sdsStart.before(fStartTime)) {
        g.setColor(fForeColor);
        g.drawLine((int)fXZero, 0, (int)(fXZero)+4,4);
        g.drawLine((int)fXZero, 0, (int)(fXZero)+4,-4);
      }
    }
    SeisCalendar sdsStop = fSiteDataSet.getStopCalendar();
    if (sdsStop != null) {
      if (sdsStop.after(this.getStopCalendar())) {
        g.setColor(fForeColor);
        g.drawLine(stopX,0, stopX-4,4);
        g.drawLine(stopX,0, stopX-4,-4);
      }
    }
  }  // drawTimeline

  private void drawNumberForTick(Graphics2D g, String numStr, float xPos, float yOffset) {
    // Centres the label horizontally on the tick.
    float halfStringWidth = (float) g.getFontMetrics().getStringBounds(numStr, g).getWidth() / 2;
    g.drawString(numStr, xPos - halfStringWidth, yOffset + fBorderGapY);
  }

  /**
   * Draws the cursor readout over a copy of the snapshot and puts it straight on screen, bypassing
   * paint; the next repaint erases it.
   */
  public void setCursorPos(SeisCalendar cal, int pixel) {
    // createImage returns null while the panel is not displayable, and then nothing is drawn.
    Image im = this.createImage(this.getWidth(), this.getHeight());
    if (im == null) return;

    Graphics2D g = (Graphics2D)im.getGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.drawImage(_snapshot, null, 0, 0);

    int fillWidth = 40;
    int decPlaces = this.getTimeStrDecPlaces();
    String txt = getTimeStr(cal, decPlaces);

    if (decPlaces == 0) fillWidth = 58;
    else if (decPlaces == 3) fillWidth = 50;
    else if (decPlaces > 3) fillWidth = 58;

    // The readout box goes right of the cursor unless it would pass the panel edge; then it goes
    // left.
    if (pixel + fillWidth < getWidth()) {
      g.setColor(fBackColor);
      g.fillRect(pixel-2, 14, fillWidth, 15);
      g.setColor(fForeColor);
      g.setFont(fBigBoldFont);
      g.drawString(txt, pixel+2, 26);

      g.setColor((Color.RED));
      g.drawLine(pixel, 0, pixel, 28);
      g.drawLine(pixel, 28, pixel+fillWidth, 28);
    }

    else {
      g.setColor(fBackColor);
      g.fillRect(pixel-fillWidth, 14, fillWidth, 15);
      g.setColor(fForeColor);
      g.setFont(fBigBoldFont);
      g.drawString(txt, pixel - fillWidth+2, 26);
      g.setColor((Color.RED));
      g.drawLine(pixel, 0, pixel, 28);
      g.drawLine(pixel, 28, pixel-fillWidth, 28);
    }

    g.dispose();
    Graphics2D gg = (Graphics2D) this.getGraphics();

    gg.drawImage(im, fXOffset, 0, this);
    gg.dispose();
    im.flush();
  }

  private int round(int val, int div) {   // rounded integer quotient
    return Math.round((float)val / (float)div);
  }

  /**
   * More pixels per second give more decimals; 250 px/s gives 3. A channel of 10 Hz or less caps
   * this at 1, and one of 100 Hz or less caps it at 3.
   */
  public int getTimeStrDecPlaces() {
    int n = 2;
    if (_pixelsPerSec <= 1) n = 0;
    else if (_pixelsPerSec <= 10) n = 1;
    else if (_pixelsPerSec <= 100) n = 2;
    else if (_pixelsPerSec <= 400) n = 3;
    else n = 4;

    if (_selectedChannel != null) {
      int hz = _selectedChannel.getIntSamplesPerSecond();
      if (hz <= 10) n = Math.min(n, 1);
      else if (hz <= 100) n = Math.min(n, 3);
    }

    return n;
  }

  /**
   * Zero-padded formats for the time fields.
   */
  private final DecimalFormat DF2 = new DecimalFormat("00");
  private final DecimalFormat DF3 = new DecimalFormat("000");
  private final DecimalFormat DF4 = new DecimalFormat("0000");

  /**
   * For 12:34:56.789012, level 0 gives "1234 56", 1 "56,7", 2 "56.78", 3 "56.789", and higher
   * "56.7890".
   */
  String getTimeStr(SeisCalendar c, int decPlaces) {
    StringBuilder s = new StringBuilder();

    switch (decPlaces) {
      case 0 : {s.append(DF2.format(c.getHour()));
                s.append(DF2.format(c.getMinute()));
                s.append(" ");
                s.append(DF2.format(c.getSecond()));
              } break; // hhmm ss
      case 1 :  { s.append(DF2.format(c.getSecond()));
                 s.append(",");
                 s.append(c.getMillisecOfSecond()/ 100);
               } break; // ss,d
      case 2 :  { s.append(DF2.format(c.getSecond()));
                 s.append(".");
                 s.append(DF2.format(c.getMillisecOfSecond()/ 10));
               } break; // ss.dd
      case 3 :  { s.append(DF2.format(c.getSecond()));
                 s.append(".");
                 s.append(DF3.format(c.getMillisecOfSecond()));
               } break; // ss.ddd
      default : { s.append(DF2.format(c.getSecond()));
                 s.append(".");
                 s.append(DF4.format(c.getMicrosecOfSecond()/100));
               } // ss.dddd
    }
    return s.toString();
  }

  public void setSelectionRange(SeisCalendar start, int startPixel, SeisCalendar stop, int stopPixel) {
    Image im = this.createImage(this.getWidth(), this.getHeight());
    Graphics2D g = (Graphics2D)im.getGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.drawImage(_snapshot, null, 0, 0);

    g.setStroke(new BasicStroke(1.0f));

    // The span is absolute, so the pixel order of start and stop does not change its sign.
    double deltaSecs = Math.abs((double)(stop.getMillisec() - start.getMillisec()) / 1000.0);

    int decPlaces = this.getTimeStrDecPlaces();
    String startTxt = getTimeStr(start, decPlaces);
    String stopTxt = getTimeStr(stop, decPlaces);

    int fillWidth;
    String deltaTxt;
    if (decPlaces > 0) {
      if (decPlaces < 3) fillWidth = 40;
      else fillWidth = 50;
      deltaTxt = String.format("%." + decPlaces + "f", deltaSecs);
    } else {
      fillWidth = 58;
      // With no decimals, the span is shown as minutes and seconds; 125.4 s gives "02:05".
      int deltaMinutes = (int)(deltaSecs / 60.0);
      int deltaSec = (int)deltaSecs % 60;
      deltaTxt = String.format("%02d:%02d", deltaMinutes, deltaSec);
    }

    // Draw start time
    g.setColor(fBackColor);
    g.fillRect(startPixel-fillWidth, 14, fillWidth, 15);
    g.setColor(fForeColor);
    g.setFont(fBigBoldFont);
    g.drawString(startTxt, startPixel - fillWidth+2, 26);
    g.setColor((Color.RED));
    g.drawLine(startPixel, 0, startPixel, 28);
    g.drawLine(startPixel, 28, startPixel-fillWidth, 28);
    g.drawLine(stopPixel, 0, stopPixel, 28);

    // Draw 3 pixel line at top and center delta number
    g.setStroke(new BasicStroke(3.0f));
    g.drawLine(startPixel+1, 4, stopPixel-1, 4);
    g.setStroke(new BasicStroke(1.0f));
    Rectangle2D fm = g.getFontMetrics().getStringBounds(deltaTxt, g);
    // Centres the span text between the two pixels; it is drawn on a background box over the 3
    // pixel bar.
    int deltaX = startPixel + (stopPixel-startPixel - (int)fm.getWidth())/2;
    g.setColor(fBackColor);
    g.fillRect(deltaX-2, 2, (int)fm.getWidth()+4, 12);
    g.setFont(fBigBoldFont);
    g.setColor(fForeColor);
    g.drawString(deltaTxt, deltaX, 10);

    if (stopPixel + fillWidth < getWidth()) {
      g.setColor(fBackColor);
      g.fillRect(stopPixel+1, 14, fillWidth, 15);
      g.setColor(fForeColor);
      g.setFont(fBigBoldFont);
      g.drawString(stopTxt, stopPixel+2, 26);
      g.setColor((Color.RED));
      g.drawLine(stopPixel, 28, stopPixel+fillWidth, 28);
    } else {
      g.setColor(fBackColor);
      g.fillRect(stopPixel-fillWidth, 14, fillWidth, 15);
      g.setColor(fForeColor);
      g.setFont(fBigBoldFont);
      g.drawString(stopTxt, stopPixel - fillWidth+2, 26);
      g.setColor((Color.RED));
      g.drawLine(stopPixel, 28, stopPixel-fillWidth, 28);
    }
    int width = Math.abs(stopPixel - startPixel);
    g.dispose();
    Graphics2D gg = (Graphics2D)this.getGraphics();

    gg.drawImage(im, fXOffset, 0, this);
    gg.dispose();
    im.flush();

  }

  public void setXOffset(int i) {fXOffset = i;}
  
  public void setTimeWarning(String warning) {_timeWarning = warning;}

  void setLocalTimeStamp() {_localTimestamp = true;}

  public void setSdsPanel (SiteDataSetPanel wavePanel) {
    _sdsPanel = wavePanel;
    
  }
}
