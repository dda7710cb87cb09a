/*
 * Builds the Streams settings tabs and moves values between each tab and its props. init wires in
 * the frame and calls refresh; refresh loads every tab; store writes every tab back;
 * saveSiteSettings then saves the hub file and restarts SeedLink. The PGM Alerts tab keeps a list
 * of per-station alert settings in memory and shows one entry at a time in the station combo, the
 * recipients field and the three-row test table. commitShownAlert copies those widgets back into
 * the entry before another is shown or the list is stored. The SeedLink tab gets its Slinktools
 * from the frame the first time the tab is selected.
 */
package com.garderel.streams;

import com.garderel.ftpserver.FtpServerSettingsPanel;
import com.garderel.seedlink.Slinktools;
import com.garderel.seedlink.gui.SlinkHostsPanel;
import com.garderel.seedlink.gui.SlinktoolPanel;
import com.garderel.seismology.MotionUnits;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The tabs of the Streams settings dialog. Each tab is a settings panel that loads from and
 * stores to the props; the PGM Alerts tab edits the per-station alert tests of
 * eqAlertSettingsProps, which LSEqAlertSds reads.
 */
public class SettingsTabs extends JTabbedPane {

	/**
	 * Null until init. The SeedLink tab's change listener does nothing while it is null.
	 */
	private StreamsFrame _frame = null;
	/**
	 * Motion units by station name, used only to preset the units of a station's new alert tests.
	 */
	private HashMap<String, Integer> _units = new HashMap<>();

	private final KhSettingsPanel _khPanel = new KhSettingsPanel();
	private final FileArchivePanel _archivePanel = new FileArchivePanel();
	private final EventPanel _eventPanel = new EventPanel();
	private final WebSettingsPanel _webPanel = new WebSettingsPanel();
	private final FtpServerSettingsPanel _ftpPanel = new FtpServerSettingsPanel();
	private final DescriptionsPanel _descriptionsPanel = new DescriptionsPanel();
	private final JPanel _slinkTab = new JPanel(new BorderLayout());
	private final SlinkHostsPanel _slinkHostsPanel = new SlinkHostsPanel();
	private final SlinktoolPanel _slinktoolPanel = new SlinktoolPanel();
	/**
	 * Null until the SeedLink tab is first selected; store and saveSiteSettings skip SeedLink
	 * until then.
	 */
	private Slinktools _slinks = null;

	// PGM alerts
	private final eqAlertSettingsProps _alertProps = new eqAlertSettingsProps(StreamsLogic.LIVEPROPS);
	/**
	 * Every station's alert settings being edited, including entries created just by showing a
	 * station. store drops those with no recipients and no enabled test.
	 */
	private ArrayList<eqAlertSettings> _alerts = new ArrayList<>();
	/**
	 * The entry whose values the alert widgets hold now; commitShownAlert writes into it.
	 */
	private eqAlertSettings _shownAlert = null;
	private final JComboBox<String> _stationCombo = new JComboBox<>();
	private final JTextField _recipientsField = new JTextField(40);
	/**
	 * Three rows, one per test in eqAlertSettings.tests; showAlert and commitShownAlert index rows
	 * 0 to 2 directly.
	 */
	private final DefaultTableModel _testModel = new DefaultTableModel(new Object[] {
			"Enabled", "Units (d/v/a)", "High Pass Hz", "Low Pass Hz", "Trigger (mm, mm/s, mm/s\u00b2)", "Message" }, 3) {
		@Override
		public Class<?> getColumnClass(int col) {
			// Column 0 gets a check box and columns 2 to 4 numeric editors; commitShownAlert casts
			// cell values to these same classes.
			return col == 0 ? Boolean.class : (col >= 2 && col <= 4) ? Float.class : String.class;
		}
	};
	private final JTable _testTable = new JTable(_testModel);
	/**
	 * True while the combo is refilled, so the action events fired by removeAllItems and addItem
	 * neither commit nor show an alert midway.
	 */
	private boolean _fillingStations = false;

	public SettingsTabs() {
		addTab("Kelunji Hub", _khPanel);
		addTab("Archive", _archivePanel);
		addTab("Events", _eventPanel);
		addTab("PGM Alerts", makeAlertPanel());
		addTab("Web", _webPanel);
		addTab("FTP", _ftpPanel);
		addTab("SeedLink", _slinkTab);
		addTab("Descriptions", _descriptionsPanel);
		// The SeedLink tab asks its first host for stations, so it is set up when first shown.
		addChangeListener(e -> {
			// Only the first selection of the SeedLink tab does the setup; the window ancestor is
			// cast to JDialog for the panel.
			if (getSelectedComponent() == _slinkTab && _slinks == null && _frame != null) {
				_slinks = _frame.logic().getSlinktools();
				_slinkHostsPanel.init((JDialog) SwingUtilities.getWindowAncestor(this), _slinktoolPanel, _slinks);
			}
		});
	}

	/**
	 * Must run before refresh or store, because refresh dereferences _frame, and the SeedLink
	 * panels are added to their tab only here.
	 */
	public void init(StreamsFrame frame, HashMap<String, Integer> unitsByStation) {
		_frame = frame;
		_slinkTab.add(_slinkHostsPanel, BorderLayout.NORTH);
		_slinkTab.add(_slinktoolPanel, BorderLayout.CENTER);
		refresh(unitsByStation);
	}

