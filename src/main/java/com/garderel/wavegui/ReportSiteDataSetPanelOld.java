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

public class ReportSiteDataSetPanelOld extends SiteDataSetPanel {

    static final int NUMCHANS = 7;

    public ReportSiteDataSetPanelOld(SiteDataSet sds) {
        super(sds);
        fXZero              			= 4;
        fBorderGapXLeft		= 4;
		fBorderGapXRight	= 4;

        // Every non-null, non-vector-sum channel shows Fourier output and has each wave's zero
        // position halved.
        for (ChannelPanel pan : getChannelPanels()) {
            if (pan != null && !pan.fChannel.isVectorSum()) {
                pan._showFourier = true;
                for (DrawableWave dw : pan.fWaves) {
                    dw.halveZeroPos();
                }
            }
        }
        
        setGroupMode(2);
        setZeroCorrectionMode(3);
        setWaveDisplayParams();
    }

    @Override
	public ChannelPanel newChannelPanel(Channel chan, SiteDataSetPanel sdsPanel) {
        // A plain ChannelPanel with its x axes turned off.
        ChannelPanel pan = new ChannelPanel(chan, sdsPanel);
        pan._drawXAxes = false;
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
    	RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);
        setPrinting(true);
        Graphics2D g2 = (Graphics2D) g;

        setVisible(true);
        setTimelineVisible(true);

        double w = g.getClipBounds().width;
        double h = g.getClipBounds().height;

        // Each channel gets a seventh of the page height, e.g. 700 pixels gives 100.
        setMinChanHeight((int) (h / NUMCHANS));

        Component[] pans = getComponents();
        int startY = 0;

        // The last child is skipped. FourierPanels are painted at the page origin; channel panels
        // are painted at their own offset, followed by a gray separator.
        for (int i = 0; i < pans.length - 1; i++) {
            if (pans[i] instanceof FourierPanel) {
                FourierPanel fpan = (FourierPanel) pans[i];
                fpan.paintComponent(g);
            }
            if (pans[i] instanceof ChannelPanel) {
                ChannelPanel pan = (ChannelPanel) pans[i];
                pan.setPrinting();
                g.translate(pan.getX(), pan.getY() - startY);
                pan.paintComponent(g);
                g2.setStroke(new BasicStroke(0.5f));
                g.setColor(Color.GRAY);
                g.drawLine(4, 0, g.getClipBounds().width - 8, 0);
                g.translate(-pan.getX(), -(pan.getY() - startY));
            }
        }

        // The timeline is painted last, at its own position.
        if (fTimeline != null) {
            g.translate(fTimeline.getX(), fTimeline.getY());
            fTimeline.setPrinting();
            fTimeline.setLocalTimeStamp();
            fTimeline.paintComponent(g);
            g.translate(-fTimeline.getX(), -fTimeline.getY());
        }
    }
}
