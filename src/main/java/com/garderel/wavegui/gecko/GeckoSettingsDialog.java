/*
 * Loads the settings that the hub last downloaded for one station and Gecko id through a
 * KelunjiMetaFetcherAndSender, spreads them over the station fields, the sensor panel, the level
 * trigger panel and the command panel, and on Save gathers them back into Properties that the same
 * sender queues. init gives the sensor panel its presets and the archive folder, and setProperties
 * picks whether acceleration is shown in g. setChannel then fills the tabs for one Gecko. _meta is
 * the shared state: while it is null, Save is disabled, and getGain, getCpv and
 * updateCountConverters return early or return UNSET_FLOAT. The UNSET markers stand in for keys
 * missing from the metadata on the way in, and putIfSet drops them on the way out.
 */
package com.garderel.wavegui.gecko;

import com.garderel.fileformat.kelunjimeta.KelunjiMeta;
import com.garderel.fileformat.kelunjimeta.KelunjiMetaFetcherAndSender;
import com.garderel.fileformat.kelunjimeta.SensorSettings;
import com.garderel.seismology.MotionUnits;
import com.garderel.util.FileUtil;
import com.garderel.util.PropertyFile;
import com.garderel.wave.CountConverter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Settings of one Gecko recorder, as the Kelunji Hub last downloaded them (settings.ss): station
 * codes, sampling, STA/LTA and level triggers, the sensor, and commands. Save queues the settings
 * for the hub to send to the Gecko.
 */
public class GeckoSettingsDialog extends JDialog {

    /** markers of a setting the Gecko did not report: the panels show it disabled */
    public static final float UNSET_FLOAT = -Float.MAX_VALUE;
    /**
     * putIfSet compares with equals on boxed values, so only an Integer -1 counts as unset here; a
     * Float -1 or the String "-1" is still written.
     */
    public static final int UNSET_INDEX = -1;
    /**
     * Used as the default for the calibration duration and the delay when those keys are missing;
     * putIfSet drops an Integer of this value.
     */
    public static final int UNSET_INT = Integer.MIN_VALUE;
    /** sensor units combo (Velocity, Acceleration, Pressure, Rotation, Displacement, Voltage, Other) to MotionUnits */
    public static final int[] INDEX_TO_MOTIONUNITS = {
        MotionUnits.VELOCITY, MotionUnits.ACCELERATION, MotionUnits.PRESSURE, MotionUnits.ROTATION,
        MotionUnits.DISPLACEMENT, MotionUnits.VOLTAGE, MotionUnits.UNKNOWN };
    /**
     * The sampling rate is selected by matching this text against the stored "sampling_rate". A
     * value not in the list leaves the uneditable combo on its previous choice.
     */
    private static final String[] RATES = { "40", "100", "200", "250", "400", "500", "800", "1000", "1600", "2000", "4000" };
    /**
     * The combo index itself is saved as "gain" and turned into a factor by
     * KelunjiMeta.indexToGain. A stored index above 8 is clamped to x256 when shown.
     */
    private static final String[] GAINS = { "x1", "x2", "x4", "x8", "x16", "x32", "x64", "x128", "x256" };

    /**
     * Reads the downloaded settings in setChannel and queues new ones in save, both under the
     * streams folder.
     */
    private final KelunjiMetaFetcherAndSender _sender = new KelunjiMetaFetcherAndSender(PropertyFile.STREAMS_DIR);
    /**
     * Stays null until init runs; the sensor panel takes its presets from it.
     */
    private SensorSettings _sensors = null;
    /**
     * Null before any Gecko is shown, or when the hub holds no settings for it.
     */
    private KelunjiMeta _meta = null;
    /**
     * Station and Gecko id of the shown settings; save queues under this pair.
     */
    private String _stn = "";
    private String _id = "";
    private String _archiveFolder = "";

