package com.garderel.wavegui;

import com.garderel.seismology.Arrival;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.seismology.hypocenter.LocationArrival;
import com.garderel.util.SeisCalendar;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;

/**
 * Button to indicate an arrival in the Channel GUI
 * Shows the phase name, with the residual as tooltip.
 * Click to toggle whether the arrival is used, colour shows the residual and status.
 */
public class ArrivalButtonOld extends JButton implements MouseListener {
	/**
	 * Only affects active arrivals: an active, unpicked arrival keeps the default green/white
	 * colours.
	 */
	private boolean picked = true; // Initially, all of the arrivals will be picked
	private Color background = Color.GREEN; //Default
	private Color foreground = Color.white;
	private float opacity = 0.5F;
	private LocationArrival arr;
	EventChannelPanel listener;
	private int width = 25;
	private int height = 25;
	private int lineHeight = 0;
	/**
	 * Built at field set-up with lineHeight 0, so the preferred size stays 25x25 even after
	 * setLineHeight.
	 */
	Dimension size = new Dimension(width, height+lineHeight);
	private static final Font FONT = new Font("SansSerif", Font.BOLD, 18);

	public ArrivalButtonOld(EventChannelPanel listener, LocationArrival arr, boolean picked){
		// "X" remains the label when there is no arrival.
		super("X");
		this.arr = arr;
		this.picked = picked;
		if(arr!=null){
			setText(arr.getPhaseName());
			setToolTipText(String.format("%.2f",arr.getResidual()));
		}
		setColour();
		setSize(size);
		setPreferredSize(size);
		setFocusable(false);
		setBorder(null);
		setRolloverEnabled(false);
		setOpaque(true);
		setBorderPainted(false);
		setForeground(Color.white);
		setContentAreaFilled(false);
	    addMouseListener(this);
	    this.listener = listener;
	}
	
	/**
	 * Toggle whether the arrival is used in the location and redo the event
	 */
	public void toggleStatus(){
		if(arr != null){
			arr.setActive(!arr.isActive());
			setColour();
		}
		// Called even when there is no arrival to toggle.
		listener.redoEvent();
	}

	/**
	 * Draw round button
	 */
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Background is half transparent; the label is drawn fully opaque afterwards.
		g2.setComposite(AlphaComposite.getInstance( AlphaComposite.SRC_OVER,  opacity));
		g.setColor(getBackground());
		// Drawn below the line height so the space above stays clear.
		g.fillRoundRect(0, lineHeight, width, height, 5, 5);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		g.setFont(FONT);
		Font f = getFont();
		if (f != null) {
			String label = getText();
			FontMetrics fm = getFontMetrics(FONT);
			g.setColor(getForeground());
			g.drawString(label, width/2 - fm.stringWidth(label)/2 -2,
					height/2 + fm.getHeight()/2 -2 );
		}
		// Restored so later painting on the same Graphics is not antialiased.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	}

	/**
	 * Set the button colours from the arrival status and residual
	 */
	void setColour(){
		if(arr == null)return; // No arrival, nothing to colour
		// Inactive arrivals swap roles: black background with the residual colour on the text.
		if(!arr.isActive()){
			background = Color.BLACK;
			foreground = getColorFromResidual(arr.getResidual());
		}
		else if(picked){
			background = getColorFromResidual(arr.getResidual());
			foreground = Color.WHITE;
		}
		else{
			background = Color.GREEN;
			foreground = Color.white;
		}
		setBackground(background);
		setForeground(foreground);
		setToolTipText(String.format("%.2f",arr.getResidual()));

	}
	
	private Color getColorFromResidual(float residual){
			residual = Math.abs(residual);
			float yellowThreshold = .5f; //TODO make configurable
			int red=0, green=0xCC, blue=0;
			// Red rises from 0 to 255 as |residual| goes 0 to 0.5 s; green stays 0xCC, so 0.25
			// gives red 127, green 204.
			red = (int) Math.min(255,255*residual/yellowThreshold);
			if(residual>yellowThreshold) {
				// Above 0.5 green falls to 0 at 1.0, e.g. 0.75 gives green 102; larger residuals
				// clamp to pure red.
				green = (int) Math.min(0xCC,0xCC-0xCC*(residual-yellowThreshold)/(1-yellowThreshold));
				green = Math.max(0, green);
			}
			return new Color(red, green, blue);
	}

	public void mouseClicked(MouseEvent me) {
	}

	public void mousePressed(MouseEvent me) {
	}

	public void mouseReleased(MouseEvent me) {
		// Only a left-button release toggles, so other buttons never change the location.
		if (me.getButton() == MouseEvent.BUTTON1) {
			toggleStatus();
		}
	}

	public void mouseEntered(MouseEvent me) {
		listener.setCursor(EventChannelPanel.DEFAULTCURSOR);	}  

	public void mouseExited(MouseEvent me) {
		// Restores the panel's zoom cursor when leaving the button.
		listener.setCursor(EventChannelPanel.ZOOMCURSOR);		
	}
	
	/**
	 * Return the distance from this arrivals seismograph to the location
	 * @param loc - Location to use to find distance 
	 * @return distance or -1 if error
	 */
	double getDistance(Location loc){
		if(arr == null || loc==null || arr.getSeismograph()==null)return -1;
		return loc.getEpiDistance(arr.getSeismograph());
	}
	
	/**
	 * @return returns the arrival time of this arrival button
	 */
	SeisCalendar getArrivalTime(){
		if(arr != null)return arr.getTime();
		return null;
	}
	
	/**
	 * @return true is this is a P arrival
	 */
	boolean isPArrival(){
		return arr!= null && arr.isP();
	}
	/** 
	 * @return true is this is an S arrival
	 */
	boolean isSArrival(){
		return arr!= null && arr.isS();
	}
	
	Arrival getArrival(){
		return arr;
	}

	int getLineHeight() {
		return lineHeight;
	}

	/**
	 * Set the size of the line height (Loc height) when the button is above a channel box
	 * @param lineHeight
	 */
	void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
		setSize(width,height+lineHeight);
	}
}
