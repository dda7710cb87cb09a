package com.garderel.eqwave;

import com.garderel.eqwave.settings.ServerSettingsPanel;
import com.garderel.gui.DateField;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wavegui.EqWaveIcons;
import com.garderel.wavegui.SiteDataSetPanel;
import com.garderel.wavegui.WaveTitlePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Dialog to determine which server to call for getting earthquake data.
 * Contains two main panels -- one for changing server settings and the other for entering the relevant parameters for a call to that server.
 */

public class EqServerDialog extends JDialog
    implements ActionListener, WindowListener {
  /**
   * GUI label for the go button
   */
  private static final String GET = "GET";
  /**
   * GUI label for the cancel button
   */
  private static final String CANCEL = "Cancel";
  /**
   * Selectable durations (minutes) for waveforms
   */
  private static final Integer[] DURATIONS = {3, 4, 5, 7, 10, 15, 30};

  /**
   * Selectable radii for waveforms
   */
  private static final Integer[] RADII = {100, 200, 300, 500, 700, 1000, 2000};

  /**
   * A button for changing the URL of the earthquake data source
   */
  private JButton _eqServerButton;
  /**
   * Display the current earthquake data server URL
   */
  private JLabel _eqServer;
  /**
   * Text field for the site code of the waveform request
   */
  private final JTextField _siteField = new JTextField(6);
  /**
   * DateField containing the datetime for the waveform request
   */
  private final DateField _dateField = new DateField(false);
  /**
   * JComboBox specifying the duration of the waveform clip for the request
   */
  private final JComboBox<Integer> _durationField = new JComboBox<>(DURATIONS);
  /**
   * JComboBox specifying the source-to-site radius for the waveform clip request
   */
  private final JComboBox<Integer> _radiusField = new JComboBox<>(RADII);
  /**
   * Button to confirm the waveform request
   */
  private final JButton _okButton = new JButton(GET);
  /**
   * Button to cancel the waveform request
   */
  private final JButton _cancelButton = new JButton(CANCEL);
  /**
   * JPanel containing the user interface elements for changing server and determining the waveform request
   */
  private JPanel _settingsPanel;
  /**
   * PreferencesClass object handling Preferences for EqWave
   */
  private EqWaveProps _prefs;
  /**
   * The main window for the EqWave application
   */
  private WaveFrame _waveFrame = null;
  /**
   * Current Channel from the WaveFrame, i.e., GUI cursor location
   */
  private Channel _chosenChannel = null;
  /**
   * Flag indicating whether the user clicked OK
   */
  public boolean ok = false;

  /**
   * Create the dialog window for determining the earthquake data server to query
   *
   * @param parent the parent Frame creating this dialog
   * @param prefs  preferences and defaults for EqWave
   */
  public EqServerDialog(Frame parent, EqWaveProps prefs) {
    super(parent, "Get Wavefroms", true);
    _prefs = prefs;

    // The cursor channel is captured once here. Without a WaveFrame parent or wave panel it stays
    // null, and setFields falls back to the current time.
    if (parent instanceof WaveFrame) {
      _waveFrame = (WaveFrame) parent;
      SiteDataSetPanel wavePanel = _waveFrame.getWavePanel();

      if (wavePanel != null) {
        _chosenChannel = _waveFrame.getWavePanel().getCursorChannel();
      }
    }

    // If load fails, setFields is skipped here but still runs from windowOpened.
    try {
      _prefs.load();
      setFields();  // initially set the data fields
    } catch (IOException e) {
      System.out.println(e.toString());
    }

    buildDialog();
  }

  /**
   * All the interface construction code
   */
  private void buildDialog() {
    //vertical container for all the major panels
    _settingsPanel = new JPanel();
    _settingsPanel.setLayout(new BoxLayout(_settingsPanel, BoxLayout.Y_AXIS));
    _settingsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    _settingsPanel.setBorder(new EmptyBorder(20, 10, 5, 20));

    //Main panel on top where eqcode server is set
    JPanel eqServerPanel = new JPanel();
    eqServerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

    _eqServerButton = WaveTitlePanel.makeTitleButton(EqWaveIcons.BLUE_COG);
    _eqServer = new JLabel(_prefs.getEqServerUrl());
    JPanel serverPan = new JPanel();
    serverPan.setBorder(new EmptyBorder(0, 0, 0, 0));
    serverPan.add(new JLabel("Source:"));
    serverPan.add(_eqServer);
    serverPan.add(_eqServerButton);

    eqServerPanel.add(serverPan);
    _eqServerButton.addActionListener(this);

    eqServerPanel.setBorder(new EmptyBorder(8, 0, 8, 0));
    _settingsPanel.add(eqServerPanel);

    //Separator
    _settingsPanel.add(new JSeparator(_settingsPanel.getWidth()));

    //Main panel where wave requests are made
    JPanel requestPanel = new JPanel();
    requestPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

    // This overwrites the date setFields put in during the constructor; windowOpened calls
    // setFields again when the dialog first opens.
    _dateField.setDate(new SeisCalendar());
    makeInputFields(requestPanel, _dateField, "");
    makeInputFields(requestPanel, _durationField, "Minutes");
    makeInputFields(requestPanel, _siteField, "Station");
    makeInputFields(requestPanel, _radiusField, "Radius");

    requestPanel.setBorder(new EmptyBorder(8, 0, 8, 0));
    _settingsPanel.add(requestPanel);

    //Separator
    _settingsPanel.add(new JSeparator(_settingsPanel.getWidth()));

    //Main panel at bottom controls finalizing our cancelation of the dialog
    JPanel controls = new JPanel();
    controls.add(_okButton);
    controls.setLayout(new FlowLayout(FlowLayout.RIGHT));
    _okButton.addActionListener(this);
    // Both buttons are fixed at 80x29 so GET and Cancel match in size.
    _okButton.setMinimumSize(new Dimension(80, 29));
    _okButton.setPreferredSize(new Dimension(80, 29));

    controls.add(_cancelButton);
    _cancelButton.addActionListener(this);
    _cancelButton.setMinimumSize(new Dimension(80, 29));
    _cancelButton.setPreferredSize(new Dimension(80, 29));

    controls.setBorder(new EmptyBorder(0, 0, 8, 8));

    //Finish dialog
    setLayout(new BorderLayout());
    add(_settingsPanel, BorderLayout.CENTER);
    add(controls, BorderLayout.SOUTH);

    this.pack();
    this.setResizable(false);

    setDialogLocation();
    this.addWindowListener(this);
  }

  /**
   * Centers the dialog over the parent window
   */
  private void setDialogLocation() {
    Container parentWindow = this.getParent();
    Dimension frameSize = this.getSize();

    // Centres on the parent. A parent at (100, 50) sized 800x600 and a 400x300 dialog give (300,
    // 200).
    int x = (parentWindow.getSize().width - frameSize.width) / 2 +
            parentWindow.getX();
    int y = (parentWindow.getHeight() - frameSize.height) / 2 +
            parentWindow.getY();

    this.setLocation(x, y);
  }

  /**
   * Create a panel that has a large leading element and smaller label underneath
   *
   * @param mainPanel       the container for the normal text fields
   * @param field           the main field for input
   * @param additionalLabel the additonal label after the field
   * @param labelText       text to display as the label
   */
  private void makeInputFields(JPanel mainPanel, JComponent field, JLabel additionalLabel, String labelText) {
    JPanel innerPanel = new JPanel();
    innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
    JLabel l = new JLabel(labelText);

    l.setBorder(new EmptyBorder(0, 10, 5, 0));

    JPanel p = new JPanel();
    p.add(field);
    p.add(additionalLabel);
    p.setAlignmentX(Component.LEFT_ALIGNMENT);

    l.setAlignmentX(Component.LEFT_ALIGNMENT);

    innerPanel.add(p);
    innerPanel.add(l);

    mainPanel.add(innerPanel);
  }

  /**
   * Create a panel that has a large leading elemnt and smaller label underneath
   *
   * @param mainPanel the container for the normal text fields
   * @param field     the main field for input
   * @param labelText text to display as the label
   */
  private void makeInputFields(JPanel mainPanel, JComponent field, String labelText) {
    JPanel innerPanel = new JPanel();
    innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
    JLabel l = new JLabel(labelText, SwingConstants.LEFT);
    // The label is two points smaller than the current font and is added above the field.
    l.setFont(l.getFont().deriveFont(l.getFont().getSize() - 2f));
    field.setAlignmentX(Component.LEFT_ALIGNMENT);
    l.setAlignmentX(Component.LEFT_ALIGNMENT);
    l.setBorder(new EmptyBorder(0, 0, 8, 0));

    innerPanel.add(l);
    innerPanel.add(field);
    innerPanel.setBorder(new EmptyBorder(0, 0, 0, 5));
    mainPanel.add(innerPanel);
  }

  @Override
  public void actionPerformed(ActionEvent actionEvent) {

    if (actionEvent.getSource() == _eqServerButton) {
      // The label shows whatever string the settings dialog returns.
      String serverTxt = ServerSettingsPanel.showServerDialog(_prefs);
      _eqServer.setText(serverTxt);
    }

    if (actionEvent.getSource() == _okButton) {
      try {
        updatePrefs();
        _prefs.store();

        if (_waveFrame != null) {
          _waveFrame.repaintTimeline();
        }
      } catch (IOException e) {
        System.out.println(actionEvent.toString() + "  " + e.getMessage());
      }

      // Set even when updating or storing prefs throws; the caller reads ok after the modal
      // setVisible returns.
      ok = true;
      this.setVisible(false);
    }

    if (actionEvent.getSource() == _cancelButton) {
      this.setVisible(false);
    }
  }

  @Override
  public void windowActivated(WindowEvent windowEvent) {

  }

  @Override
  public void windowClosed(WindowEvent windowEvent) {

  }

  @Override
  public void windowClosing(WindowEvent windowEvent) {

  }

  @Override
  public void windowDeactivated(WindowEvent windowEvent) {

  }

  @Override
  public void windowDeiconified(WindowEvent windowEvent) {

  }

  @Override
  public void windowIconified(WindowEvent windowEvent) {

  }

  @Override
  public void windowOpened(WindowEvent windowEvent) {
    setFields();
  }

  /**
   * Fills date, site, duration and radius from the cursor channel and prefs; runs in the
   * constructor and again on opening.
   */
  private void setFields() {
    if (_chosenChannel != null) {
      _dateField.setDate(_chosenChannel.getStartCalendar());
      _siteField.setText(_chosenChannel.getSiteCode());
    } else {
      // Subtracts the zone's raw offset, and one more hour during daylight time. In a UTC-5 zone
      // the raw offset is -18,000,000 ms, so the time moves 5 hours forward, or 4 in daylight
      // time.
      GregorianCalendar greg = new GregorianCalendar();
      TimeZone tx = greg.getTimeZone();
      int ms = tx.getRawOffset();
      SeisCalendar now = new SeisCalendar();
      now.addMilliseconds(-ms);

      if (tx.inDaylightTime(greg.getTime()))
        now.addHours(-1);

      _dateField.setDate(now);
      // Without a chosen channel the site is cleared each time fields are set.
      _siteField.setText("");
    }

    // A stored duration or radius not in the list selects index 0, that is 3 minutes or a radius
    // of 100.
    int durIndex = getIndex(DURATIONS, _prefs.getWavefinderDuration());
    _durationField.setSelectedIndex(durIndex);

    int radIndex = getIndex(RADII, _prefs.getWavefinderRadius());
    _radiusField.setSelectedIndex(radIndex);
  }

  private int getIndex(Integer[] arr, int value) {
    int index = 0;

    for (int i = 0; i < arr.length; i++) {
      // The Integer is unboxed, so values are compared rather than references; the first match
      // wins.
      if (arr[i] == value) {
        index = i;

        break;
      }
    }

    return index;
  }

  private void updatePrefs() {
    // Indices map straight back into the arrays the combo boxes were built from, so only listed
    // values are stored.
    _prefs.setWavefinderDuration(DURATIONS[_durationField.getSelectedIndex()]);
    _prefs.setWavefinderRadius(RADII[_radiusField.getSelectedIndex()]);
  }

  /**
   * Read by the caller after the dialog hides; this and getSite reflect the fields whether or not
   * GET was pressed.
   */
  public SeisCalendar getStart() {
    return _dateField.getDate();
  }

  public String getSite() {
    return _siteField.getText();
  }

}
