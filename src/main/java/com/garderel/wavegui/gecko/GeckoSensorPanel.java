/*
 * Swing panel for editing one sensor's settings: a preset list, serial number, location ID, and an
 * inner panel with units, up to three sensitivities, zero-offset or drift correction, calibration,
 * SIG+/SIG- modes and DC offset. Setters enable a control when given a real value and disable it
 * when given an unset sentinel or an out-of-range index, and most getters then return that
 * sentinel for a disabled control, so the enabled state marks whether a value is present.
 * Sensitivities are stored as native-unit floats and only converted to per-g for display; every
 * edit to them, and every units change, calls back into the owning GeckoSettingsDialog, whose gain
 * and counts-per-volt getCountConverter combines with their average. setKelunjiMeta must run
 * before set3DSensor or getCustomDelay, and setSettingsDialog before getCountConverter, since
 * those dereference the stored objects.
 */
package com.garderel.wavegui.gecko;

import com.garderel.fileformat.kelunjimeta.KelunjiMeta;
import com.garderel.fileformat.kelunjimeta.SensorSettings;
import com.garderel.gui.LimitDocumentFilter;
import com.garderel.gui.NumField;
import com.garderel.wave.CountConverter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public
class GeckoSensorPanel extends javax.swing.JPanel {
    /**
     * Provides the firmware version that decides between the seconds field and the drift combo; it
     * stays null until setKelunjiMeta, and setupZeroOffsetControls and getCustomDelay read it
     * without a null check.
     */
    private KelunjiMeta _km = null;
    /**
     * Preset table: its name list fills the preset combo, and setSensorValues looks up a row in
     * its sensors list by that combo's index.
     */
    private SensorSettings _ss = null;
    public static int MAX_COMPS = 3;
    /**
     * SIG+ combo position (after the 0/1 swap) recorded by setSigPlusIndex; testSigPlus compares
     * the current selection against it and restores it when the user declines the change.
     */
    private int _initialInputMode = 0;
    /**
     * Dialog that owns this panel; updateCountConverter skips it while null, but getCountConverter
     * calls it directly and so needs setSettingsDialog first.
     */
    private GeckoSettingsDialog _settingsDialog = null;
    /**
     * When true and the units combo is on Acceleration (index 1), sensitivities are shown per g
     * with the label "V/g"; every other case shows native units.
     */
    public boolean _displayG = true;
    /**
     * One converter reused by every getCountConverter call, which refills and returns this same
     * object, so a caller holding it sees later refills.
     */
    private CountConverter _cc = new CountConverter();
    /**
     * Chooses which counts-per-volt value the dialog supplies in getCountConverter, besides
     * driving which controls set3DSensor shows.
     */
    private boolean _is3DSensor = true;

    /**
     * initComponents must come first because initComponents2 formats and attaches document
     * listeners to the fields it creates.
     */
    public GeckoSensorPanel() {
        initComponents();
        initComponents2();
    }

    public void setSettingsDialog(GeckoSettingsDialog dlg) {
        _settingsDialog = dlg;
    }

    /**
     * Only a true argument changes anything: it disables the preset combo, units, delay, drift,
     * calibration, SIG and DC offset controls, so their getters return the unset sentinels; false
     * leaves every control as it was, and the serial, location, name and sensitivity fields are
     * never touched here.
     */
    public void setFixedSensor(boolean fixed) {
        if (fixed) {
            _sensorCombo.setEnabled(!fixed);
            _unitsLabel.setEnabled(!fixed);
            _unitsCombo.setEnabled(!fixed);
            _delayField.setEnabled(!fixed);
            _delayLabel.setEnabled(!fixed);
            _calEnableCombo.setEnabled(!fixed);
            _calEnableLabel.setEnabled(!fixed);
            _calDurationField.setEnabled(!fixed);
            _calDurationLabel.setEnabled(!fixed);
            _driftCombo.setEnabled(!fixed);
            _calTypeCombo.setEnabled(!fixed);
            _calTypeLabel.setEnabled(!fixed);
            _calFreqCombo.setEnabled(!fixed);
            _calFreqLabel.setEnabled(!fixed);
            _sigPlusCombo.setEnabled(!fixed);
            _sigPlusLabel.setEnabled(!fixed);
            _sigMinusCombo.setEnabled(!fixed);
            _sigMinusLabel.setEnabled(!fixed);
            _dcOffsetCombo.setEnabled(!fixed);
            _dcOffsetLabel.setEnabled(!fixed);
            _seconds1Label.setEnabled(!fixed);
            _delaySecondsLabel.setEnabled(!fixed);
        }
    }

    /**
     * A space character for n or z hides that component's field and label and leaves its old label
     * text; hiding does not disable the field, and getCountConverter tests only isEnabled, so a
     * hidden but enabled field still counts in the average.
     */
    public void setComponentNames(char e, char n, char z) {
        _sens0Label.setText("Sensitivity " + e + ":");

        boolean alive = (n != ' ');

        if (alive) {
            _sens1Label.setText(n + ":");
        }
        _sens1Field.setVisible(alive);
        _sens1Label.setVisible(alive);

        alive = (z != ' ');

        if (alive) {
            _sens2Label.setText(z + ":");
        }
        _sens2Field.setVisible(alive);
        _sens2Label.setVisible(alive);
    }

    /**
     * For a non-3D sensor this hides the SIG, calibration and DC offset rows, then
     * setupZeroOffsetControls re-decides the delay row from the firmware version, which needs _km
     * already set.
     */
    public void set3DSensor(boolean is3DSensor) {
        _is3DSensor = is3DSensor;
        _sigPlusLabel.setVisible(is3DSensor);
        _sigPlusCombo.setVisible(is3DSensor);
        _sigMinusLabel.setVisible(is3DSensor);
        _sigMinusCombo.setVisible(is3DSensor);
        _calEnableLabel.setVisible(is3DSensor);
        _calEnableCombo.setVisible(is3DSensor);
        _calTypeCombo.setVisible(is3DSensor);
        _calFreqCombo.setVisible(is3DSensor);
        _calDurationField.setVisible(is3DSensor);
        _seconds1Label.setVisible(is3DSensor);
        _calTypeLabel.setVisible(is3DSensor);
        _calDurationLabel.setVisible(is3DSensor);
        _dcOffsetLabel.setVisible(is3DSensor);
        _dcOffsetCombo.setVisible(is3DSensor);
        setupZeroOffsetControls(is3DSensor);
    }

    
    public void setKelunjiMeta(KelunjiMeta km) {
        _km = km;
    }