    private final JTextField _siteField = new JTextField(6);
    private final JTextField _networkField = new JTextField(3);
    private final JComboBox<String> _rateCombo = new JComboBox<>(RATES);
    private final JComboBox<String> _gainCombo = new JComboBox<>(GAINS);
    private final JCheckBox _staltaCheck = new JCheckBox("STA/LTA Trigger");
    private final JTextField _staField = new JTextField(5);
    private final JTextField _ltaField = new JTextField(5);
    private final JTextField _thresholdField = new JTextField(5);
    private final GeckoSensorPanel _sensorPanel = new GeckoSensorPanel();
    private final LevelTriggerPanel _levelPanel = new LevelTriggerPanel();
    private final KhCommandsPanel _commandsPanel = new KhCommandsPanel();
    private final JButton _saveButton = new JButton("Save");

    public GeckoSettingsDialog(Frame owner, boolean modal) {
        super(owner, "Gecko Settings", modal);
        _sensorPanel.setSettingsDialog(this);

        JPanel station = new JPanel(new GridLayout(0, 2, 6, 6));
        station.add(new JLabel("Station Code:"));
        station.add(_siteField);
        station.add(new JLabel("Network Code:"));
        station.add(_networkField);
        station.add(new JLabel("Samples per Second:"));
        station.add(_rateCombo);
        station.add(new JLabel("Gain:"));
        station.add(_gainCombo);
        station.add(_staltaCheck);
        station.add(new JLabel());
        station.add(new JLabel("STA (s):"));
        station.add(_staField);
        station.add(new JLabel("LTA (s):"));
        station.add(_ltaField);
        station.add(new JLabel("STA/LTA Threshold:"));
        station.add(_thresholdField);
        JPanel stationTab = new JPanel(new FlowLayout(FlowLayout.LEFT));
        stationTab.add(station);
        // A new gain changes the counts-per-volt, so the level trigger conversion is worked out
        // again.
        _gainCombo.addActionListener(e -> updateCountConverters());

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Station", stationTab);
        tabs.addTab("Sensor", _sensorPanel);
        tabs.addTab("Level Trigger", _levelPanel);
        tabs.addTab("Commands", new JScrollPane(_commandsPanel));

        JButton archiveButton = new JButton("Open Archive");
        archiveButton.addActionListener(e -> {
            // The folder is empty until init runs; a false result from displayFolder brings up the
            // error message.
            if (!FileUtil.displayFolder(_archiveFolder)) {
                JOptionPane.showMessageDialog(this, "Cannot open " + _archiveFolder, "Archive", JOptionPane.ERROR_MESSAGE);
            }
        });
        JButton closeButton = new JButton("Close");
        // Only hides the dialog, as the close box does, so its fields stay until the next
        // setChannel.
        closeButton.addActionListener(e -> setVisible(false));
        _saveButton.addActionListener(e -> save());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(archiveButton);
        buttons.add(_saveButton);
        buttons.add(closeButton);

        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setMinimumSize(new Dimension(760, 680)); // the sensor panel's own preferred height is too small
    }

    /** reads the sensor presets (settings/gecko_sensors) and keeps the data archive folder */
    public void init(String baseArchiveFolder) {
        _archiveFolder = baseArchiveFolder;
        _sensors = new SensorSettings(PropertyFile.STREAMS_DIR);
        _sensorPanel.setSensorSettings(_sensors);
    }

    /** acceleration is shown in g when the display shows it so (accelerationmode 2) */
    public void setProperties(PropertyFile props) {
        // A missing "accelerationmode" key counts as ACCEL_G, so g is shown by default.
        _sensorPanel._displayG = props.getInt("accelerationmode", MotionUnits.ACCEL_G) == MotionUnits.ACCEL_G;
    }

