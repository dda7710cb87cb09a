package com.garderel.seedlink.gui;

import com.garderel.seedlink.Networks;
import com.garderel.seedlink.SlinkStationReceiver;
import com.garderel.seedlink.Slinktool;
import com.garderel.seedlink.Stations;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

/**
 * Handles the GUI display of the stations and channels for the Seedlink Server Package. The class was designed to be
 * placed in a JDialog or JFrame. However, it can be displayed in a JPanel or JScrollPane as well.
 * 
 */
public class SlinktoolPanel extends JPanel implements SlinkStationReceiver {

	/**
	 * Set by setSlinktool and never reset here. Its receiver is pointed at this panel so that
	 * station updates come back through receiveStations.
	 */
	protected Slinktool _slink = null; // For the stations and channels linked here.
	/**
	 * Stays null until stations arrive. It is set back to null whenever receiveStations reports an
	 * error.
	 */
	Networks _net = null; // Networks to display as supplied originally from slink and modified since.
	/**
	 * Kept here, along with _filter, so that receiveStations can redraw with the last choices
	 * without the caller passing them again.
	 */
	boolean _onlyShowSelected = false;
	String _filter = "";

	/**
	 * Creates new form SlinktoolPanel
	 */
	public SlinktoolPanel() {
		initComponents();

		_msgLabel.setText(""); // Just in case.
		_msgLabel.setVisible(false);
		// Scrolls 16 pixels per wheel notch instead of the default single pixel.
		_scroller.getVerticalScrollBar().setUnitIncrement(16); // Make wheel scroll smooth.
	}

	/**
	 * Constructs and populates the panel
	 * 
	 * @param slink - The slinktool object to summarize for the panel.
	 * @param showSelected - If true, show only the selected networks/stations/streams
	 * @param filter - filter by search string
	 */
	SlinktoolPanel(Slinktool slink, boolean showSelected, String filter) {
		// Builds the components first, because setSlinktool draws into _networksPanel straight
		// away.
		this();
		setSlinktool(slink, showSelected, filter);
	}

	// @formatter:off
	private void initComponents() {

		_msgLabel = new JLabel();
		_scroller = new JScrollPane();
		_networksPanel = new NetworksPanel();

		_scroller.setViewportView(_networksPanel);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap()
						.addComponent(_msgLabel, GroupLayout.DEFAULT_SIZE, 494, Short.MAX_VALUE).addContainerGap())
				.addComponent(_scroller, GroupLayout.Alignment.TRAILING));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addGap(1, 1, 1).addComponent(_msgLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(_scroller, GroupLayout.DEFAULT_SIZE, 182, Short.MAX_VALUE)));
	}

	/**
	 * Creates the GUI display from the current data of networks, stations and streams.
	 */
	public void makeDisplay(boolean showSelected, String filter) {
		// Hands over the current _net, which may be null after an error or before stations arrive.
		_networksPanel.setNetworks(_net, showSelected, filter);
		// The contents have just been replaced, so the layout must be recomputed before
		// repainting.
		this.validate();
		this.repaint();
	}

	/**
	 * Clears the entire stations to select panel to get ready for new content.
	 */
	public void clear() {
		// _net is kept, so a later makeDisplay rebuilds the same content.
		_networksPanel.removeAll();
		_msgLabel.setText("");
	}

	/**
	 * Returns the underlying Slinktool.
	 * 
	 * @return the Slinktool shown by this panel
	 */
	public Slinktool getSlinktool() {
		return _slink;
	}

	/**
	 * Sets up a GUI display for an existing Slinktool, including setting its SlinkStationReceiver to this class.
	 * Subsequent operations on this panel actually happen to the Slinktool.
	 * 
	 * @param slink - The slinktool object to summarize for the panel.
	 * @param showSelected - If true, show only the selected networks/stations/streams
	 * @param filter - filter by search string
	 */
	public final void setSlinktool(Slinktool slink, boolean showSelected, String filter) {
		// Must be a non-null Slinktool, because it is dereferenced straight away.
		_onlyShowSelected = showSelected; // make remember across calls.
		_slink = slink;
		_slink.setReceiver(this); // activate call backs
		Stations stns = _slink.getStations();
		// With no stations yet, _net is cleared. The display then waits for
		// receiveStations.
		if (stns != null) {
			_net = stns.getNetworks();
		} else {
			_net = null;
		}
		_filter = filter;
		makeDisplay(showSelected, filter);
	}

	@Override // SlinkStationReceiver
	public void receiveStations(Stations stations, String error) {
		if (stations != null) {
			_net = stations.getNetworks();
			if (_slink != null) {
				// The Slinktool receives the stations even when an error is reported alongside
				// them.
				_slink.setStations(stations);
				_slink.applyPropChans();
			}
		}
		// An error wins over any stations passed: the networks display is emptied and the message
		// is shown instead.
		if (error != null) {
			_net = null;
			_msgLabel.setText(error);
			_msgLabel.setVisible(true);
		} else {
			_msgLabel.setVisible(false);
		}
		// Redraws with the remembered flags from setSlinktool, setOnlyShowSelected and setFilter.
		makeDisplay(_onlyShowSelected, _filter);

	}

	/**
	 * Determines if we are being filtered to just currently selected items. This should be set prior to making a
	 * display.
	 * 
	 * @param show - true to only show what is currently selected in slink.
	 */
	public void setOnlyShowSelected(boolean show) {
		// Takes effect only at the next makeDisplay or receiveStations. Nothing is redrawn here.
		_onlyShowSelected = show;
	}

	/**
	 * Sets the search filter for applying to make table
	 * 
	 * @param filter - the filter to apply
	 */
	void setFilter(String filter) {
		// Like setOnlyShowSelected, this does not redraw.
		_filter = filter;
	}

	private JLabel _msgLabel; // reports any errors above the networks display.
	private NetworksPanel _networksPanel; // The main display of the stations and streams.
	private JScrollPane _scroller; // Scrolls the networks display.

	// @formatter:on
}
