package com.garderel.wavegui;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Null layout, so children keep the bounds they are given. The size state is one of INVISIBLE,
 * MIN, NORM or MAX.
 */
public abstract class ResizablePanel extends JPanel implements ResizeListener {

	public static final int INVISIBLE = -1;
	public static final int MIN       =  0;
	public static final int NORM      =  1;
	public static final int MAX       =  2;

	/**
	 * Static, so one value is shared by all panels.
	 */
	public static int fMaxPanelHeight = 0;
	
	public static final String fn = System.getProperty("line.separator");
	
	public int     fSizeState    = NORM;
	public boolean fScreenResized = true;
	public boolean fPrinting      = false;

	public ResizablePanel() {
		super();
		setLayout(null); // preserves width & height of its children when resized
	}

	/**
	 * lets ResizablePanel know that the channel it subscribes to is being
	 * resized
	 */
	public void SizeChanged(int direction) {
		// The parent must be a SiteDataSetPanel, otherwise the cast throws.
		SiteDataSetPanel sdsp = (SiteDataSetPanel) getParent();

		// Shrinking steps one level: MAX becomes NORM and NORM becomes INVISIBLE. MIN and
		// INVISIBLE stay as they are.
		if (direction == MIN){
			if (fSizeState == MAX) {
				setSizeState(NORM);
			} else if (fSizeState == NORM) {
				setSizeState(INVISIBLE);
			}

			sdsp.setWaveDisplayParams();
			
			// fix parent 
			getParent().setSize(getParent().getWidth(), fMaxPanelHeight);
		}
		// Growing steps MIN to NORM and NORM to MAX. INVISIBLE stays as it is.
		if (direction == MAX){
			if (fSizeState == MIN) {
				setSizeState(NORM);
			} else if (fSizeState == NORM) {
				setSizeState(MAX);
			}

			sdsp.setWaveDisplayParams();
			if (this instanceof ChannelPanel){
				sdsp.focusOnChannel((ChannelPanel) this);
			}
			
			// fix parent 
			Dimension dim = getParent().getSize();
			// getSize returns a copy, so the change only takes effect through the setSize call
			// below.
			dim.height = fMaxPanelHeight;
			getParent().setSize(dim);
		}
	}
	
	public void setBounds(Rectangle r) {
		super.setBounds(r);
	}

	/**
	 * Both setSize overloads set fScreenResized; a call to setBounds alone does not.
	 */
	public void setSize(Dimension d){
		super.setSize(d);
		setSizeParams();
	}

	public void setSize(int x, int y){
		super.setSize(x, y);
		setSizeParams();
	}
	
	public int getSizeState() {
		return fSizeState;
	}

	public void setSizeState(int state) {
		fSizeState = state;
	}

	public void setSizeParams(){
		fScreenResized = true;
	}
	
	public static void setMaxPanelHeight(int h){
		fMaxPanelHeight = h;
	}
	
	public static int getMaxPanelHeight(){
		return fMaxPanelHeight;
	}
	
	
	/**
	 * Draws polyline as fast as possible. Checks for dense y values and draws
	 * one vertical line per x column only, skipping steps to the next column
	 * that stay within 1 pixel, to reduce draw calls.
	 * 
	 * @param g
	 *            Graphics2D context to draw to
	 * @param x
	 *            array of x values
	 * @param y
	 *            array of y values
	 * @param len
	 *            length to draw (usually y.length)
	 */
	protected void fastDrawPolyLine(Graphics2D g, int[] x, int[] y, int len) {

		// Fewer than two points draws nothing.
		if (len < 2)
			return;

		int scrwid = x[len - 1] - x[0];
		// Dense means more than two points per pixel column, e.g. x spanning 100 pixels with 250
		// points.
		boolean dense = (scrwid * 2 < len);
		int miny = y[0];
		int maxy = y[0];
		int lastx = x[0];

		if (dense) {
			for (int i = 0; i < len; i++) {
				// Tracks the y range within one column. On a new column it draws that range as one
				// vertical line, then a connecting segment only if the next point lies more than 1
				// pixel outside it.
				if (x[i] == lastx) {
					if (y[i] < miny) {
						miny = y[i];
					}
					if (y[i] > maxy) {
						maxy = y[i];
					}
				} else {
					g.drawLine(lastx, miny, lastx, maxy);
					// don't draw minutiae
					if (y[i] < (miny - 1) || y[i] > (maxy + 1)) {
						g.drawLine(x[i - 1], y[i - 1], x[i], y[i]);
					}

					lastx = x[i];
					miny = y[i];
					maxy = y[i];
				}
			}

			g.drawLine(lastx, miny, lastx, maxy);
			 // Closing segment between the last two points.
			 g.drawLine(x[len-2], y[len-2], x[len-1], y[len-1]);

		} else {
			g.drawPolyline(x, y, len);
		}

	}
	public void setPrinting() {
		fPrinting = true;
	}
	
	
	/**
	 * MIN and INVISIBLE count as not visible.
	 */
	public boolean isVisibleState(){
		return fSizeState == NORM || fSizeState == MAX;
	}

}