    /** shows the settings that the hub last downloaded from this Gecko */
    public void setChannel(String stn, String geckoId) {
        _stn = stn;
        _id = geckoId;
        _meta = _sender.getKelunjiMetaForSite(stn, geckoId);
        // Save stays disabled while there is nothing to base a request on.
        _saveButton.setEnabled(_meta != null);
        if (_meta == null) {
            setTitle("Gecko Settings: no settings from " + stn + "." + geckoId);
            // Only the sensor and command panels are cleared; the station tab keeps what the
            // previous Gecko showed.
            _sensorPanel.clear();
            _commandsPanel.removeAll();
            pack();
            return;
        }
        KelunjiMeta m = _meta;
        setTitle("Gecko Settings " + stn + "." + geckoId + "   firmware " + m.getFirmwareBuild());
        // A missing site name falls back to the station code passed in.
        _siteField.setText(m.getStr("sitename", stn));
        _networkField.setText(m.getStr("network_code", ""));
        _rateCombo.setSelectedItem(m.getStr("sampling_rate", "100"));
        // A stored gain of 12 shows as index 8 (x256) and one of -3 as index 0 (x1), so the combo
        // always has a valid selection.
        _gainCombo.setSelectedIndex(Math.max(0, Math.min(GAINS.length - 1, m.getInt("gain", 0))));
        _staltaCheck.setSelected(m.getBool("stalta_enable", false));
        _staField.setText(m.getStr("sta", ""));
        _ltaField.setText(m.getStr("lta", ""));
        _thresholdField.setText(m.getStr("stalta_threshold", ""));

        _sensorPanel.setKelunjiMeta(m);
        _sensorPanel.set3DSensor(true);
        _sensorPanel.setComponentNames('E', 'N', 'Z');
        _sensorPanel.setLocationId(m.getLocationCode());
        _sensorPanel.setSerialNo(m.getStr("sensor_sn", ""));
        // Without a custom name, the name of sensor A from the site status is shown.
        _sensorPanel.setCustomName(m.getStr("custom_name", m.getSiteStatus().fSensorA));
        // Keys that are missing arrive as UNSET_INDEX or UNSET_INT, and the panel shows those
        // settings disabled.
        _sensorPanel.setUnitsIndex(m.getInt("custom_units", UNSET_INDEX));
        // The fallback runs from the per-component key, to "custom_sensitivity", to "sens", to
        // null. If only "sens" is present, all three components show it.
        String sens = m.getStr("custom_sensitivity", m.getStr("sens", null));
        _sensorPanel.setSensor0Sens(m.getStr("custom_sensitivity_A_0", sens));
        _sensorPanel.setSensor1Sens(m.getStr("custom_sensitivity_A_1", sens));
        _sensorPanel.setSensor2Sens(m.getStr("custom_sensitivity_A_2", sens));
        _sensorPanel.setSigPlusIndex(m.getInt("custom_input_mode", UNSET_INDEX));
        _sensorPanel.setSigMinusIndex(m.getInt("custom_input_differential", UNSET_INDEX));
        _sensorPanel.setCalEnableIndex(m.getInt("custom_cal_enable", UNSET_INDEX));
        _sensorPanel.setCalDuration(m.getInt("custom_cal_duration", UNSET_INT));
        _sensorPanel.setCalTypeIndex(m.getInt("custom_cal_type", UNSET_INDEX));
        _sensorPanel.setCalFreqIndex(m.getInt("custom_cal_frequency", UNSET_INDEX));
        _sensorPanel.setHpfIndex(m.getInt("hpf_enable", UNSET_INDEX));
        _sensorPanel.setCustomDelay(m.getInt("custom_delay", UNSET_INT));
        _sensorPanel.setupPreset(true);

        // This runs again after the sensor panel holds this Gecko's sensor, because a gain
        // listener that fires earlier in setChannel would still see the previous sensor.
        updateCountConverters();
        _levelPanel.setTrigEnabled(m.getBool("level_trigger_enable", false));
        // A Gecko that reports no level is shown at 5 percent.
        _levelPanel.setPercent(m.getFloat("level_trigger_level", 5f));

        // The commands are keyed by "station.id", the same pair that save queues under.
        _commandsPanel.init(_sender, stn + "." + geckoId);
        _commandsPanel.refreshSettings();
        pack();
    }

    public void setDialogLocation() {
        setLocationRelativeTo(getOwner());
    }

    /** flat gain of the gain choice, UNSET_FLOAT before a Gecko is shown */
    public float getGain() {
        int index = _gainCombo.getSelectedIndex();
        // Returns UNSET_FLOAT both before a Gecko is shown and when the gain combo has no
        // selection.
        return (_meta == null || index < 0) ? UNSET_FLOAT : KelunjiMeta.indexToGain(index);
    }

    /** counts per volt of the 3-component input, or of the 1D input (cpv_chO) */
    public float getCpv(boolean is3D) {
        if (_meta == null) return UNSET_FLOAT;
        // A missing "cpv" counts as 1. The 1D input falls back to the 3-component value when
        // "cpv_chO" is absent.
        float cpv = _meta.getFloat("cpv", 1f);
        return is3D ? cpv : _meta.getFloat("cpv_chO", cpv);
    }