    /**
     * The combo is filled only while empty, so a later call with other settings keeps the first
     * names but still stores the new table; the rows of getSensorNamesAndIds must line up with
     * getSensors because setSensorValues uses the combo index for both. Selecting index 0 fires
     * the action listener, which ignores that index, and with an empty name list
     * JComboBox.setSelectedIndex(0) throws IllegalArgumentException.
     */
    public void setSensorSettings(SensorSettings ss) {
        _ss = ss;
        if (_sensorCombo.getItemCount() == 0) {
            for (String[] nameAndId : ss.getSensorNamesAndIds()) {
                String nai = nameAndId[0];
                _sensorCombo.addItem(nai);
            }
        }
        _sensorCombo.setSelectedIndex(0);
    }

    /**
     * The Change button and the preset combo share one row; true shows only the button, and the
     * button's handler calls this with false to show only the combo.
     */
    public void setupPreset(boolean beforePress) {
        _sensorCombo.setVisible(!beforePress);
        _changeButton.setVisible(beforePress);
    }
    
    /**
     * Returns null when setFixedSensor has disabled the combo, whatever is selected.
     */
    public String getSensorName() {
        String name;
        
        if (_sensorCombo.isEnabled()) {
            name = (String)_sensorCombo.getSelectedItem();
        } else {
            name = null;
        }
        
        return name;
    }

    /**
     * Index 0 is "None"; "Ground" (1) and "5V" (2) both count as calibration enabled.
     */
    private boolean calEnabled() {
        return _calEnableCombo.getSelectedIndex() > 0;
    }
    
    /**
     * Row layout as read here: s[0] sensitivity, copied to all three components, s[1] cal enable,
     * s[2] SIG+, s[3] SIG-, s[4] units, s[5] cal duration, s[6] cal type, s[7] cal frequency, s[9]
     * delay, s[11] DC offset. Any exception, such as a short row, a bad index into the sensors
     * list or an out-of-range combo index, is printed and skips the remaining steps, but
     * enableCalPanels below still runs on whatever state was reached.
     */
    private void setSensorValues(int index) {
        try {
            ArrayList<String[]> sensors = _ss.getSensors();
            String s[] = sensors.get(index);

            // The custom name takes the preset's display name from the combo, not a value from the
            // row.
            _customName.setText((String)_sensorCombo.getSelectedItem());
            // Sensitivities are stored before the units change so the units item listener
            // redisplays these new native values in the new units; an unparseable string disables
            // the field.
            setSensor0Sens(s[0]);
            setSensor1Sens(s[0]);
            setSensor2Sens(s[0]);
            setFieldInt(_calDurationField, getInt(s[5]));
            setFieldInt(_delayField, getInt(s[9]));
            _unitsCombo.setSelectedIndex(getInt(s[4]));
            // The raw value passes through setSigPlusIndex, which swaps 0 and 1 and records the
            // starting SIG+ position for testSigPlus.
            setSigPlusIndex(getInt(s[2]));
            setSigMinusIndex(getInt(s[3]));
            setHpfIndex(getInt(s[11]));
            int calEnabledNum = getInt(s[1]);
            // Set directly rather than through setComboIndex, so the combo's enabled state is
            // unchanged; the selection's action event and the enableCalPanels call below adjust
            // the dependent calibration controls.
            _calEnableCombo.setSelectedIndex(calEnabledNum);
            _calTypeCombo.setSelectedIndex(getInt(s[6]));
            _calFreqCombo.setSelectedIndex(getInt(s[7]));
        } catch(Throwable t) {
            System.out.println("Bad value in setSensorValues() " + t.getMessage());
            t.printStackTrace(System.out);
        }

        enableCalPanels(calEnabled());
    }

    /**
     * Blank, null or non-numeric text becomes 0, for example "12" gives 12 while "1.5" and " 3"
     * give 0, because parseInt neither accepts decimals nor trims spaces.
     */
    private int getInt(String string) {

        int i;

        if (string == null || string.length() == 0) {
            i = 0;
        } else {
            try {
                i = Integer.parseInt(string);
            } catch (NumberFormatException e) {
                i = 0;
            }
        }
        return i;
    }

    /**
     * Selected text counts as about to be replaced, so with max 20, a 20-character field with 3
     * characters selected still accepts a key (20 - 3 = 17 < 20). Consuming the keyTyped event
     * stops the field from inserting the character; pasted text never passes through here.
     */
    private void limitNumChars(KeyEvent e, JTextField field, int max) {
        int selectedLength = 0;
        String selectedText = field.getSelectedText();
        if (selectedText != null) {
            selectedLength = selectedText.length();
        }

        if ((field.getText().length() - selectedLength) >= max) {
            e.consume();
        }
    }

    /**
     * Indexed by the units combo position, so the order must match its items Velocity,
     * Acceleration, Pressure, Rotation, Displacement, Voltage, Other; getUnitsIndex(String) maps
     * back through the same table.
     */
    public static String[] UNIT_STRS =
    {
        "m/s", "m/s/s", "Pa", "rad/s", "m", "V", "units"
    };
    /**
     * Sensitivity units for the same seven combo positions; index 1 uses a Unicode superscript
     * two.
     */
    public static String[] VUNIT_STRS =
    {
        "V/m/s", "V/m/s\u00b2", "V/Pa", "V/rad/s", "V/m", "V", "V/units"
    };
    
    /**
     * For example Acceleration gives "V/g" when _displayG is true and "V/m/s²" otherwise; any
     * other units index reads the table directly.
     */
    private String getVUnitsStr() {
        int units = _unitsCombo.getSelectedIndex();
        String str;
        
        if (_displayG && units == 1) {
            str = "V/g";
        } else {
            str = VUNIT_STRS[units];
        }
        return str;
    }
    
    /**
     * Reads the combo position even when the combo is disabled, unlike getUnitsIndex(), which
     * returns the unset index then.
     */
    public String getUnitsStr() {
        int units = _unitsCombo.getSelectedIndex();
        return UNIT_STRS[units];
    }

    /**
     * Matching ignores case, so "M/S/S" gives 1; null or an unknown string gives UNSET_INDEX,
     * which setUnitsIndex turns into a disabled combo.
     */
    public static int getUnitsIndex(String s) {
        if (s != null) {
            for (int i = 0; i < UNIT_STRS.length; i++) {
                if (s.equalsIgnoreCase(UNIT_STRS[i])) {
                    return i;
                }
            }
        }
        return GeckoSettingsDialog.UNSET_INDEX;
    }

