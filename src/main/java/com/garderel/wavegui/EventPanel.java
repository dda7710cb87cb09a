package com.garderel.wavegui;

import com.garderel.seismology.hypocenter.Location;
import com.garderel.seismology.hypocenter.LocationArrival;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;

/**
 * The record section of the event view: one EventChannelPanel showing a trace for each located
 * station at its distance from the epicentre, with the EventButtonsPanel on it. A drag selects a
 * time and distance box and a click inside it zooms to it; the wheel zooms the distances (with
 * Ctrl, the time) about the pointer; a double click shows everything again. Relocation goes
 * through the EventListener.
 */
public class EventPanel extends SiteDataSetPanel {

    final EventListener fListener;
    Location fLoc;
    final EventChannelPanel fChannelPanel;
    private Point fPress = null;

    public EventPanel(EventListener listener, SiteDataSet sds, Location loc, float zoomAmount) {
        super();
        fListener = listener;
        fLoc = loc;
        fSites = sds;
        fZoomAmount = zoomAmount;
        fStart = new SeisCalendar(sds.getStartCalendar());
        fMicrosecs = sds.getStopCalendar().getMicrosec() - fStart.getMicrosec();
        fChannelPanel = new EventChannelPanel(recordChannels(sds, loc), this, loc, listener);
        fChannelPanel.addMouseListener(this);
        fChannelPanel.addMouseMotionListener(this);
        fChannelPanel.addMouseWheelListener(this);
        add(fChannelPanel);
        setStartCalendar(fStart);
        setDurationMicrosecs(fMicrosecs);
    }

    /**
     * One channel for each station with a pick in the location: its vertical channel, or its
     * first channel when it has none.
     */
    static ArrayList<Channel> recordChannels(SiteDataSet sds, Location loc) {
        ArrayList<String> picked = new ArrayList<>();
        for (LocationArrival arr : loc._arrivalList) {
            picked.add(arr.getSiteCode());
        }
        ArrayList<Channel> chans = new ArrayList<>();
        for (SiteData site : sds.getSites()) {
            if (!picked.contains(site.getName())) continue;
            ArrayList<Channel> verts = site.getVerticalChannelsNoSort();
            Channel chan = verts.isEmpty() ? site.getFirstChannel() : verts.get(0);
            if (chan != null) chans.add(chan);
        }
        return chans;
    }

    /**
     * The record section always fills this panel.
     */
    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        if (fChannelPanel != null && (fChannelPanel.getWidth() != w || fChannelPanel.getHeight() != h)) {
            fChannelPanel.setBounds(0, 0, w, h);
            fChannelPanel.setSize(w, h);
            setWaveDisplayParams();
        }
    }

    /**
     * Shows a new solution: distances, magnitudes and the arrival buttons with their residuals.
     */
    public void setLocation(Location loc) {
        fLoc = loc;
        fChannelPanel.updateLocation(loc);
        fChannelPanel.makeArrivalButtons();
        setWaveDisplayParams();
        repaint();
    }

    /**
     * The picks changed in the wave view: the arrival buttons are made again.
     */
    public void updateArrivals() {
        fChannelPanel.makeArrivalButtons();
        setWaveDisplayParams();
        repaint();
    }

    public void updateLocation() {
        fListener.updateLocation();
    }

    public void updateAvgMagnitude() {
        fListener.updateAvgMagnitude();
    }

    /**
     * Includes or defers the P and S arrivals whose absolute residual lies from minRes up to (not
     * including) maxRes, then relocates.
     */
    public void toggleArrivalsBasedOnResidual(boolean include, float minRes, float maxRes) {
        for (LocationArrival arr : fLoc._arrivalList) {
            float res = Math.abs(arr.getResidual());
            if ((arr.isP() || arr.isS()) && res >= minRes && res < maxRes) {
                arr.setActive(include);
            }
        }
        fListener.updateLocation();
    }

    /**
     * All distances and the whole time span.
     */
    @Override
    public void full() {
        fChannelPanel.minDist = 0;
        fChannelPanel.calcMaxDist();
        fChannelPanel.fSelection = null;
        super.full();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        Rectangle sel = fChannelPanel.fSelection;
        fPress = null;
        if (sel != null && sel.contains(e.getPoint())) {
            float minDist = fChannelPanel.getSelectionMinDistance();
            float maxDist = fChannelPanel.getSelectionMaxDistance();
            fSelectionStartCal = fChannelPanel.getSelectionStartCalender();
            fSelectionStopCal = fChannelPanel.getSelectionStopCalender();
            fChannelPanel.fSelection = null;
            fChannelPanel.setSelectedMinMaxDistance(minDist, maxDist);
            zoom(0.0f, false);
            fSelectionStartCal = null;
            fSelectionStopCal = null;
            return;
        }
        fChannelPanel.fSelection = null;
        fPress = e.getPoint();
        repaint();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (fPress == null) return;
        Point p = e.getPoint();
        fChannelPanel.fSelection = new Rectangle(Math.min(p.x, fPress.x), Math.min(p.y, fPress.y),
                Math.abs(p.x - fPress.x), Math.abs(p.y - fPress.y));
        repaint();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        Rectangle sel = fChannelPanel.fSelection;
        if (sel != null && (sel.width < 4 || sel.height < 4)) fChannelPanel.fSelection = null;
        fPress = null;
        repaint();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) full();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        float ratio = e.getWheelRotation() > 0 ? fZoomAmount : 1.0f / fZoomAmount;
        if (e.isControlDown()) {
            fCursorCalendar = fChannelPanel.xToTime(e.getX());
            zoom(ratio, false);
        } else {
            fChannelPanel.zoomDistance(ratio, e.getPoint(), false);
            setWaveDisplayParams();
            repaint();
        }
    }

    /**
     * The selection box is drawn over the record section.
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        Rectangle sel = fChannelPanel.fSelection;
        if (sel != null) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(Color.gray);
            g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] {4f, 4f}, 0f));
            g2.drawRect(sel.x, sel.y, sel.width, sel.height);
        }
    }
}
