package com.garderel.wavegui;

import com.garderel.wave.Channel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JButton;

/**
 * The station code at the left of a trace of the event record section. Its action goes to the
 * EventListener, which switches back to the waves of that station.
 */
public class EventStationButton extends JButton {

    private static final Font FONT = new Font("SansSerif", Font.BOLD, 11);
    private final Channel fChan;

    public EventStationButton(EventChannelPanel panel, Channel chan) {
        super(chan.getSiteCode());
        fChan = chan;
        setFont(FONT);
        setMargin(new Insets(0, 2, 0, 2));
        setFocusable(false);
        setForeground(Color.DARK_GRAY);
        setToolTipText("Show the waves of " + chan.getSiteCode());
        Dimension d = getPreferredSize();
        setSize(d);
    }

    public Channel getChan() {
        return fChan;
    }
}