    /**
     * A null serial number disables and clears the field, and getSerialNo then returns null.
     */
    public void setSerialNo(String s) {
        setFieldText(_serialField, s);
    }

    public String getSerialNo() {
        if (_serialField.isEnabled()) {
            return _serialField.getText();
        }
        return null;
    }

    /**
     * Same rule as the serial number: null disables the field and getCustomName returns null.
     */
    public void setCustomName(String s) {
        setFieldText(_customName, s);
    }

    public String getCustomName() {
        if (_customName.isEnabled()) {
            return _customName.getText();
        }
        return null;
    }

    /**
     * UNSET_INDEX when setComboIndex disabled the combo for an out-of-range index or
     * setFixedSensor disabled it.
     */
    public int getUnitsIndex() {
        return getComboIndex(_unitsCombo);
    }

    /**
     * Unset units give 0; otherwise the combo position is mapped through the dialog's
     * INDEX_TO_MOTIONUNITS table.
     */
    public int getMotionUnits() {
        int units = 0;
        final int index = getUnitsIndex();

        if (index != GeckoSettingsDialog.UNSET_INDEX) {
            units = GeckoSettingsDialog.INDEX_TO_MOTIONUNITS[index];
        }
        return units;
    }

    public void setUnitsIndex(int index) {
        setComboIndex(_unitsCombo, index);
    }

    /**
     * A null string greys the label but keeps its previous text.
     */
    public void setCustomOutputUnits(String s) {
        _sens0UnitsLabel.setEnabled(s != null);
        if (s != null) {
            _sens0UnitsLabel.setText(s);
        }
    }
    /**
     *
     * Swaps the combo indexes of "Normal" and "25V Out".
     */
    public int getSigPlusIndex() {
        // Combo position 0 "Normal" is reported as 1 and position 1 "25V Out" as 0;
        // setSigPlusIndex applies the same swap, so the two round-trip, and a disabled combo
        // reports UNSET_INDEX.
        if (_sigPlusCombo.isEnabled()) {
            return (_sigPlusCombo.getSelectedIndex() == 0) ? 1 : 0;
        }
        return GeckoSettingsDialog.UNSET_INDEX;
    }

    /**
     * Swaps 0 and 1 to reach the combo position; any other value passes through, and setComboIndex
     * then selects "Normal" and disables the combo because only two items exist. The recorded
     * start position is what testSigPlus later compares against.
     */
    public void setSigPlusIndex(int index) {
        int i = index;
        if (index == 0) {
            i = 1;
        }
        if (index == 1) {
            i = 0;
        }

        _initialInputMode = i;
        setComboIndex(_sigPlusCombo, i);
    }

    public int getSigMinusIndex() {
        return getComboIndex(_sigMinusCombo);
    }

    public void setSigMinusIndex(int index) {
        setComboIndex(_sigMinusCombo, index);
    }

    /**
     * Unlike the other combo getters this ignores the enabled state and always returns the
     * selected position.
     */
    public int getHpfIndex() {
        return _dcOffsetCombo.getSelectedIndex();
    }

    /**
     * Shared by the public combo getters: a disabled combo means no value and yields UNSET_INDEX.
     */
    public int getComboIndex(JComboBox combo) {
        if (combo.isEnabled()) {
            return combo.getSelectedIndex();
        }
        return GeckoSettingsDialog.UNSET_INDEX;
    }

    public void setHpfIndex(int index) {
        setComboIndex(_dcOffsetCombo, index);
    }

    public int getCalEnableIndex() {
        return getComboIndex(_calEnableCombo);
    }

    public void setCalEnableIndex(int index) {
        setComboIndex(_calEnableCombo, index);
    }

    public int getCalTypeIndex() {
        return getComboIndex(_calTypeCombo);
    }

    public void setCalTypeIndex(int index) {
        setComboIndex(_calTypeCombo, index);
    }

    public int getCalFreqIndex() {
        return getComboIndex(_calFreqCombo);
    }

    public void setCalFreqIndex(int index) {
        setComboIndex(_calFreqCombo, index);
    }

    /**
     * An out-of-range index, for example 3 on the two-item SIG- combo or a negative sentinel,
     * selects item 0 and disables the combo so the matching getter reports UNSET_INDEX; a valid
     * index re-enables it. Both the selection and the enabled change fire the combo's listeners,
     * which for the cal enable combo re-evaluate the calibration controls.
     */
    private void setComboIndex(JComboBox<String> combo, int index) {
        if (index < 0 || index >= combo.getItemCount()) {
            index = 0;
            combo.setEnabled(false);
        } else {
            combo.setEnabled(true);
        }

        combo.setSelectedIndex(index);
    }

