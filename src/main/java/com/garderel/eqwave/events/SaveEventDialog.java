/*
 * Shows a save file chooser for an earthquake event, with an extra panel for picking the output
 * format and entering event details. The constructor builds a two-column form through
 * makeLabeledField and fills it from its arguments and the properties object. actionPerformed
 * changes the suggested file name when the text or QuakeML format is picked, and relabels the
 * server option after the settings dialog closes. After the dialog returns, callers read getFormat
 * and the getters, most of which turn the current selection into a short code.
 */
package com.garderel.eqwave.events;

import com.garderel.eqwave.EqWaveProps;
import com.garderel.eqwave.settings.ServerSettingsPanel;
import com.garderel.gui.TextFieldLimit;
import com.garderel.wavegui.EqWaveIcons;
import com.garderel.wavegui.EventTitlePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

public class SaveEventDialog extends JFileChooser
		implements ActionListener {
  /**
   * Format codes returned by getFormat.
   */
  public static final int EQSERVER		= 0;
  public static final int QUAKEML     = 1;
  public static final int TEXT        = 2;

  // Index is position in effect menu; value is the one-char effect code
  String [] EFFECT_CODES = new String [] {"U","N","F","I","K","D","S","T","B"};

  /**
   * getAccuracy returns the selected letter unchanged. The constructor's initialAccCode selects an
   * entry only if it equals one of these letters, because a non-editable combo box ignores items
   * that are not in its list.
   */
  static final String[] accStr = {"A","B","C","D","E","F","U"};
  //                                0   1   2   3   4   5   6   7   8   9   10
  private static final String[] sourceStr = {"Unknown","Local","Regional","Telesism","Blast","Coal","Nuclear","Mine","Explosion","Probable Explosion","Volcanic"};
  /**
   * getDependence keeps only the first letter, and these first letters are all distinct: U, F, M,
   * A, S, N.
   */
  private static final String[] depStr = {"Unknown","Foreshock","Mainshock","Aftershock","Swarm","None"};
  /**
   * getStatus also keeps only the first letter, and each of these first letters is distinct.
   */
  private static final String[] statusStr = {"Unknown", "Complete", "Majority", "Partial", "Initial", "Automatic", "Learner", "Reviewed", "Duty"};
  /**
   * The order must match EFFECT_CODES entry for entry, because getEffect looks up the code by
   * position. For example, "Felt" at index 2 maps to "F".
   */
  private static final String[] effectStr = {"Unknown","None","Felt","Injuries","People Killed","Damage","Surface Faulting","Uplift or Subsidence","Fault & Uplift/Subs"};
  /**
   * These twelve entries sit at indices 0 to 11, so getIntensity returns 1 to 12.
   */
  private static final String[] intensityStr = {"I - Not Felt","II - Very Weak","III - Weak","IV - Light","V - Moderate","VI - Strong","VII - Very Strong","VIII - Severe","IX - Violent","X - Extreme","XI - Major Destruction","XII - Total Destruction"};

  private JTextField _initials = new JTextField(20);
  private JTextField _authority = new JTextField(20);
  private JTextField _locationName = new JTextField(20);
  private JComboBox<String> _accuracy = new JComboBox<>(accStr);
  /**
   * getSource keeps the first letter of the entry, for example "Regional" gives "R".
   */
  private JComboBox<String> _source = new JComboBox<>(sourceStr);
  private JComboBox<String> _dependence = new JComboBox<>(depStr);
  private JComboBox<String> _status = new JComboBox<>(statusStr);
  private JComboBox<String> _effect = new JComboBox<>(effectStr);
  private JComboBox<String> _intensity = new JComboBox<>(intensityStr);
  private JTextArea _comment = new JTextArea(5, 20);

  private JButton _eqserverButton;

  /**
   * Prefix for every suggested file name, such as "<date> quake.txt".
   */
  String date;
  JPanel grid = new JPanel();
  GridBagConstraints constraints = new GridBagConstraints();

  private String defaultTitle = "";

  HashMap<FileFilter, File> fNameHash = new HashMap<>();
  int fSelected = 0;

  ButtonGroup fileTypeGroup = new ButtonGroup();
  JRadioButton _eqserver = new JRadioButton("eqServer");
  JRadioButton _quakeml = new JRadioButton("QuakeML file");
  JRadioButton _text = new JRadioButton("EQLOCL summary text file");
  JPanel _inputsPanel = new JPanel();

  JPanel fExtrasPanel = new JPanel(new BorderLayout());

  EqWaveProps _props;


  /**
   * props must not be null, because its server URL is read below. When dir is given, the suggested
   * file is "<date> quake.txt" in that folder. Any error while resolving the path is swallowed, so
   * the chooser keeps its default directory.
   */
  public SaveEventDialog(String dir, String initials, String auth, EqWaveProps props, String date, String initialAccCode) {
    super();

    _props = props;

    if (dir != null) {
      File f = new File(dir, date + " quake.txt");
      try {
        setCurrentDirectory(f.getCanonicalFile());
        setSelectedFile(f);
      } catch (Exception e) {};
    }
    this.date = date;

    fileTypeGroup.add(_eqserver);
    fileTypeGroup.add(_quakeml);
    fileTypeGroup.add(_text);

    _inputsPanel.setLayout(new BoxLayout(_inputsPanel, BoxLayout.Y_AXIS));

    grid.setLayout(new GridBagLayout());
    // The one constraints object is reused for every cell, so this fill setting and the insets
    // below apply to all rows.
    constraints.fill = GridBagConstraints.NONE;

    constraints.insets = new Insets(0, 6, 8, 0); // gap between rows of fields

    int row = 0;

    // for serverSettings, want the cog on same line as eqServer button
    _eqserverButton = EventTitlePanel.makeTitleButton(EqWaveIcons.BLUE_COG);
    JPanel serverPan = new JPanel();
    serverPan.setBorder(new EmptyBorder(0, 0, 0, 0));

    serverPan.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    serverPan.add(_eqserver);
    serverPan.add(_eqserverButton);

    JPanel fileTypePanel = new JPanel();
    fileTypePanel.setBorder(new EmptyBorder(0, 0, 0, 0));
    fileTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));  // hgap, vgap
    fileTypePanel.add(_text);

    // The first two rows have no label and use only column 1: the server option and its settings
    // button on row 0, the text-format option on row 1.
    makeLabeledField (null               , serverPan, row++);
    makeLabeledField (null               , _text, row++);

    makeLabeledField (new JLabel("Initials:"), _initials, row++);
    makeLabeledField (new JLabel("Authority:"), _authority, row++);
    makeLabeledField (new JLabel("Place:"), _locationName, row++);
    makeLabeledField (new JLabel("Accuracy:"), _accuracy, row++);
    makeLabeledField (new JLabel("Source:"), _source, row++);
    makeLabeledField (new JLabel("Dependence:"), _dependence, row++);
    makeLabeledField (new JLabel("Status:"), _status, row++);
    makeLabeledField (new JLabel("Effect:"), _effect, row++);
    makeLabeledField (new JLabel("Intensity:"), _intensity, row++);
    makeLabeledField(new JLabel("Comment:"),  _comment, row++);

    _inputsPanel.add(grid);

    // eqServer is the format chosen at start, so getFormat returns EQSERVER until the user picks
    // another option.
    _eqserver.setSelected(true);
    _eqserver.addActionListener(this);
    _text.addActionListener(this);
    _quakeml.addActionListener(this);
    _eqserverButton.addActionListener(this);

    // setDocument replaces each field's content, so these calls must come before the setText calls
    // below. Otherwise the initial initials and authority would be lost.
    _initials.setDocument(new TextFieldLimit(4));
    _authority.setDocument(new TextFieldLimit(4));
    _locationName.setDocument(new TextFieldLimit(100));
    _comment.setDocument(new TextFieldLimit(100));
    _comment.setWrapStyleWord(true);
    _comment.setLineWrap(true);

    // Choosing "Partial" makes getStatus return "P" unless the user changes it.
    _accuracy.setSelectedItem(initialAccCode);
    _status.setSelectedItem("Partial");
    _initials.setText(initials);
    _authority.setText(auth);

    // label the server button with the configured server URL, if any
    String serverTxt = props.getEqServerUrl();
    // A null or empty server URL falls back to the label "eqServer".
    if ((serverTxt == null) || serverTxt.equals(""))
       serverTxt = "eqServer";
    _eqserver.setText(serverTxt);

    // The form sits in the south area of the accessory panel, beside the chooser's file list.
    fExtrasPanel.add(_inputsPanel, BorderLayout.SOUTH);

    setAccessory(fExtrasPanel);

    Dimension d = new Dimension(800,800);
    setSize(d);
    setPreferredSize(d);
  }


  @Override
  public int showSaveDialog(Component parent) {
    getCurrentDirectory();
    return super.showSaveDialog(parent);
  }

  @Override
  public void setSelectedFile(File f) {
    super.setSelectedFile(f);
  }

  /**
   * Places the label right-aligned in column 0 and the field baseline-aligned in column 1 of the
   * given row. Either side may be null. It changes the shared constraints object, and each call
   * returns the same grid panel.
   */
  private JPanel makeLabeledField (Component left, Component right, int row) {
    if (left != null) {
      constraints.anchor=GridBagConstraints.LINE_END;
      constraints.gridx = 0;
      constraints.gridy = row;
      grid.add(left, constraints);
    }
    if (right != null) {
      constraints.anchor=GridBagConstraints.BASELINE_LEADING;
      constraints.gridx = 1;
      constraints.gridy = row;
      grid.add(right, constraints);
    }

    return grid;
  }

  /**
   * TEXT is the fallback whenever neither eqServer nor QuakeML is selected.
   */
  public int getFormat() {
    if (_eqserver.isSelected())
        return EQSERVER;
    else if (_quakeml.isSelected())
      return QUAKEML;
    else
      return TEXT;
  }


  public String getAuthority(){return _authority.getText();}
  public String getLocationStr(){return _locationName.getText();}
  public String getComment(){return _comment.getText();}
  public String getInitials(){return _initials.getText();}

  public String getAccuracy(){ return (String)_accuracy.getSelectedItem();}
  public String getSource(){return ((String)_source.getSelectedItem()).substring(0,1);}
  public String getDependence(){return ((String)_dependence.getSelectedItem()).substring(0,1);}
  /**
   * Looks up by the selected position, for example "Damage" at index 5 gives "D".
   */
  public String getEffect(){return EFFECT_CODES[_effect.getSelectedIndex()];}
  public String getStatus(){return ((String)_status.getSelectedItem()).substring(0,1);}
  /**
   * Turns the zero-based index into a Roman-scale value, for example "IV - Light" at index 3 gives
   * 4.
   */
  public int getIntensity(){return _intensity.getSelectedIndex()+1;}


  @Override
  public void actionPerformed(ActionEvent e) {
    // The label becomes whatever the settings dialog returns. Unlike the constructor, there is no
    // fallback here for a null or empty value.
    if (e.getSource() == _eqserverButton) {

      String serverTxt = ServerSettingsPanel.showServerDialog(_props);
      _eqserver.setText(serverTxt);
    }


    if (e.getSource() == _eqserver) {
    }

    // Replaces the suggested name with a .xml one. The name has no folder, so the chooser resolves
    // it against its current directory.
    if (e.getSource() == _quakeml) {
      setSelectedFile(new File(date + " quake.xml"));
    }

    // Switching back to text restores the .txt name the constructor suggested.
    if (e.getSource() == _text){
      setSelectedFile(new File(date + " quake.txt"));
    }

  }

}
