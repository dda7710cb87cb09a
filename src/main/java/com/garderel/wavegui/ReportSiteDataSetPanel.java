package com.garderel.wavegui;

import com.garderel.wave.Channel;
import com.garderel.wave.SiteDataSet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.RepaintManager;

/**
 * Displays seismic data of a SiteDataSet in a style suitable for printing.
 * Contains one ChannelPanel for each channel, and any FourierPanels as required.
 * 
 * 
 */
public class ReportSiteDataSetPanel extends SiteDataSetPanel {

    static final int NUMCHANS = 7;

    
    public ReportSiteDataSetPanel(SiteDataSet sds, int accelMode, int pressureMode) {
        super(sds, 1);
        
        fBorderGapXLeft		= 14;
		fBorderGapXRight	= 4;
		
        fTimelineHeight     = 44;
        fMinChannelHeight   = 20;
        setGroupMode(0);
        
        setZeroCorrectionMode(3);
        setAccelMode(accelMode);
        setPressureMode(pressureMode);
        setWaveDisplayParams();
        
        // The timeline and each channel panel use an x origin of 30, so traces line up with the
        // time axis.
        fTimeline.fXZero    = 30;
    }

    @Override
	public ChannelPanel newChannelPanel(Channel chan, SiteDataSetPanel sdsPanel) {
    	ChannelPanel pan = new ReportChannelPanel(chan, sdsPanel);
    	pan._report = true;
    	pan.fXZero = 30;
        return pan;
    }

    /**
     * Prints a full panel using Graphics g which is the page in the report and
     * relative measurements such as height and width. Each channel panel and
     * then the timeline are painted onto the page.
     * 
     * @param g
     *            Graphics page to draw to
     */
    @Override
	public void print(Graphics g) {
    	// Turns off double buffering so painting goes directly to the print Graphics.
    	RepaintManager rm = RepaintManager.currentManager(this);
    	boolean wasDoubleBuffered = rm.isDoubleBufferingEnabled();
    	rm.setDoubleBufferingEnabled(false);

        Graphics2D g2 = (Graphics2D) g;

        setVisible(true);
        setTimelineVisible(true);

        double w = g.getClipBounds().width;
        double h = g.getClipBounds().height;

        // Each channel gets a seventh of the page height, e.g. a 700-pixel clip gives 100.
        setMinChanHeight((int) (h / NUMCHANS));

        Component[] pans = getComponents();
        int startY = 0;

        // The last child is never painted by this loop.
        for (int i = 0; i < pans.length - 1; i++) {
            // FourierPanels are painted without translation, at the page origin.
            if (pans[i] instanceof FourierPanel) {
                FourierPanel fpan = (FourierPanel) pans[i];
                fpan.paintComponent(g);
            }
            if (pans[i] instanceof ChannelPanel) {
                ChannelPanel pan = (ChannelPanel) pans[i];
                pan.setPrinting();
                // Shifts to the panel's origin and shifts back after painting; startY is always 0.
                g.translate(pan.getX(), pan.getY() - startY);
                pan.paintComponent(g);
                
                g2.setStroke(new BasicStroke(0.5f));
                g.setColor(Color.GRAY);
                // Gray separator at the top of each channel, running from x=4 to 8 pixels short of
                // the clip's right edge.
                g.drawLine(4, 0, g.getClipBounds().width - 8, 0);
                g.translate(-pan.getX(), -(pan.getY() - startY));
            }
        }

        // The timeline is painted last, at its own position, with a local timestamp.
        if (fTimeline != null) {
            g.translate(fTimeline.getX(), fTimeline.getY());
            fTimeline.setPrinting();
            fTimeline.setLocalTimeStamp();
            fTimeline.paintComponent(g);
            g.translate(-fTimeline.getX(), -fTimeline.getY());
        }

        rm.setDoubleBufferingEnabled(wasDoubleBuffered);
    }

    /**
     * Always 20, whatever the display height.
     */
    @Override
	public int getMinHeight(int displayHeight) {
        return 20;
    }
    
    @Override
    public int getTimelineHeight() {
        return fTimelineHeight;
    }
}
