package com.garderel.seedlink.gui;

import com.garderel.seedlink.Station;
import com.garderel.seedlink.Stream;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel for displaying a station and its streams.
 */
public class StationPanel extends JPanel {

	/**
	 * Stream checkbox. Keeps the station and output stream name for handling selection.
	 */
	public class StreamCheck extends JCheckBox implements ActionListener {

		public Station _station = null; // Station in which Stream resides
		public Stream _stream = null; // The Stream/Channel 
		/**
		 * Stored per checkbox, so every new checkbox measures its own size once in init.
		 */
		private Dimension _dim = null; // Size to correctly size all of the components

		/**
		 * Constructor for a checkbox representation of a stream.
		 * 
		 * @param stn - Local station that this stream is associated with.
		 * @param strm - The stream object
		 */
		public StreamCheck(Station stn, Stream strm) {
			// The box starts checked exactly when the stream is already selected.
			super(strm.getChannelName(), strm.isSelected());
			_station = stn;
			_stream = strm;
			init();
		}

		/**
		 * Initializes members and properties
		 */
		public final void init() {

			setMargin(new Insets(0, 0, 0, 0)); // Make sure we are really close to zero.
			// Measures the text "MMM" so that every channel box gets the same width however short
			// its name is. The real channel name is restored before the size is applied.
			if (_dim == null) { // Calculate a common width and height.
				setText("MMM");
				int w = (int) getPreferredSize().getWidth();
				int h = (int) getPreferredSize().getHeight();
				_dim = new Dimension(w, h);
				setText(_stream.getChannelName());
			}

			setPreferredSize(_dim); // Used the common preferred size (via dim object)
			addActionListener(this);
		}

		/**
		 * Applies action to selected or not.
		 * 
		 * @param e - the event's argument
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Checking or unchecking writes straight to the stream's use flag. There is no
			// separate apply step.
			_stream.setUse(isSelected());
		}

	}

	protected Station _stn = null; // Local reference to the station to be displayed
	public Dimension _stnDim = null; // Size for the small station name

	/** Creates new form StationPanel */
	public StationPanel() {

		// Order matters: initComponents2 measures the label text set here.
		initComponents(); // adds the station label
		initComponents2(); // Fixed preferred size for the station label.
	}

	/** This method is called from within the constructor to initialize the form. */
	private void initComponents() {
		// Initialize only the station label. Streams are added as checkboxes in setStation
		_stationLabel = new JLabel();

		// Set some properities for just the panel and the station label.
		setLayout(new FlowLayout(FlowLayout.LEFT, 1, 0));
		// The font is enlarged by 2 points before the measuring text is set, so the measured size
		// matches the larger font.
		_stationLabel.setFont(_stationLabel.getFont().deriveFont(_stationLabel.getFont().getSize() + 2.0F));
		// If the station has no streams, this placeholder text stays on the label.
		_stationLabel.setText("MMMMMM"); // longest 6 character station name (once the font is set).
		add(_stationLabel);
	}

	/** This method is called from within the constructor to initialize the form. */
	private void initComponents2() {

		if (_stnDim == null) {
			int w = (int) _stationLabel.getPreferredSize().getWidth();
			int h = (int) _stationLabel.getPreferredSize().getHeight();
			_stnDim = new Dimension(w, h);
		}

		_stationLabel.setPreferredSize(_stnDim); // Constant for all stations.
	}

	/**
	 * Makes up this station and all the interior stream checkboxes, one for each selectable stream.
	 * 
	 * @param stn - the station to list
	 */
	public void setStation(Station stn) {
		_stn = stn;
		if (_stn.getStreams().size() > 0) {
			_stationLabel.setText(stn.getName());
			ArrayList<Stream> ss = new ArrayList<Stream>(stn.getStreams().values());
			// Streams must be Comparable. Sorting gives a stable, ordered checkbox sequence.
			Collections.sort(ss);
			for (Stream s : ss) {
				StreamCheck sCheck = new StreamCheck(stn, s);
				this.add(sCheck);
			}
		}
	}

	// Variables declaration - do not modify
	private JLabel _stationLabel;
	// End of variables declaration
}
