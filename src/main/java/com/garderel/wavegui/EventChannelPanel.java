/*
 * Draws a record section: each channel's waveform runs across by time and sits at a height set by
 * its distance from the event location. Travel-time curves for the P, S, PG and SG phases from the
 * location's local model are drawn over the waves. Construction runs init, which registers
 * channels with null waves, sets the distance range, fills the waves and builds the arrival,
 * magnitude and station buttons. The window minDist..maxDist is shared state: zoom, selection and
 * centring change it, and distanceToYpixel and yToDistance map between it and pixels for painting
 * and button placement. setSizeParams and setWaveDisplayParams reposition buttons, and
 * setWaveDisplayParams also recomputes wave height before the next paint.
 */
package com.garderel.wavegui;

import com.garderel.seismology.Magnitude;
import com.garderel.seismology.MagnitudeMLv;
import com.garderel.seismology.Seismograph;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.seismology.hypocenter.LocationArrival;
import com.garderel.seismology.hypocenter.TimeDetails;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.Waveform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class EventChannelPanel extends ChannelPanel {
	/**
	 * Keys are the channels shown. A value stays null until updateWaveforms builds it, and
	 * painting skips null values.
	 */
	HashMap<Channel, DrawableWave> fChanWaveMap = new HashMap<>();
	EventPanel fEventPanel;
	Location fLoc;
	private EventButtonsPanel buttonsPanel;

	int waveHeight;
	/**
	 * Pixel row where minDist maps. Both distanceToYpixel and yToDistance apply it, so changing it
	 * moves everything consistently.
	 */
	int yZeroPos = 10; // adjustable distance for zero pixel on the y scale

	/**
	 * Visible distance window in km: minDist maps to yZeroPos and maxDist to the bottom edge of
	 * the panel.
	 */
	float minDist = 0, maxDist = 500; // mins and maxs in km
	/**
	 * calcMaxDist sets it to the nearest channel distance, clamped to 1..50.
	 */
	int closestDist = 500;
	private Color fLineColor = new Color(0.45f, 0.15f, 0.96f, 0.7f);

	/**
	 * When true, getDistance reads the distance stored on the site position; when false, it
	 * computes it from fLoc. calcDistances clears it while it walks the channels.
	 */
	boolean fDistanceCalced = false;
	/**
	 * Both limits start at 100000 and are replaced in calcMaxDist, which init calls before any
	 * zoom or selection can clamp against them.
	 */
	private int MAX_DIST_LIMIT = 100000;
	private int MIN_DIST_LIMIT = 100000;
	private ArrayList<ArrivalButton> arrivalButtons = new ArrayList<>();
	private ArrayList<EventMagnitudeButton> magnitudeButtons = new ArrayList<>();
	private ArrayList<EventStationButton> stationButtons = new ArrayList<>();
	private static final Color TRANSPARENT_BLACK = new Color(0, 0, 0, 126);

	final static int xRightPos = 34;
	/**
	 * Sorted distances of channels inside the window. It is rebuilt by getMaxWaveHeight and read
	 * by calcSiteAmplifiers, so it must be rebuilt first.
	 */
	ArrayList<Float> distances = new ArrayList<>();

	private static final int MIN_WAVE_HEIGHT = 4;

	public EventChannelPanel(ArrayList<Channel> chans, EventPanel ep, Location loc,
			EventListener listener) {
		super();
		fZeroCorrectionMode = 2;
		// The event panel and location are set before init, because init builds the buttons panel
		// from fEventPanel and the arrival buttons from fLoc.
		fEventPanel = ep;
		fSdsPanel = ep;
		fLoc = loc;
		fSizeState = MAX;
		init(chans, loc, listener);
		setCursor(ZOOMCURSOR);
	}

	/**
	 * The display peak is the channel peak between the current start and stop times. Where
	 * getDrawableWave yields null, null is stored and the channel is not painted.
	 */
	void updateWaveforms() {
		// update waves for all channels
		for (Channel c : fChanWaveMap.keySet()) {
			DrawableWave dw = getDrawableWave(c.getFilteredAndClippedWave(false));
			float peak = c.getPeak(fStartTime, fStopCal, 2);
			if (dw != null) {
				dw.setDisplayPeak(peak);
			}
			fChanWaveMap.put(c, dw);
		}
	}

	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setPaintMode();
		int width = getWidth();
		int height = getHeight();
		// snapshot is only used for drawing waves
		int snapWidth = Math.max(1, width - (int) fXZero), snapHeight = Math.max(1, height);
		snapWidth *= 2;
		snapHeight *=2;
		// Releases the previous frame's image before a new one is made on each paint.
		if (fSnapshot != null) {
			fSnapshot.flush();
		}
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice device = env.getDefaultScreenDevice();
		GraphicsConfiguration config = device.getDefaultConfiguration();
		fSnapshot = config.createCompatibleImage(snapWidth, snapHeight, Transparency.OPAQUE);
		Graphics2D snapg = (Graphics2D) fSnapshot.getGraphics();
		snapg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		drawBackground(snapg, snapWidth, snapHeight, g2.getClipBounds());
		for (Channel chan : fChanWaveMap.keySet()) {
			float d = (float) getDistance(chan);
			DrawableWave dw = fChanWaveMap.get(chan);
			// Each wave is placed at the row for its distance and skipped when it lies wholly off
			// screen.
			if (dw != null) {
				float yPos = distanceToYpixel(d);
				if (isVisible(yPos)) {
					drawWave(snapg, dw, yPos);
				}
			}
		}
		snapg.dispose();
		// Source and destination rectangles are the same size, so the image is copied unscaled,
		// starting at fXZero.
		g2.drawImage(fSnapshot, (int)fXZero, 0, snapWidth+(int)fXZero, snapHeight, 0, 0, 1*snapWidth, 1*snapHeight, null);
		// Axes and model lines are drawn after the image so they lie on top of the waves.
		drawAxes(g2);
		drawModelLines(g2);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		buttonsPanel.setLocation(getWidth() - buttonsPanel.getWidth() - 34 - 10,
				10);
	}

	/**
	 * Example: window 0..500 km on a 510-px panel gives a 500-px area, so 250 km maps to
	 * 0.5*500+10 = 260.
	 */
	private float distanceToYpixel(double d) {
		float ratio = (float) (d - minDist) / (maxDist - minDist);
		return (ratio * getDrawingAreaHeight()) + yZeroPos;
	}

	/**
	 * Inverse of distanceToYpixel: with the same numbers, 260 px gives back 250 km.
	 */
	private float yToDistance(float yPixel) {
		float distance = ((yPixel - yZeroPos) / getDrawingAreaHeight()) * (maxDist - minDist)
				+ minDist;
		return distance;
	}

	/**
	 * The channel joins with a null wave; updateWaveforms must run before it paints.
	 */
	void addChannelWave(Channel chan) {
		Waveform wave = chan.getFilteredAndClippedWave(false);
		if (wave != null) {
			fChanWaveMap.put(chan, null);
		}
	}

	@Override
	protected void drawAxes(Graphics g) {
		g.setColor(fBackColor);
		fillRect(g, 0, 0, (int) fXZero, getHeight());
		// now draw axis divisions
		Graphics2D g2 = (Graphics2D) g;
		DrawableWave wave = null;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int y = 0;
		int fontHeightHalf = g.getFontMetrics().getHeight() / 2;
		g.setColor(Color.black);
		g.setFont(_siteCodeFont);
		// The axis starts at the row for 0 km, so negative distances in the window show no axis or
		// ticks.
		g.drawLine((int) fXZero, (int) distanceToYpixel(0), (int) fXZero, getHeight());
		g.setColor(TRANSPARENT_BLACK);
		int tickSize = 10;
		// default tick interval is value in km.
		int tickDistance = 50;
		int range = (int) (maxDist - minDist);
		int labelDistance = 100;
		// for closely spaced events, show tick marks every 10km
		if (range < 200) {
			tickDistance = 10;
			labelDistance = 10;
		}
		g.setColor(Color.BLACK);
		for (int i = 0; i < maxDist; i += tickDistance) {
			if (i >= minDist) {
				float yPos = distanceToYpixel(i);
				if (i % labelDistance == 0) {
					y = (int) (yPos + fontHeightHalf) - 3;
					int x = (int) fXZero + tickSize + 2;
					g.drawString(i + "km", x, y);
					g.setColor(Color.black);
				}
				y = (int) (yPos);
				int x = (int) fXZero;
				g.drawLine(x, y, x + tickSize, y);
			}
		}
	}

	/**
	 * Each curve is sampled every 1 km from max(0, minDist) to maxDist. The first point starts
	 * each path and later points extend it. An invalid travel time gives x = -1, which the path
	 * still joins.
	 */
	private void drawModelLines(Graphics2D g2) {
		if (fLoc == null || fLoc._localModel == null) {
			return;
		} 
		Stroke orig = g2.getStroke();
		g2.setStroke(new BasicStroke(6f));
		int xP, xS, xPG, xSG;
		g2.setColor(fLineColor);
		Path2D pathP = new Path2D.Double(), pathS = new Path2D.Double(), pathPG = new Path2D.Double(),
				pathSG = new Path2D.Double();
		int started = -1;
		float start = Math.max(0, minDist);
		for (float i = start; i < maxDist; i += 1.0f) {
			xP = calcXforTravelDistance("P", i);
			xS = calcXforTravelDistance("S", i);
			xPG = calcXforTravelDistance("PG", i);
			xSG = calcXforTravelDistance("SG", i);
			int y = (int) distanceToYpixel(i);
			if (started > 0) {
				pathP.lineTo(xP, y);
				pathS.lineTo(xS, y);
				pathPG.lineTo(xPG, y);
				pathSG.lineTo(xSG, y);
			}
			else {
				pathP.moveTo(xP, y);
				pathS.moveTo(xS, y);
				pathPG.moveTo(xPG, y);
				pathSG.moveTo(xSG, y);
			}
			started = 1; 
		}
		g2.draw(pathP);
		g2.draw(pathS);
		g2.draw(pathPG);
		g2.draw(pathSG);
		g2.setStroke(orig);
	}
	/**
	 * One calendar is reused by every call and shared by all panels.
	 */
	static SeisCalendar cal = new SeisCalendar();
	/**
	 * Returns the pixel column where the phase reaches the given distance, or -1 if the model has
	 * no valid time. Example: a 12.5 s travel time adds 12500 ms to the origin time before
	 * conversion.
	 */
	private int calcXforTravelDistance(String phase, float i) {
		boolean valid = fLoc._localModel.travelTime(phase, i, 0, 0, fLoc._param.depth);
		if (valid) {
			TimeDetails timeDetails = fLoc._localModel.getTimeDetails();
			long travelTimeMs = (long) (timeDetails.travelTime * 1000);
			cal.setTimeInMillis(fLoc.getTime().getTimeInMillis() + travelTimeMs);
			return (int)timeToX(cal);
		}
		else {
			return -1;
		}
	}

	protected void drawWave(Graphics2D g2, DrawableWave dwave, float yPos) {
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		_drawingWave = true;
		float multi = 1.0f;
		Waveform wave = null;
		if (dwave != null) {
			wave = dwave.getAppropriateWave();
		}
		if (wave == null || wave.getNumSamples() == 0 || dwave == null) {
			_drawingWave = false;
			return;
		}

		// A negative start sample means the view begins before the wave, so drawing starts at the
		// wave's own start.
		int waveStartSample = wave.getSampleNumAtCalendar(getStartCalendar());
		int waveStopSample = wave.getSampleNumAtCalendar(getStopCalendar());
		float startXPos;
		if (waveStartSample >= 0) {
			startXPos = timeToX(getStartCalendar(), multi);
		}
		else {
			startXPos = timeToX(wave.getStartCalendar(), multi);
			waveStartSample = 0;
		}
		float stopXPos;

		if (waveStopSample <= wave.getNumSamples()) {
			stopXPos = timeToX(getStopCalendar(), multi);
		}
		else {
			stopXPos = timeToX(wave.getStopCalendar(), multi);
			waveStopSample = wave.getNumSamples() - 1;
		}
		// These clamps keep the range ordered and inside the sample array before len is computed.
		if (waveStopSample < waveStartSample) {
			waveStopSample = waveStartSample;
		}
		if (waveStopSample >= wave.getNumSamples()) {
			waveStopSample = wave.getNumSamples() - 1;
		}

		int len = waveStopSample - waveStartSample;
		float[] waveArray = wave.getSamples();

		Stroke oldStroke = g2.getStroke();
		BasicStroke stroke = new BasicStroke(1.0f);
		g2.setStroke(stroke);
		g2.setColor(fZeroLineColor);
		// creates an exact horizontal line
		Line2D line = new Line2D.Double(0.5, yPos, fXRange, yPos);
		g2.draw(line);
		g2.setColor(TRANSPARENT_BLACK);

		if (fTimespanChanged) {
			dwave.calcCorrection();
		}

		int waveRange = (int) (stopXPos - startXPos);
		int numSamples = wave.getNumSamples();
		// With few samples, each x comes from that sample's own time, widened by one sample each
		// side so the line reaches the panel edges. Example: samples 10..409 become 9..410, len
		// 402.
		if (len < 1000) {
			if (waveStartSample > 0) {
				waveStartSample--;
			}
			if (waveStopSample < (numSamples - 1)) {
				waveStopSample++;
			}
			len = Math.max(0, waveStopSample - waveStartSample + 1);
			// never draw more than total no of samples
			if (len > numSamples) {
				len = numSamples;
			}
			// Reallocated when the length differs, since the loop fills exactly len entries.
			if (fXPixels == null || fXPixels.length != len) {
				fXPixels = new int[len];
			}
			SeisCalendar cc = new SeisCalendar();
			// fill up the array with the pixel location for each point on the
			// waveform
			for (int i = 0; i < len; i++) {
				int sampleNum = waveStartSample + i;
				cc = wave.getCalendarAtSample(cc, sampleNum);
				fXPixels[i] = (int) (timeToX(cc) - fXZero);
			}
		}
		else {
			// no of samples is larger than pixel width
			if (fXPixels == null || fXPixels.length < len) {
				fXPixels = new int[len];
			}
			// remove start offset
			int trueStartX = (int) (startXPos - fXZero);
			// fill up the array with a position at the ends and interpolate
			// between
			for (int i = 0; i < len; i++) {
				fXPixels[i] = trueStartX + ((waveRange * i) / len);
			}
		}
		
		// Convert waveform from amplitude values into screen coordinates and save into fYPixels
		if (fYPixels == null || fYPixels.length < len) {
			fYPixels = new int[len];
		}
		dwave.ampsToYs(fYPixels, waveArray, waveStartSample, len, yPos, waveHeight);
		
		// Actually draw the waveform into g2
		fastDrawPolyLine(g2, fXPixels, fYPixels, len);
		
		// Draw in box points if the number of points drawn is relatively small
		if (len != 0 && ((waveRange / len) > 5)) {
			g2.setColor(DOTCOLOUR);
			for (int i = 0; i < len; i++) {
				g2.drawRect(fXPixels[i] - 1, fYPixels[i] - 1, 2, 2);
			}
		}
		
		_drawingWave = false;
		g2.setStroke(oldStroke);
		// Both flags are cleared after this wave, so only the first wave drawn in a paint sees
		// fTimespanChanged set.
		fScreenResized = false;
		fTimespanChanged = false;
	}

	private boolean isVisible(float yPos) {
		// figure out if waveform is completely off the screen
		if (((yPos + waveHeight) > 0) && ((yPos - waveHeight) < getHeight())) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public void setSizeParams() {
		eraseSelection();
		fScreenCursorResized = true;
		fPreviousPos = 0;
		fXRange = getDrawingAreaWidth();
		fScreenResized = true;
		// With fMicrosecs at zero, the old pixel scale is kept and only a message is printed.
		if (fMicrosecs > 0) {
			fPixelsPerMicrosec = fXRange / fMicrosecs;
		}
		else {
			System.out.println("fMicrosecs==0 in setSizeParams");
		}
		setButtonLocations();
	}

	/**
	 * Channels must be in the map before calcMaxDist and updateWaveforms run, and buttons are
	 * built last so they see the final range. fChannel ends as whichever channel the map yields
	 * last.
	 */
	final void init(ArrayList<Channel> chans, Location loc, EventListener listener) {
		for (Channel c : chans) {
			fChannel = c;
			fChanWaveMap.put(c, null);
		}
		makeResetViewButton();
		buttonsPanel = new EventButtonsPanel(fEventPanel);
		add(buttonsPanel);
		calcMaxDist();
		updateWaveforms();
		makeArrivalButtons();
		makeMagnitudeButtons();
		makeSiteCodeButtons(listener);
		addMouseMotionListener(this);
	}

	private void makeResetViewButton() {
	}

	/**
	 * The mode arguments are not used here. The wave height is recomputed from the multiplier
	 * after the waves and button positions are refreshed.
	 */
	@Override
	public void setWaveDisplayParams(float ampMultiplier, int zeroMode, int groupMode,
			int accelMode, int pressureMode) {
		updateWaveforms();
		setButtonLocations();
		calcWaveHeight(ampMultiplier);
	}

	@Override
	protected void resizeButtons() {
	}

	private float getDrawingAreaHeight() {
		return (getHeight() - yZeroPos);
	}

	private float getDrawingAreaWidth() {
		// Width between the left axis margin and the 34-px right margin.
		return (getWidth() - 34 - fXZero);
	}

	/**
	 * Converts the selection rectangle's top and bottom edges to km; with no selection, the whole
	 * window is returned.
	 */
	float getSelectionMinDistance() {
		if (fSelection != null) {
			return yToDistance(fSelection.y);
		}
		return minDist;
	}

	float getSelectionMaxDistance() {
		if (fSelection != null) {
			return yToDistance(fSelection.y + fSelection.height);
		}
		return maxDist;
	}

	/**
	 * A ratio below 1 zooms in. With centre, the new window is centred on the pointer's distance
	 * and not clamped. Otherwise the pointer keeps its relative place: window 0..500, ratio 0.5,
	 * pointer at 100 km gives rel 0.2, difference -250, new window 50..300.
	 */
	void zoomDistance(float ratio, Point p, boolean centre) {
		float oldRange = maxDist - minDist;
		float newRange = ratio * oldRange;
		float difference = newRange - oldRange; // add to current range to zoom
												// in, subtract to zoom out
		float pointDist = yToDistance((float) p.getY());
		if (centre) {
			minDist = (pointDist - (newRange / 2));
			maxDist = (pointDist + (newRange / 2));
		}
		else {
			float yPosRelative = (pointDist - minDist) / oldRange;
			minDist = Math.max(MIN_DIST_LIMIT, (minDist - (yPosRelative * difference)));
			maxDist = Math.min((maxDist + ((1 - yPosRelative) * difference)), MAX_DIST_LIMIT);
		}
	}

	void setSelectedMinMaxDistance(float startDistance, float stopDistance) {
		minDist = Math.max(startDistance, MIN_DIST_LIMIT);
		maxDist = Math.min(stopDistance, MAX_DIST_LIMIT);
	}

	/**
	 * maxDist starts at 10 km, so close channels still get a usable window. Distances at or past
	 * the current limit are ignored. Example: farthest 200 km gives limits 300 and -100 and
	 * maxDist 220. minDist is left unchanged.
	 */
	void calcMaxDist() {
		maxDist = 10;
		closestDist = 500;
		for (Channel c : fChanWaveMap.keySet()) {
			int dist = (int) getDistance(c);
			if (dist > maxDist && dist < MAX_DIST_LIMIT) {
				maxDist = dist;
			}
			if (dist < closestDist) {
				closestDist = dist;
			}
		}
		// Times 1.5 to give larger range for scrolling up/down
		MAX_DIST_LIMIT = (int) (1.5 * maxDist);
		MIN_DIST_LIMIT = (int) (-0.5 * maxDist);
		// Times 1.1 to add space around waveforms
		maxDist *= 1.1;
		closestDist = Math.max(closestDist, 1);
		closestDist = Math.min(closestDist, 50);
		fDistanceCalced = true;
	}

	/**
	 * Old buttons are removed from the panel first, so repeated calls do not stack duplicates.
	 */
	void makeArrivalButtons() {
		for (ArrivalButton old : arrivalButtons) {
			remove(old);
		}
		arrivalButtons.clear();
		for (LocationArrival arr : fLoc._arrivalList) {
			if (!arr.isP() && !arr.isS()) {
				// only make p and s arrivals
				continue;
			}
			ArrivalButton b = new ArrivalButton(this, arr, true);
			add(b);
			arrivalButtons.add(b);
		}
	}

	/**
	 * One button per seismograph that has a valued MLv magnitude, coloured against the location
	 * magnitude.
	 */
	void makeMagnitudeButtons() {
		for (EventMagnitudeButton old : magnitudeButtons) {
			remove(old);
		}
		magnitudeButtons.clear();
		for (Seismograph seis : fLoc._seisList) {
			Magnitude mag = seis.getMagnitude("MLv");
			if (mag != null && mag.hasValue()) {
				EventMagnitudeButton b = new EventMagnitudeButton(this, mag, fLoc._locationMag);
				add(b);
				magnitudeButtons.add(b);
			}
		}
	}

	void makeSiteCodeButtons(EventListener listener) {
		for (EventStationButton old : stationButtons) {
			remove(old);
		}
		stationButtons.clear();
		for (Channel chan : fChanWaveMap.keySet()) {
			EventStationButton b = new EventStationButton(this, chan);
			add(b);
			stationButtons.add(b);
			b.addActionListener(listener);
		}
	}

	/**
	 * Arrival buttons sit at their arrival time and distance, centred on their line height. They
	 * are hidden at negative distance or left of the axis. P buttons are shifted left by their
	 * width so they end at the arrival.
	 */
	private void setButtonLocations() {
		for (ArrivalButton ab : arrivalButtons) {
			double distance = ab.getDistance(fLoc);
			int x = 0;
			int y = 0;
			if (ab.getArrivalTime() != null) {
				x = (int) (timeToX(ab.getArrivalTime()));
				y = (int) (distanceToYpixel(distance));
				y -= ab.getLineHeight() / 2;
				if (distance < 0 || x < fXZero) {
					ab.setVisible(false);
				}
				else {
					ab.setVisible(true);
				}
				if (ab.isPArrival()) {
					x -= ab.getWidth();
				}
				ab.setLocation(x, y);
			}
		}
		for (EventStationButton sb : stationButtons) {
			double distance = getDistance(sb.getChan());
			int x = (int) (fXZero - sb.getWidth() - 2);
			int y = 0;
			y = (int) (distanceToYpixel(distance) - (sb.getHeight() / 2));
			// The button's top edge, not its centre, is passed to isVisible.
			if (isVisible(y)) {
				sb.setVisible(true);
			}
			else {
				sb.setVisible(false);
			}
			sb.setLocation(x, y);
		}
		for (EventMagnitudeButton mb : magnitudeButtons) {
			double distance = mb.getDistance(fLoc);
			int x = getWidth() - 30;
			int y = 0;
			y = (int) (distanceToYpixel(distance) - (mb.getHeight() / 2));
			if (isVisible(y)) {
				mb.setVisible(true);
			}
			else {
				mb.setVisible(false);
			}
			mb.setLocation(x, y);
		}
	}

	/**
	 * Returns 0 with no location or channel. Otherwise it returns the stored distance, or computes
	 * one rounded to whole km from the location.
	 */
	private double getDistance(Channel c) {
		if (fLoc == null || c == null) {
			return 0.0;
		}
		if (fDistanceCalced) {
			return c.getSite().getPosition().getDistance();
		}
		else {
			return Math.round(c.getSite().getPosition().getDistance(fLoc.getPosition()));
		}
	}

	public void redoEvent() {
		fEventPanel.updateLocation();
	}

	/**
	 * Every child component is checked, so arrival and magnitude buttons added by any path are
	 * recoloured.
	 */
	void updateButtonColors(float mag) {
		for (Component c : this.getComponents()) {
			if (c instanceof ArrivalButton) {
				ArrivalButton ab = (ArrivalButton) c;
				ab.setColour();
			}
			if (c instanceof EventMagnitudeButton) {
				EventMagnitudeButton b = (EventMagnitudeButton) c;
				b.setColour(mag);
			}
		}
	}

	/**
	 * The MLv for the matching site is evaluated at the hypocentral distance. It is red when more
	 * than 0.6 from the location average, e.g. 3.7 against 3.0, and gray when not used; gray
	 * overrides the other colours.
	 */
	private void drawMagnitude(Graphics2D g, Channel chan, float yPos, float hypoDistance) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		float aveMag = fLoc._locationMag;
		for (Seismograph s : fLoc._seisList) {
			if (s.getSiteCode().equals(chan.getSiteCode())) {
				MagnitudeMLv mag = (MagnitudeMLv) s.getMagnitude("MLv");
				if (mag != null && mag.hasValue()) {
					double val = mag.getValue(hypoDistance, hypoDistance);
					g.setColor(Color.GREEN.darker());
					if (Math.abs(aveMag - val) > 0.6) {
						g.setColor(Color.RED);
					}
					if (!mag.use()) {
						g.setColor(Color.GRAY);
					}
					String magStr = String.format("%.1f", val);
					g.drawString(magStr, getWidth() - 110,
							(int) (yPos + g.getFontMetrics().getStringBounds(magStr, g).getHeight()
									/ 2d) - 2);
				}
			}
		}
	}

	/**
	 * Example: 30 km epicentral at 40 km depth gives 50 km.
	 */
	private float epiToHyopocentralDistance(float epicentralDistance) {
		return (float) Math.sqrt((epicentralDistance * epicentralDistance)
				+ (fLoc._param.depth * fLoc._param.depth));
	}

	/**
	 * Distances are recomputed before the magnitude buttons are rebuilt, so the buttons use the
	 * new location.
	 */
	void updateLocation(Location loc) {
		fLoc = loc;
		calcDistances();
		makeMagnitudeButtons();
		updateButtonColors(loc._locationMag);
	}

	@SuppressWarnings("synthetic-access")
	void updateAvgMagnitude() {
		fEventPanel.updateAvgMagnitude();
		updateButtonColors(fLoc._locationMag);
	}

	void calcDistances() {
		fDistanceCalced = false;
		for (Channel c : fChanWaveMap.keySet()) {
			getDistance(c);
		}
		fDistanceCalced = true;
	}

	/**
	 * Each wave's amplifier is its pixel gap to the nearer neighbour divided by waveHeight, at
	 * least 1. Example: site at 100 km, neighbours at 80 and 150, window 0..500 over 500 px,
	 * waveHeight 10: the gap is 20 px and the amplifier is 2.
	 */
	public void calcSiteAmplifiers() {
		for (Channel chan : fChanWaveMap.keySet()) {
			float siteDist = (float) getDistance(chan);
			float prevDist = minDist;
			DrawableWave dw = fChanWaveMap.get(chan);
			if (dw != null) {
				boolean calced = false;
				float dist;
				float diff;
				float maxWaveHeight;
				for (Float f : distances) {
					dist = f;
					if (dist > siteDist) {
						diff = Math.min(dist - siteDist, siteDist - prevDist);
						maxWaveHeight = (distanceToYpixel(minDist + diff) - yZeroPos);
						dw.amplifier = Math.max(1, (maxWaveHeight / waveHeight));
						calced = true;
						break;
					}
					else if (dist < siteDist) {
						prevDist = dist;
					}
				}
				if (!calced) {
					diff = Math.min(maxDist - siteDist, siteDist - prevDist);
					maxWaveHeight = (distanceToYpixel(minDist + diff) - yZeroPos);
					dw.amplifier = Math.max(1, (maxWaveHeight / waveHeight));
				}
			}
		}
	}

	/**
	 * Amplifiers are computed with the unscaled height, and the multiplier is applied afterwards.
	 * Example: 20 px with multiplier 2 gives 10, capped at the drawing height.
	 */
	private int calcWaveHeight(float ampMultiplier) {
		int maxWaveHeight = getMaxWaveHeight();
		waveHeight = maxWaveHeight;
		calcSiteAmplifiers();
		waveHeight /= ampMultiplier;
		waveHeight = (int) Math.min(waveHeight, getDrawingAreaHeight());
		return waveHeight;
	}

	/**
	 * Half the pixel span of the smallest gap over 1 km between neighbouring visible channels;
	 * smaller gaps are skipped so co-located stations do not flatten the waves. Example: 10, 10.5,
	 * 40 and 100 km on 1 px/km give 29.5, then (int)29 / 2 = 14.
	 */
	private int getMaxWaveHeight() {
		int numVisibleChannels = 0;
		float smallestDifference;
		float diff;
		distances = new ArrayList<>();
		for (Channel c : fChanWaveMap.keySet()) {
			double distance = getDistance(c);
			if (distance <= maxDist && distance >= minDist) {
				numVisibleChannels++;
				distances.add((float) distance);
			}
		}
		Collections.sort(distances);
		smallestDifference = maxDist - minDist;
		for (int i = 1; i < distances.size(); i++) {
			diff = distances.get(i) - distances.get(i - 1);
			if (diff > 1 && diff < smallestDifference) {
				smallestDifference = diff;
			}
		}
		int maxWaveHeight = (int) (distanceToYpixel(minDist + smallestDifference) - yZeroPos) / 2;
		if (maxWaveHeight < MIN_WAVE_HEIGHT) {
			maxWaveHeight = MIN_WAVE_HEIGHT;
		}
		return maxWaveHeight;
	}

	@Override
	public void drawCursor(int pos) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// Shows the zoom cursor only while the pointer is inside the selection.
		if (fSelection != null && fSelection.contains(e.getPoint())) {
			setCursor(ZOOMCURSOR);
		}
		else {
			setCursor(DEFAULTCURSOR);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * @param yPixel
	 *            - y pixel position in the current view
	 */
	@SuppressWarnings("unused")
	void centreViewAt(int yPixel) {
		// Keeps the range and recentres it on the pixel's distance, without the distance limits.
		float rangeY = maxDist - minDist;
		float distanceMidPoint = yToDistance(yPixel);
		minDist = distanceMidPoint - (rangeY / 2);
		maxDist = distanceMidPoint + (rangeY / 2);
	}

	void setZoomCursor() {
		setCursor(ZOOMCURSOR);
	}
}