    /** the level trigger and the counts-per-volt label follow the sensor and gain */
    public void updateCountConverters() {
        if (_meta == null) return;
        _sensorPanel.setCpv(getCpv(true));
        CountConverter cc = _sensorPanel.getCountConverter();
        // Until the sensor panel has worked out a converter, the level panel keeps its earlier
        // conversion and units.
        if (cc != null && cc.isCalced()) {
            _levelPanel.setCountsToUnits(cc.getUnitsPerCount());
            _levelPanel.setMotionUnits(cc.getUnits(), _sensorPanel._displayG);
            _levelPanel.recalcUnits();
        }
    }

    /** writes the settings as requests that the Kelunji Hub sends to the Gecko */
    private void save() {
        // Nothing is queued without loaded settings, or when the sensor panel's input check fails.
        if (_meta == null || !_sensorPanel.testSigPlus()) return;
        Properties p = new Properties();
        p.put("sitename", _siteField.getText().trim());
        p.put("network_code", _networkField.getText().trim());
        p.put("sampling_rate", (String) _rateCombo.getSelectedItem());
        // The gain is written as the combo index, the same form that setChannel reads back.
        p.put("gain", "" + _gainCombo.getSelectedIndex());
        p.put("stalta_enable", _staltaCheck.isSelected() ? "1" : "0");
        // Blank trigger fields become empty strings, which putIfSet leaves out of the request.
        putIfSet(p, "sta", _staField.getText().trim());
        putIfSet(p, "lta", _ltaField.getText().trim());
        putIfSet(p, "stalta_threshold", _thresholdField.getText().trim());
        p.put("level_trigger_enable", _levelPanel.isTrigEnabled() ? "1" : "0");
        p.put("level_trigger_level", "" + _levelPanel.getPercent());
        putIfSet(p, "location_id", _sensorPanel.getLocationId());
        putIfSet(p, "sensor_sn", _sensorPanel.getSerialNo());
        putIfSet(p, "custom_name", _sensorPanel.getCustomName());
        putIfSet(p, "custom_units", _sensorPanel.getUnitsIndex());
        putIfSet(p, "custom_sensitivity_A_0", _sensorPanel.getSensor0Sens());
        putIfSet(p, "custom_sensitivity_A_1", _sensorPanel.getSensor1Sens());
        putIfSet(p, "custom_sensitivity_A_2", _sensorPanel.getSensor2Sens());
        putIfSet(p, "custom_input_mode", _sensorPanel.getSigPlusIndex());
        putIfSet(p, "custom_input_differential", _sensorPanel.getSigMinusIndex());
        putIfSet(p, "custom_cal_enable", _sensorPanel.getCalEnableIndex());
        putIfSet(p, "custom_cal_duration", _sensorPanel.getCalDuration());
        putIfSet(p, "custom_cal_type", _sensorPanel.getCalTypeIndex());
        putIfSet(p, "custom_cal_frequency", _sensorPanel.getCalFreqIndex());
        putIfSet(p, "hpf_enable", _sensorPanel.getHpfIndex());
        putIfSet(p, "custom_delay", _sensorPanel.getCustomDelay());
        try {
            // The request holds only the keys put above; a failure to queue is reported with the
            // exception's message.
            _sender.addSettingsToServer(_stn, _id, p);
            JOptionPane.showMessageDialog(this, "Settings queued for " + _stn + "." + _id, "Gecko Settings", JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Cannot queue settings: " + ex.getMessage(), "Gecko Settings", JOptionPane.ERROR_MESSAGE);
        }
    }

    private static void putIfSet(Properties p, String key, Object value) {
        // Boxed equals matches on type as well as value. An Integer MIN_VALUE or -1 is dropped, a
        // Float of -Float.MAX_VALUE is dropped, and so are null and any value whose text is empty.
        // For example, a Float -1 is kept and written as "-1.0".
        boolean set = value != null && !value.equals(UNSET_FLOAT) && !value.equals(UNSET_INDEX)
                && !value.equals(UNSET_INT) && !value.toString().isEmpty();
        if (set) p.put(key, value.toString());
    }
}
