package com.garderel.wavegui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

/**
 * The FourierCornerLine represents the corner line drawn over a Fourier spectrum. The
 * user can drag the first corner up, down, left or right, and drag the second corner
 * left or right along the zero amplitude line.
 */
public class FourierCornerLine implements MouseMotionListener, MouseListener {
	JPanel fPanel = null;
	FourierImage fImage = null;
	/**
	 * fConnected1 and fConnected2 mark which corner is being dragged. Both can be set at once when
	 * the grab boxes overlap.
	 */
	boolean fDrawn = false, fConnected1 = false, fConnected2 = false;
	final static int GRAB_PIXELS = 8;
	/**
	 * Pixel coordinates. The fPrev values hold the last drawn position so the XOR line can be
	 * erased.
	 */
	double fY = 0, fX1 = 0, fX2 = 0, fPrevY = 0, fPrevX1 = 0, fPrevX2 = 0;
	int fZeroY, fZeroX;
	/**
	 * Values in amplitude and hertz, kept so the line can be placed again on a rescaled spectrum.
	 */
	double fAmp = 0, fHz1 = 0, fHz2 = 0;
	Color fColour = Color.red;

	/**
	 * Instantiate the line and give it default corners.
	 * 
	 * @param pan the panel the line is drawn on and that supplies mouse events
	 * @param image the spectrum image used to convert between pixels and values
	 */
	public FourierCornerLine(JPanel pan, FourierImage image) {
		fPanel = pan;
		fImage = image;
		init();
		pan.addMouseMotionListener(this);
		pan.addMouseListener(this);
	}

	/**
	 * Make up some starting coordinates for the endpoints of the line.
	 */
	final public void init() {
		// If no values, define some.
		if (fY == 0 || fAmp == 0) {
			fY = fPanel.getHeight() / 2;
			fX1 = fPanel.getWidth() * 0.6;
			fX2 = fPanel.getWidth() * 0.8;
			fAmp = fImage.yToAmp((int) fY);
			fHz1 = fImage.xToHz((int) fX1);
			fHz2 = fImage.xToHz((int) fX2);
		}
		// Else translate to new spectrum.
		else {
			if (fAmp > fImage.getPeakAmp()) {
				fAmp = fImage.getPeakAmp();
			}
			if (fHz1 > fImage.getPeakHz()) {
				fHz1 = fImage.getPeakHz();
			}
			if (fHz2 > fImage.getPeakHz() * 1.1) {
				fHz2 = fImage.getPeakHz() * 1.1;
			}
			fY = fImage.ampToY(fAmp);
			fX1 = fImage.hzToX(fHz1);
			fX2 = fImage.hzToX(fHz2);
		}

		// Anchors for the flat segment's start and the second corner's fixed height. They are
		// computed again on every init.
		fZeroY = fImage.ampToY(0.0);
		fZeroX = fImage.sampleToX(0);
	}

	/**
	 * Set whether the line is currently drawn.
	 * 
	 * @param drawn if false, the line coordinates are initialised again
	 */
	public void setDrawn(boolean drawn) {
		fDrawn = drawn;
		if (!drawn) {
			init();
		}
	}

	/** Erase current line, then draw it again in a new position. */
	public void moveDraw() {
		Graphics g = fPanel.getGraphics();
		moveDraw(g);
		g.dispose();
	}

	/** Erase current line, then draw it again in a new position. */
	public void moveDraw(Graphics g) {
		// XOR drawing twice erases, so the previous line is redrawn first, but only when it is
		// already on screen.
		if (fDrawn) {
			dumbDraw(fPrevY, fPrevX1, fPrevX2, g);
		}
		dumbDraw(fY, fX1, fX2, g);
		fPrevY = fY;
		fPrevX1 = fX1;
		fPrevX2 = fX2;
		setDrawn(true);
	}

	/** Blindly draw the line. */
	protected void draw(Graphics g) {
		dumbDraw(fY, fX1, fX2, g);
		setDrawn(true);
	}

	/** Draw the line in XOR mode on the specified graphics context. */
	protected void dumbDraw(double y, double x1, double x2, Graphics g) {
		g.setXORMode(Color.yellow);
		g.setColor(fColour);
		g.drawLine(fZeroX, (int) y, (int) x1, (int) y);
		// The line runs flat from the zero x to corner 1, then slopes down to corner 2 on the zero
		// amplitude line.
		g.drawLine((int) x1, (int) y, (int) x2, fZeroY);
		g.setPaintMode();
	}

	/** Allow user to drag either corner. */
	public void mouseDragged(MouseEvent e) {
		if (fImage == null) {
			return;
		}
		// Drags outside the plot area, inside the image gaps, are ignored.
		if (e.getX() < fImage.LEFTGAP || e.getX() > fPanel.getWidth()
				|| e.getY() < fImage.TOPGAP || e.getY() > fPanel.getHeight()
						- fImage.BOTGAP) {
			return;
		}

		if (fConnected1) {
			Point p = e.getPoint();
			fY = p.y;
			fX1 = p.x;
			moveDraw();
		}

		// Corner 2 moves only horizontally. Its y stays at fZeroY.
		if (fConnected2) {
			Point p = e.getPoint();
			fX2 = p.x;
			moveDraw();
		}
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		Point p = e.getPoint();
		// Grab zones extend strictly less than GRAB_PIXELS each way, giving a 15 by 15 pixel box
		// around each corner.
		if (p.x > fX1 - GRAB_PIXELS && p.x < fX1 + GRAB_PIXELS && p.y > fY - GRAB_PIXELS
				&& p.y < fY + GRAB_PIXELS) {
			fConnected1 = true;
		}

		if (p.x > fX2 - GRAB_PIXELS && p.x < fX2 + GRAB_PIXELS
				&& p.y > fZeroY - GRAB_PIXELS && p.y < fZeroY + GRAB_PIXELS) {
			fConnected2 = true;
		}

	}

	/**
	 * Every release converts the pixel corners back to values, even when no corner was dragged.
	 */
	public void mouseReleased(MouseEvent e) {
		fConnected1 = false;
		fConnected2 = false;
		fAmp = fImage.yToAmp((int) fY);
		fHz1 = fImage.xToHz((int) fX1);
		fHz2 = fImage.xToHz((int) fX2);
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/** Stop listening to mouse events on the panel. */
	public void remove() {
		fPanel.removeMouseMotionListener(this);
		fPanel.removeMouseListener(this);
	}

}
