package com.garderel.seedlink.gui;

import com.garderel.seedlink.Station;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Lists one stations row per station and makes up check boxes for each stream that can be used or marked to use for a
 * station.
 */
public class StationsPanel extends JPanel {

	/** Creates new form StationsPanel */
	public StationsPanel() {

		initComponents();
	}

	/**
	 * Makes up a complete single network and it's check box panel for stations selected
	 * @param stns - Stations from this network to list in the panel
	 * @param showOnlySelected - true to literally show what is only selected already
	 * @param search - filter to simplify search results being shown
	 */
	public void setStations(ArrayList<Station> stns, boolean showOnlySelected, String search) {

		// Clearing first lets repeated calls replace the rows rather than add to them. With null
		// stns, the panel stays empty.
		removeAll(); // Empty it all.
		if (stns != null) {
			Dimension dim = null;

			for (Station stn : stns) {
				// A station is listed only if it has streams, passes the selected-only test, and
				// matches the search.
				if (stn.getStreams().size() > 0 && (stn.hasSelectedChannels() || !showOnlySelected) && stn.hasSearch(search)) {
					StationPanel sp = new StationPanel();
					sp.setStation(stn);
					if (dim == null) {
						// A width of 9999 leaves the width effectively unbounded. Only the height,
						// taken from the first row, is fixed.
						dim = new Dimension(9999, sp.getPreferredSize().height); // Common panel height needed per station.
					}
					sp.setMaximumSize(dim); // Keep each panel exactly as high as the first one. Don't let them expand
					this.add(sp);
				}
			}
		}
		// Capping the maximum at the preferred size keeps a BoxLayout parent from stretching this
		// panel.
		this.setMaximumSize(getPreferredSize()); // parent needs to know how big to be; don't let it grow beyond that
		validate();
	}

	/** This method is called from within the constructor to initialize the form. */
	private void initComponents() {
		// Just set the vertical layout for the station rows.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}

}
