package com.garderel.wavegui;

import com.garderel.wave.Channel;

/**
 * A panel for displaying the data contained in a Channel. Used with
 * ReportSiteDataSetPanel solely for printing, as a subclass of
 * ChannelPanel.
 * 
 */
public class ReportChannelPanel extends ChannelPanel {

	/**
	 * The x origin of 30 matches the timeline and panels set up by ReportSiteDataSetPanel.
	 */
	ReportChannelPanel(Channel chan, SiteDataSetPanel sdsPanel) {
		super(chan, sdsPanel);

		fPanelBorderGapY = 5;
		fXZero      = 30;
	}
}