	/** loads every tab from the props */
	public void refresh(HashMap<String, Integer> unitsByStation) {
		_units = unitsByStation;
		_khPanel.load();
		_archivePanel.load();
		_eventPanel.load(StreamsFrame.getEqAlertProps());
		_webPanel.load(StreamsLogic.LIVEPROPS, _frame.logic().getHttp());
		_ftpPanel.load(StreamsLogic.LIVEPROPS);
		_descriptionsPanel.load(StreamsFrame.getLongNameProps(), _frame.data());
		// Replaces the in-memory alert list, discarding any edits.
		_alerts = _alertProps.getAll();
		// Cleared so that setActiveStations does not commit the old widget values into the new
		// list.
		_shownAlert = null;
		// An empty list leaves only the stations that already have alert settings in the combo.
		setActiveStations(new ArrayList<>());
	}

	/** drops the edits: the tabs show the props again */
	public void revert() {
		// Reloads using the units table last given.
		refresh(_units);
	}

	/** puts each tab's values into the props; the dialog then stores the Streams props */
	public void store() {
		_khPanel.store();
		_archivePanel.store();
		_eventPanel.store(StreamsFrame.getEqAlertProps());
		_webPanel.store();
		_ftpPanel.store();
		_descriptionsPanel.store(StreamsFrame.getLongNameProps());
		if (_slinks != null) _slinks.store();
		// Pending widget edits go into the shown entry before the list is filtered.
		commitShownAlert();
		ArrayList<eqAlertSettings> keep = new ArrayList<>();
		for (eqAlertSettings e : _alerts) {
			// An entry is kept if it has recipients or at least one enabled test. For example, a
			// station that was only browsed has neither and is dropped.
			boolean used = e.emailRecipients.trim().length() > 0;
			for (eqAlertSettings.TestParams t : e.tests) used |= t.isEnabled();
			if (used) {
				e.setUID(-1); // numbered afresh by putAll
				keep.add(e);
			}
		}
		_alertProps.putAll(keep);
	}

	/** writes the hub's settings file and restarts SeedLink with the stored hosts */
	public void saveSiteSettings() {
		try {
			Streams.HUB_PROPS.store();
		} catch (IOException e) {
			System.err.println("Cannot store " + Streams.HUB_PROPS.getPath() + ": " + e.getMessage());
		}
		// Runs even when storing the hub file failed; the error is only printed.
		if (_slinks != null) _slinks.start();
	}

	/** the PGM Alerts tab lists the stations shown now and those that have alert settings */
	public void setActiveStations(ArrayList<String> stations) {
		// Saves the shown entry before the combo is cleared, because refilling the combo changes
		// its selection.
		commitShownAlert();
		// The TreeSet sorts the names and merges duplicates between the shown stations and those
		// that have settings.
		TreeSet<String> names = new TreeSet<>(stations);
		for (eqAlertSettings e : _alerts) names.add(e.station);
		_fillingStations = true;
		_stationCombo.removeAllItems();
		for (String s : names) _stationCombo.addItem(s);
		_fillingStations = false;
		// The selection is the first name in sorted order, or null when the combo is empty, in
		// which case nothing is shown.
		showAlert((String) _stationCombo.getSelectedItem());
	}

	private JPanel makeAlertPanel() {
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(new JLabel("Station:"));
		top.add(_stationCombo);
		top.add(new JLabel("Email Recipients:"));
		top.add(_recipientsField);
		_stationCombo.addActionListener(e -> {
			if (!_fillingStations) {
				commitShownAlert();
				showAlert((String) _stationCombo.getSelectedItem());
			}
		});
		// The units column offers d, v or a; commitShownAlert keeps the first character.
		_testTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox<>(new String[] { "d", "v", "a" })));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(top, BorderLayout.NORTH);
		panel.add(new JScrollPane(_testTable), BorderLayout.CENTER);
		return panel;
	}

	private void showAlert(String station) {
		_shownAlert = null;
		if (station == null) return;
		for (eqAlertSettings e : _alerts) {
			// The loop does not stop at the first match, so with duplicate station entries the
			// last one wins.
			if (e.station.equals(station)) _shownAlert = e;
		}
		if (_shownAlert == null) {
			_shownAlert = new eqAlertSettings();
			_shownAlert.station = station;
			Integer units = _units.get(station);
			for (eqAlertSettings.TestParams t : _shownAlert.tests) {
				// Presets the units from the station's motion units when they fall in the
				// displacement to acceleration range; otherwise each test keeps its default 'a'.
				if (units != null && units >= MotionUnits.DISPLACEMENT && units <= MotionUnits.ACCELERATION) {
					t.units = MotionUnits.UNITSCHAR[units];
				}
			}
			// Added at once so that edits to a new station survive switching to another station;
			// store drops the entry later if it is unused.
			_alerts.add(_shownAlert);
		}
		_recipientsField.setText(_shownAlert.emailRecipients);
		for (int i = 0; i < 3; i++) {
			eqAlertSettings.TestParams t = _shownAlert.tests[i];
			// Units become a one-character string to suit the combo column.
			Object[] row = { t.isEnabled(), "" + t.units, t.highPass, t.lowPass, t.trigger, t.message };
			for (int c = 0; c < row.length; c++) _testModel.setValueAt(row[c], i, c);
		}
	}

	private void commitShownAlert() {
		if (_shownAlert == null) return;
		// Stops any open cell editor so that its value reaches the model before it is read.
		if (_testTable.isEditing()) _testTable.getCellEditor().stopCellEditing();
		_shownAlert.emailRecipients = _recipientsField.getText().trim();
		for (int i = 0; i < 3; i++) {
			eqAlertSettings.TestParams t = _shownAlert.tests[i];
			t.setEnabled((Boolean) _testModel.getValueAt(i, 0));
			t.units = ((String) _testModel.getValueAt(i, 1)).charAt(0);
			t.highPass = (Float) _testModel.getValueAt(i, 2);
			t.lowPass = (Float) _testModel.getValueAt(i, 3);
			t.trigger = (Float) _testModel.getValueAt(i, 4);
			t.message = (String) _testModel.getValueAt(i, 5);
		}
	}
}