    /**
     * Case-insensitive lookup of an item by text; a null or unmatched string gives 0 rather than
     * UNSET_INDEX.
     */
    private int getComboIndex(JComboBox<String> combo, String txt) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            String s = combo.getItemAt(i);
            if (s.equalsIgnoreCase(txt)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * UNSET_INT when the field was disabled by an unset value or by enableCalPanels(false).
     */
    public int getCalDuration() {
        return getFieldInt(_calDurationField);
    }

    public void setCalDuration(int secs) {
        setFieldInt(_calDurationField, secs);
    }

    /**
     * Firmware below 6.1, for example 6.0, reports the delay in seconds from the text field; newer
     * firmware, for example 7.0, reports the drift combo position (0 None, 1 Slow, 2 Fast).
     */
    public int getCustomDelay() {
        final boolean old = (_km.getFirmwaveFloat() < 6.1);
        
        return
            old ? getFieldInt(_delayField) : getComboIndex(_driftCombo);
    }

    /**
     * The same number goes to both controls so whichever setupZeroOffsetControls shows has it; it
     * means seconds for the field but a position for the drift combo, so a value above 2, or
     * UNSET_INT, disables the combo.
     */
    public void setCustomDelay(int secs) {
        setFieldInt(_delayField, secs);
        setComboIndex(_driftCombo, secs);
    }

    /**
     * A native per m/s² sensitivity v is shown as v times CountConverter.GRAVITY when the display
     * is per g; with the units combo disabled getUnitsIndex gives UNSET_INDEX and no conversion
     * happens.
     */
    private float m2ToDisplay(float val) {
        float v = val;
        
        if (_displayG && getUnitsIndex() == 1) {
            v *= CountConverter.GRAVITY;
        }
        return v;
    }
    
    
    /**
     * Inverse of m2ToDisplay: a per-g display value is divided by GRAVITY to get back the native
     * value stored in the _sens*Val fields.
     */
    private float displayToM2(float val) {
        float v = val;
        
        if (_displayG && getUnitsIndex() == 1) {
            v /= CountConverter.GRAVITY;
        }
        return v;
    }
    
    /**
     * Re-applying each stored native value reformats its field for the current units; a disabled
     * field yields UNSET_FLOAT from its getter, which keeps it disabled.
     */
    public void updateSensorUnitLabels() {
        _sens0UnitsLabel.setText(getVUnitsStr());
        /* The field also hold native m/s/s values as floats.
           Update these based on current units: */
        setSensor0Sens(getSensor0Sens());
        setSensor1Sens(getSensor1Sens());
        setSensor2Sens(getSensor2Sens());
    }
  
    /**
     * Native-unit sensitivities, independent of the per-g display; the getters return these rather
     * than parsing field text, and the document listeners added in initComponents2 rewrite them
     * from the text after every edit.
     */
    private float _sens0Val = 0.f;
    private float _sens1Val = 0.f;
    private float _sens2Val = 0.f;
    
    /**
     * The value is stored before display; setting the field fires its document listener, which
     * recomputes _sens0Val from the formatted text through NumField.getFloat. Only component 0
     * refreshes the units label, since one label serves all three fields.
     */
    public void setSensor0Sens(float sens) {
        _sens0Val = sens;
        setFieldFloat(_sens0Field, m2ToDisplay(sens));
        _sens0UnitsLabel.setText(getVUnitsStr());
    }

    /**
     * For example "2.5" gives 2.5, while "" or "abc" gives UNSET_FLOAT, which disables the field;
     * a null string makes Float.parseFloat throw NullPointerException, which this catch does not
     * handle.
     */
    public void setSensor0Sens(String s) {
        float sens;
        
        try {
            sens = Float.parseFloat(s);
        } catch (NumberFormatException fne) {
            sens = GeckoSettingsDialog.UNSET_FLOAT;
        }
        setSensor0Sens(sens);
    }

    /**
     * Returns the stored native value, so per-g display rounding does not affect it.
     */
    public float getSensor0Sens() {
        if (_sens0Field.isEnabled()) {
            return _sens0Val;
        }
        return GeckoSettingsDialog.UNSET_FLOAT;
    }

    /**
     * Same path as component 0 but leaves the shared units label alone.
     */
    public void setSensor1Sens(float sens) {
        _sens1Val = sens;
        setFieldFloat(_sens1Field, m2ToDisplay(sens));
    }

    /**
     * UNSET_FLOAT disables the field and leaves its old value showing, so only the enabled flag
     * tells a reader the value is missing.
     */
    public void setFieldFloat(JFormattedTextField field, float f) {
        boolean ok = (f != GeckoSettingsDialog.UNSET_FLOAT);
        field.setEnabled(ok);
        if (ok) {
            field.setValue(f);
        }
    }

    /**
     * A disabled field gives UNSET_FLOAT; otherwise the field's current value is cast to Float.
     */
    public float getFieldFloat(JFormattedTextField field) {
        if (field.isEnabled()) {
            return (Float)field.getValue();
        }
        return GeckoSettingsDialog.UNSET_FLOAT;
    }

    /**
     * A disabled field gives UNSET_INT; otherwise the field's current value is unboxed as an
     * Integer.
     */
    public int getFieldInt(JFormattedTextField field) {
        if (field.isEnabled()) {
            return (Integer)field.getValue();
        }
        return GeckoSettingsDialog.UNSET_INT;
    }

    /**
     * UNSET_INT disables the field and keeps its old text; any other value enables it and sets an
     * Integer value.
     */
    public void setFieldInt(JFormattedTextField field, int i) {
        boolean ok = (i != GeckoSettingsDialog.UNSET_INT);
        field.setEnabled(ok);
        if (ok) {
            field.setValue(i);
        }
    }

    /**
     * Null disables and empties the component and prints "NULL" to standard output.
     */
    public void setFieldText(JTextComponent c, String txt) {
        c.setEnabled(txt != null);
        if (txt != null) {
            c.setText(txt);
        } else {
            c.setText("");
            System.out.println("NULL");
        }
    }

    /**
     * Null greys the label and keeps its previous text.
     */
    public void setLabelText(JLabel c, String txt) {
        c.setEnabled(txt != null);
        if (txt != null) {
            c.setText(txt);
        }
    }

    /**
     * Same parsing rule as setSensor0Sens(String): unparseable text disables component 1's field.
     */
    public void setSensor1Sens(String s) {
        float sens;
        
        try {
            sens = Float.parseFloat(s);
        } catch (NumberFormatException fne) {
            sens = GeckoSettingsDialog.UNSET_FLOAT;
        }
        setSensor1Sens(sens);
    }

    /**
     * Returns the stored native value, or UNSET_FLOAT when the field is disabled.
     */
    public float getSensor1Sens() {
        if (_sens1Field.isEnabled()) {
            return _sens1Val;
        }
        return GeckoSettingsDialog.UNSET_FLOAT;
    }

    /**
     * Same path as component 1: store the native value, then display it converted.
     */
    public void setSensor2Sens(float sens) {
        _sens2Val = sens;
        setFieldFloat(_sens2Field, m2ToDisplay(sens));
    }

    /**
     * Same parsing rule as the other components: unparseable text disables component 2's field.
     */
    public void setSensor2Sens(String s) {
        float sens;
        
        try {
            sens = Float.parseFloat(s);
        } catch (NumberFormatException fne) {
            sens = GeckoSettingsDialog.UNSET_FLOAT;
        }
        setSensor2Sens(sens);
    }

    /**
     * Returns the stored native value, or UNSET_FLOAT when the field is disabled.
     */
    public float getSensor2Sens() {
        if (_sens2Field.isEnabled()) {
            return _sens2Val;
        }
        return GeckoSettingsDialog.UNSET_FLOAT;
    }

    /**
     * Covers duration, type and frequency; the cal enable combo itself stays as it is so the user
     * can turn calibration back on.
     */
    public void enableCalPanels(boolean enable) {
        _calDurationLabel.setEnabled(enable);
        _calDurationField.setEnabled(enable);
        _calTypeLabel.setEnabled(enable);
        _calTypeCombo.setEnabled(enable);
        _calFreqLabel.setEnabled(enable);
        _calFreqCombo.setEnabled(enable);
    }
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        _sensorComboLabel = new JLabel();
        _sensorCombo = new JComboBox<String>();
        _serialLabel = new JLabel();
        _serialField = new JTextField();
        _locationField = new JTextField();
        _locationLabel = new JLabel();
        _customPanel = new JPanel();
        _customNameLabel = new JLabel();
        _customName = new JTextField();
        _unitsLabel = new JLabel();
        _unitsCombo = new JComboBox<String>();
        _cpvLabel = new JLabel();
        _cpvValueLabel = new JLabel();
        _sens0Label = new JLabel();
        _delayLabel = new JLabel();
        _delayField = new JFormattedTextField();
        _delaySecondsLabel = new JLabel();
        _seconds1Label = new JLabel();
        _sens0Field = new JFormattedTextField();
        _calEnableLabel = new JLabel();
        _calEnableCombo = new JComboBox<String>();
        _calDurationLabel = new JLabel();
        _calDurationField = new JFormattedTextField();
        _calTypeLabel = new JLabel();
        _calTypeCombo = new JComboBox<String>();
        _calFreqLabel = new JLabel();
        _calFreqCombo = new JComboBox<String>();
        _sigPlusLabel = new JLabel();
        _sigPlusCombo = new JComboBox<String>();
        _sigMinusLabel = new JLabel();
        _sigMinusCombo = new JComboBox<String>();
        _dcOffsetCombo = new JComboBox<String>();
        _dcOffsetLabel = new JLabel();
        _driftCombo = new JComboBox<String>();
        _sens1Label = new JLabel();
        _sens1Field = new JFormattedTextField();
        _sens2Label = new JLabel();
        _sens2Field = new JFormattedTextField();
        _sens0UnitsLabel = new JLabel();
        _changeButton = new JButton();

        _sensorComboLabel.setText("Preset Settings:     ");

        _sensorCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _sensorComboActionPerformed(evt);
            }
        });

        _serialLabel.setText("Serial Number:");

        _serialField.setColumns(12);
        _serialField.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                _serialFieldKeyTyped(evt);
            }
        });

        // Two columns and "00" give the location ID a two-character default; clear() empties it.
        _locationField.setColumns(2);
        _locationField.setText("00");

        _locationLabel.setText("Location ID:");

        _customPanel.addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent evt) {
                _customPanelComponentShown(evt);
            }
        });

        _customNameLabel.setText("Custom Name:");

        _customName.setColumns(12);
        _customName.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                _customNameKeyTyped(evt);
            }
        });

        _unitsLabel.setText("Units:");
        _unitsLabel.setName("1");

        // Item order defines the index used by UNIT_STRS, VUNIT_STRS and
        // GeckoSettingsDialog.INDEX_TO_MOTIONUNITS, and position 1 is the one the per-g display
        // checks.
        _unitsCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "Velocity", "Acceleration", "Pressure", "Rotation", "Displacement", "Voltage", "Other" }));
        _unitsCombo.setName("1");
        // JComboBox fires itemStateChanged for both the deselected and the selected item, so each
        // units change runs the handler twice.
        _unitsCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                _unitsComboItemStateChanged(evt);
            }
        });
        _unitsCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _unitsComboActionPerformed(evt);
            }
        });

        _cpvLabel.setText("Counts Per Volt:");

        // Placeholder text that setCpv replaces.
        _cpvValueLabel.setText("419430.4");

        _sens0Label.setText("Sensitivity 1:");
        _sens0Label.setName("");

        _delayLabel.setText("Zero Offset Delay: ");
        _delayLabel.setHorizontalTextPosition(SwingConstants.LEFT);

        _delayField.setColumns(4);

        _delaySecondsLabel.setText("Secs");

        _seconds1Label.setText("Seconds");

        _sens0Field.setColumns(7);
        // Initial text before initComponents2 installs the number format.
        _sens0Field.setText("0");
        _sens0Field.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                _sens0FieldKeyTyped(evt);
            }
        });

        _calEnableLabel.setText("Cal Enable:");

        // Position 0 "None" turns calibration off; any other position enables the dependent
        // controls.
        _calEnableCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "None", "Ground", "5V" }));
        _calEnableCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _calEnableComboActionPerformed(evt);
            }
        });
        // A property change listener hears every bound property, including "enabled", so enabling
        // or disabling this combo through setComboIndex also re-evaluates the calibration
        // controls.
        _calEnableCombo.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                _calEnableComboPropertyChange(evt);
            }
        });

        _calDurationLabel.setFont(_calDurationLabel.getFont());
        _calDurationLabel.setText("Cal Duration:");
        _calDurationLabel.setFocusCycleRoot(true);

        _calDurationField.setColumns(4);

        _calTypeLabel.setText("Cal Type:");

        // The last item is a single space, a blank choice that setCalTypeIndex can select.
        _calTypeCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "None", "Sine (S)", "Sine (M)", "Sine (L)", "Sine (XL)", "Step (S)", "Step (M)", "Step (L)", "Step (XL)", " " }));

        _calFreqLabel.setText("Cal Frequency:");

        _calFreqCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "1 Hz", "5 Hz", "10 Hz", "100 Hz", "500 Hz", "1000 Hz" }));

        _sigPlusLabel.setText("SIG+ Mode:");

        // "Normal" sits at position 0 here, but getSigPlusIndex and setSigPlusIndex exchange 0 and
        // 1 when talking to callers.
        _sigPlusCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "Normal", "25V Out" }));
        _sigPlusCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _sigPlusComboActionPerformed(evt);
            }
        });

        _sigMinusLabel.setText("SIG- Mode:");

        _sigMinusCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "Normal", "Ground" }));
        _sigMinusCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _sigMinusComboActionPerformed(evt);
            }
        });

        _dcOffsetCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "Normal", "Filter" }));

        _dcOffsetLabel.setText("DC Offset:");

        // Drift correction choices used in place of the seconds field when the firmware is 6.1 or
        // newer.
        _driftCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "None", "Slow", "Fast" }));

        _sens1Label.setText("2:");

        _sens1Field.setColumns(7);
        _sens1Field.setText("0");
        _sens1Field.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _sens1FieldActionPerformed(evt);
            }
        });
        _sens1Field.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                _sens1FieldKeyTyped(evt);
            }
        });

        _sens2Label.setText("3:");

        _sens2Field.setColumns(7);
        _sens2Field.setText("0");
        _sens2Field.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                _sens2FieldKeyTyped(evt);
            }
        });

        _sens0UnitsLabel.setText("V/m/s");

        // Inner panel: labels in a left column and controls in a right column, with the three
        // sensitivity fields and the shared units label on one row.
        GroupLayout _customPanelLayout = new GroupLayout(_customPanel);
        _customPanel.setLayout(_customPanelLayout);
        _customPanelLayout.setHorizontalGroup(
            _customPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(_customPanelLayout.createSequentialGroup()
                .addGroup(_customPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(_sens0Label)
                    .addComponent(_unitsLabel)
                    .addGroup(_customPanelLayout.createSequentialGroup()
                        .addGroup(_customPanelLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(_customNameLabel, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE)
                            .addComponent(_calEnableLabel)
                            .addComponent(_calTypeLabel)
                            .addComponent(_calDurationLabel)
                            .addComponent(_dcOffsetLabel)
                            .addComponent(_calFreqLabel)
                            .addComponent(_delayLabel)
                            .addGroup(_customPanelLayout.createParallelGroup(Alignment.TRAILING, false)
                                .addComponent(_sigPlusLabel, Alignment.LEADING)
                                .addComponent(_sigMinusLabel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addComponent(_cpvLabel))
                        .addGap(2, 2, 2)
                        .addGroup(_customPanelLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(_cpvValueLabel)
                            .addComponent(_calEnableCombo, 0, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(_sigPlusCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(_calTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(_sigMinusCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(_unitsCombo, 0, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addGroup(_customPanelLayout.createSequentialGroup()
                                .addComponent(_calDurationField, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(4, 4, 4)
                                .addComponent(_seconds1Label))
                            .addComponent(_calFreqCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(_dcOffsetCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(_customName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addGroup(_customPanelLayout.createSequentialGroup()
                                .addComponent(_delayField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(2, 2, 2)
                                .addComponent(_delaySecondsLabel)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(_driftCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(_customPanelLayout.createSequentialGroup()
                                .addComponent(_sens0Field, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(_sens1Label)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(_sens1Field, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(_sens2Label)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(_sens2Field, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(_sens0UnitsLabel)))))
                .addContainerGap())
        );
        // One row per setting; rows hidden by set3DSensor or setComponentNames drop out because
        // GroupLayout by default skips invisible components.
        _customPanelLayout.setVerticalGroup(
            _customPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(_customPanelLayout.createSequentialGroup()
                .addGroup(_customPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(_customNameLabel)
                    .addComponent(_customName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(_customPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(_unitsCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_unitsLabel))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(_customPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(_cpvLabel)
                    .addComponent(_cpvValueLabel))
                .addGap(2, 2, 2)
                .addGroup(_customPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(_sens0Label)
                    .addComponent(_sens0Field, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_sens1Label)
                    .addComponent(_sens1Field, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_sens2Label)
                    .addComponent(_sens2Field, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_sens0UnitsLabel))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(_customPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(_delayField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_delaySecondsLabel)
                    .addComponent(_delayLabel)
                    .addComponent(_driftCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(_customPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(_calEnableCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_calEnableLabel))
                .addGap(2, 2, 2)
                .addGroup(_customPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(_calDurationField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_seconds1Label)
                    .addComponent(_calDurationLabel))
                .addGap(2, 2, 2)
                .addGroup(_customPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(_calTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_calTypeLabel))
                .addGap(2, 2, 2)
                .addGroup(_customPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(_calFreqCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_calFreqLabel))
                .addGap(2, 2, 2)
                .addGroup(_customPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(_sigPlusCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_sigPlusLabel))
                .addGap(2, 2, 2)
                .addGroup(_customPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(_sigMinusCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_sigMinusLabel))
                .addGap(2, 2, 2)
                .addGroup(_customPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(_dcOffsetCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_dcOffsetLabel))
                .addContainerGap())
        );

        _sigPlusLabel.getAccessibleContext().setAccessibleDescription("");

        _changeButton.setText("Change");
        _changeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _changeButtonActionPerformed(evt);
            }
        });

        // Outer panel: the Change button and preset combo share a row, and setupPreset keeps only
        // one of them visible.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(_locationLabel)
                            .addComponent(_sensorComboLabel)
                            .addComponent(_serialLabel))
                        .addGap(10, 10, 10)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(_locationField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(_changeButton)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(_sensorCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addComponent(_serialField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addComponent(_customPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(6, 6, 6)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(_changeButton)
                    .addComponent(_sensorCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_sensorComboLabel))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(_serialLabel)
                    .addComponent(_serialField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(_locationField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_locationLabel))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(_customPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Index 0 never loads preset values, so the programmatic selection in setSensorSettings does
     * not overwrite the fields; any other choice, from the user or from code, loads the matching
     * row.
     */
    private void _sensorComboActionPerformed(ActionEvent evt) {//GEN-FIRST:event__sensorComboActionPerformed
        if (_sensorCombo.getSelectedIndex() != 0) {
            setSensorValues(_sensorCombo.getSelectedIndex());
        }
    }//GEN-LAST:event__sensorComboActionPerformed

    /**
     * Limits typing to 20 characters; the document filter from initComponents2 enforces the same
     * limit for pasted text.
     */
    private void _serialFieldKeyTyped(KeyEvent evt) {//GEN-FIRST:event__serialFieldKeyTyped
        limitNumChars(evt, _serialField, 20);
    }//GEN-LAST:event__serialFieldKeyTyped

    /**
     * Warns only when the SIG+ position differs from the recorded start and neither is
     * UNSET_INDEX. JOptionPane returns 1 (NO_OPTION) when the user declines, and then the start
     * position is restored and false returned; closing the dialog returns CLOSED_OPTION and counts
     * as agreement.
     */
    public boolean testSigPlus() {
        int index = getComboIndex(_sigPlusCombo);

        if (index != _initialInputMode &&
            index != GeckoSettingsDialog.UNSET_INDEX && 
            _initialInputMode != GeckoSettingsDialog.UNSET_INDEX) {
            String msg =
                "An incorrect SIG+ Mode can damage the sensor.\n" +
                "Are you sure you want to change this?";
            int dialogResult =
                JOptionPane.showConfirmDialog(this, msg, "Warning", JOptionPane.YES_NO_OPTION);
            if (dialogResult == 1) {
                setComboIndex(_sigPlusCombo, _initialInputMode);
                return false;
            }
        }
        return true;
    }

    private void _sigPlusComboActionPerformed(ActionEvent evt) {//GEN-FIRST:event__sigPlusComboActionPerformed
    }//GEN-LAST:event__sigPlusComboActionPerformed

    private void _unitsComboActionPerformed(ActionEvent evt) {//GEN-FIRST:event__unitsComboActionPerformed
    }//GEN-LAST:event__unitsComboActionPerformed

    /**
     * Limits typed input to 40 characters, while the document filter from initComponents2 holds
     * the field to 20.
     */
    private void _customNameKeyTyped(KeyEvent evt) {//GEN-FIRST:event__customNameKeyTyped
        limitNumChars(evt, _customName, 40);
    }//GEN-LAST:event__customNameKeyTyped

    /**
     * Choosing "None" greys the duration, type and frequency controls; "Ground" or "5V" enables
     * them.
     */
    private void _calEnableComboActionPerformed(ActionEvent evt) {//GEN-FIRST:event__calEnableComboActionPerformed
        enableCalPanels(calEnabled());
    }//GEN-LAST:event__calEnableComboActionPerformed

    /**
     * Runs on any property change, which covers setEnabled calls made through setComboIndex.
     */
    private void _calEnableComboPropertyChange(PropertyChangeEvent evt) {//GEN-FIRST:event__calEnableComboPropertyChange
        enableCalPanels(calEnabled());
    }//GEN-LAST:event__calEnableComboPropertyChange

    private void _customPanelComponentShown(ComponentEvent evt) {//GEN-FIRST:event__customPanelComponentShown
    }//GEN-LAST:event__customPanelComponentShown

    private void _sigMinusComboActionPerformed(ActionEvent evt) {//GEN-FIRST:event__sigMinusComboActionPerformed
    }//GEN-LAST:event__sigMinusComboActionPerformed

    /**
     * The dialog is told about the new units first; the labels and fields are then redrawn from
     * the stored native values, which triggers further updates through the document listeners.
     */
    private void _unitsComboItemStateChanged(ItemEvent evt) {//GEN-FIRST:event__unitsComboItemStateChanged
        updateCountConverter();
        updateSensorUnitLabels();
    }//GEN-LAST:event__unitsComboItemStateChanged

    /**
     * Key listeners run before the field inserts the typed character, so this reads the text
     * before the keystroke; the document listener then reads the text after it.
     */
    private void _sens0FieldKeyTyped(KeyEvent evt) {//GEN-FIRST:event__sens0FieldKeyTyped
        _sens0Val = displayToM2(NumField.getFloat(_sens0Field));
        updateCountConverter();
    }//GEN-LAST:event__sens0FieldKeyTyped

    /**
     * Same as component 0: this reads the text before the keystroke, and the document listener
     * catches the result.
     */
    private void _sens1FieldKeyTyped(KeyEvent evt) {//GEN-FIRST:event__sens1FieldKeyTyped
        _sens1Val = displayToM2(NumField.getFloat(_sens1Field));
        updateCountConverter();
    }//GEN-LAST:event__sens1FieldKeyTyped

    /**
     * Same as component 0 for the third sensitivity field.
     */
    private void _sens2FieldKeyTyped(KeyEvent evt) {//GEN-FIRST:event__sens2FieldKeyTyped
        _sens2Val = displayToM2(NumField.getFloat(_sens2Field));
        updateCountConverter();
    }//GEN-LAST:event__sens2FieldKeyTyped

    /**
     * Swaps the button for the preset combo so a preset can be picked.
     */
    private void _changeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event__changeButtonActionPerformed
        setupPreset(false);
    }//GEN-LAST:event__changeButtonActionPerformed

    private void _sens1FieldActionPerformed(ActionEvent evt) {//GEN-FIRST:event__sens1FieldActionPerformed
    }//GEN-LAST:event__sens1FieldActionPerformed

    /**
     * Runs after initComponents because it works on the fields that method creates.
     */
    private void initComponents2() {
        NumField.formatNumberField(_sens0Field, 4, 6);
        NumField.formatNumberField(_sens1Field, 4, 6);
        NumField.formatNumberField(_sens2Field, 4, 6);
        // Document filters limit both fields to 20 characters, including pasted text, which the
        // key listeners cannot see.
        LimitDocumentFilter.setLimit(_serialField, 20);
        LimitDocumentFilter.setLimit(_customName, 20);

        // The preset row starts showing only the Change button.
        setupPreset(true);
        // The preferred size is measured now, with the button shown and the combo hidden, and then
        // fixed, so later visibility changes do not alter the panel's preferred size.
        setPreferredSize(new Dimension((int)getPreferredSize().getWidth(), (int)getPreferredSize().getHeight()));

        // Each document change, typed or set in code, converts the displayed text back to a native
        // value and notifies the dialog; replacing the whole text fires a remove and then an
        // insert, so the dialog hears twice.
        _sens0Field.getDocument().addDocumentListener
            (new javax.swing.event.DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    _sens0Val =
                        displayToM2(NumField.getFloat(_sens0Field));
                    updateCountConverter();
                }

                public void removeUpdate(DocumentEvent e) {
                    _sens0Val =
                        displayToM2(NumField.getFloat(_sens0Field));
                    updateCountConverter();
                }

                public void changedUpdate(DocumentEvent e) {
                    _sens0Val =
                        displayToM2(NumField.getFloat(_sens0Field));
                    updateCountConverter();
                }
            });

        // Same listener for component 1's field.
        _sens1Field.getDocument().addDocumentListener
            (new javax.swing.event.DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    _sens1Val =
                        displayToM2(NumField.getFloat(_sens1Field));
                    updateCountConverter();
                }

                public void removeUpdate(DocumentEvent e) {
                    _sens1Val =
                        displayToM2(NumField.getFloat(_sens1Field));
                    updateCountConverter();
                }

                public void changedUpdate(DocumentEvent e) {
                    _sens1Val =
                        displayToM2(NumField.getFloat(_sens1Field));
                    updateCountConverter();
                }
            });

        // Same listener for component 2's field.
        _sens2Field.getDocument().addDocumentListener
            (new javax.swing.event.DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    _sens2Val =
                        displayToM2(NumField.getFloat(_sens2Field));
                    updateCountConverter();
                }

                public void removeUpdate(DocumentEvent e) {
                    _sens2Val =
                        displayToM2(NumField.getFloat(_sens2Field));
                    updateCountConverter();
                }

                public void changedUpdate(DocumentEvent e) {
                    _sens2Val =
                        displayToM2(NumField.getFloat(_sens2Field));
                    updateCountConverter();
                }
            });
    }

    /**
     * Null when the field is disabled, for example after enableEverything(false).
     */
    String getLocationId() {
        if (_locationField.isEnabled()) {
            return _locationField.getText();
        }
        return null;
    }

    /**
     * Unlike the other text setters this never changes the enabled state.
     */
    void setLocationId(String id) {
        _locationField.setText(id);
    }

    /**
     * Skipped while no dialog is set, because document events already fire during construction,
     * before setSettingsDialog.
     */
    private void updateCountConverter() {
        
        if (_settingsDialog != null) {
            _settingsDialog.updateCountConverters();
        }
    }

    /**
     * Covers the direct children of this panel and of the inner panel, labels included; since
     * enabled means a value is present, enabling everything makes every getter report a value.
     */
    public void enableEverything(boolean enable) {
        for (Component c: getComponents()) {
            c.setEnabled(enable);
        }
        for (Component c: _customPanel.getComponents()) {
            c.setEnabled(enable);
        }
    }

    /**
     * Enables everything first so the resets below are visible and the getters report the new zero
     * values.
     */
    public void clear() {
        enableEverything(true);

        _calDurationField.setValue(0);
        _calEnableCombo.setSelectedIndex(0);
        _calTypeCombo.setSelectedIndex(0);
        _calFreqCombo.setSelectedIndex(0);
        _customName.setText("");
        _customPanel.setEnabled(true);
        _dcOffsetCombo.setSelectedIndex(0);
        _delayField.setValue(0);
        _locationField.setText("");
        // Setting a field value fires its document listener, which resets the stored native
        // sensitivity and notifies the dialog.
        _sens0Field.setValue(0);
        // If the units combo was not already at 0, its item listener at the last step writes a
        // units label back.
        _sens0UnitsLabel.setText("");
        _sens1Field.setValue(0);
        _sens2Field.setValue(0);
        _serialField.setText("");
        _sigMinusCombo.setSelectedIndex(0);
        _sigPlusCombo.setSelectedIndex(0);
        _unitsCombo.setSelectedIndex(0);
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JFormattedTextField _calDurationField;
    private JLabel _calDurationLabel;
    private JComboBox<String> _calEnableCombo;
    private JLabel _calEnableLabel;
    private JComboBox<String> _calFreqCombo;
    private JLabel _calFreqLabel;
    private JComboBox<String> _calTypeCombo;
    private JLabel _calTypeLabel;
    private JButton _changeButton;
    private JLabel _cpvLabel;
    private JLabel _cpvValueLabel;
    private JTextField _customName;
    private JLabel _customNameLabel;
    private JPanel _customPanel;
    private JComboBox<String> _dcOffsetCombo;
    private JLabel _dcOffsetLabel;
    private JFormattedTextField _delayField;
    private JLabel _delayLabel;
    private JLabel _delaySecondsLabel;
    private JComboBox<String> _driftCombo;
    private JTextField _locationField;
    private JLabel _locationLabel;
    private JLabel _seconds1Label;
    private JFormattedTextField _sens0Field;
    private JLabel _sens0Label;
    private JLabel _sens0UnitsLabel;
    private JFormattedTextField _sens1Field;
    private JLabel _sens1Label;
    private JFormattedTextField _sens2Field;
    private JLabel _sens2Label;
    private JComboBox<String> _sensorCombo;
    private JLabel _sensorComboLabel;
    private JTextField _serialField;
    private JLabel _serialLabel;
    private JComboBox<String> _sigMinusCombo;
    private JLabel _sigMinusLabel;
    private JComboBox<String> _sigPlusCombo;
    private JLabel _sigPlusLabel;
    private JComboBox<String> _unitsCombo;
    private JLabel _unitsLabel;
    // End of variables declaration//GEN-END:variables

    CountConverter getCountConverter() {
        // Returns null when the dialog has no gain, when no sensitivity field is enabled, or when
        // the units combo is unset.
        float gain = _settingsDialog.getGain();

        if (gain == GeckoSettingsDialog.UNSET_FLOAT) {
            return null;
        }
        // The native sensitivities of the enabled fields are averaged, for example 2.0, 2.2 and
        // 2.4 give 2.2, and with component 2 disabled 2.0 and 2.2 give 2.1.
        int n = 0;
        float vpu = 0.0f;

        if (_sens0Field.isEnabled()) {
            vpu += getSensor0Sens();
            n++;
        }
        if (_sens1Field.isEnabled()) {
            vpu += getSensor1Sens();
            n++;
        }
        if (_sens2Field.isEnabled()) {
            vpu += getSensor2Sens();
            n++;
        }
        if (n == 0) {
            return null;
        }
        vpu /= n;
        int unitsIndex = getUnitsIndex();
        if (unitsIndex == GeckoSettingsDialog.UNSET_INDEX) {
            return null;
        }
        int units = GeckoSettingsDialog.INDEX_TO_MOTIONUNITS[unitsIndex];
        // Counts-per-volt comes from the dialog for the current 3D setting; the shared _cc is
        // refilled and returned, so earlier callers see these values too.
        _cc.setValues(_settingsDialog.getCpv(_is3DSensor), vpu, gain, units);
        return _cc;
    }

    /**
     * Firmware below 6.1, for example 6.0, shows the seconds field and the "Zero Offset Delay"
     * label; newer firmware, for example 7.0, shows the drift combo and "Zero Drift Correct"; a
     * non-3D sensor hides the whole row.
     */
    void setupZeroOffsetControls(boolean is3DSensor) {
        final double version = _km.getFirmwaveFloat();
        final boolean old = (version < 6.1);

        _driftCombo.setVisible(!old && is3DSensor);
        _delayField.setVisible(old && is3DSensor);
        _delaySecondsLabel.setVisible(old && is3DSensor);
        _delayLabel.setText(old ? "Zero Offset Delay: " : "Zero Drift Correct:");
        _delayLabel.setVisible(is3DSensor);
    }

    /**
     * Formats to one decimal place in the default locale, for example 1234.56 becomes "1234.6", so
     * some locales show a comma as the separator.
     */
    void setCpv(float cpv) {
        String s = String.format("%.1f", cpv);

        _cpvValueLabel.setText(s);
    }
}
