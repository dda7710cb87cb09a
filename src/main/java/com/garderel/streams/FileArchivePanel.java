/*
 * A Swing settings panel that edits archive settings held in Streams.HUB_PROPS: the file archive
 * path, how many days its files are kept, whether it is zipped, a trigger archive path, and
 * whether histogram files are recorded. load copies the stored values into the widgets and
 * attaches live path checks. store writes back only values that differ, and it is the only method
 * here that changes HUB_PROPS. Both paths pass through a template-filling step in load and in
 * store. The buttons open a help page, open or choose a directory, or reset a path to a default
 * under "%U".
 */
package com.garderel.streams;

import com.garderel.gui.Dpi;
import com.garderel.util.FileUtil;
import com.garderel.util.Os;

import java.awt.Color;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The widgets are built in initComponents; after that their contents are read and written only
 * through load, store, the button handlers and the two path checks.
 */
public class FileArchivePanel extends JPanel {
	private JTextField _archiveField;
	private JLabel _archiveLabel;
	private JLabel _archiveLabel1;
	/**
	 * Shows the archive path check's message in dark red beside the help button; checkArchivePath
	 * empties it when the path passes.
	 */
	private JLabel _archiveMsgLabel;
	/**
	 * Holds the zip setting; toggling it changes nothing until store compares it with HUB_PROPS.
	 */
	private JCheckBox _compressRadio;
	private JLabel _daysLabel;
	/**
	 * Uses an Integer model starting at 0 with a minimum of 0, no maximum and a step of 1, so
	 * store's cast of getValue to Integer holds and negative day counts cannot be entered.
	 */
	private JSpinner _daysSpinner;
	private JButton _helpButton;
	private JButton _helpButton1;
	private JButton _openArchiveButton;
	private JButton _openTrigArchiveButton;
	private JButton _resetArchiveButton;
	private JButton _resetTrigArchiveButton;
	private JButton _selectArchiveButton;
	private JButton _selectTrigArchiveButton;
	private JTextField _trigArchiveField;
	private JLabel _trigArchiveMsgLabel;
	private JLabel histogramLabel;
	private JLabel jLabel1;
	private JButton openHistogramsButton;
	/**
	 * Its label text is replaced in load with Streams.HISTOGRAM_DIR, the folder that
	 * openHistogramsButton opens.
	 */
	private JCheckBox recordHistograms;

	
	/** Creates new form FileArchivePanel */
	public FileArchivePanel() {
		// Must run first, because the spinner whose editor is adjusted below is only created
		// inside initComponents.
		initComponents();
		
        JComponent editor = _daysSpinner.getEditor();
        // The cast works because a spinner with a SpinnerNumberModel installs a NumberEditor,
        // which extends DefaultEditor. Its text field sets the spinner's width.
        JFormattedTextField tf = ((JSpinner.DefaultEditor)editor).getTextField();
         tf.setColumns(4);
	}
	
	/**
	 * Fills every widget from HUB_PROPS and then hooks the two path fields to their checks. Call
	 * it before the panel is shown, since the fields are not checked live until this has run.
	 */
	public void load() {
		boolean makeHistograms = Streams.HUB_PROPS.getRecordHistogramFile();
		recordHistograms.setSelected(makeHistograms);
		String archive = Streams.HUB_PROPS.getArchive1();
		int days = Streams.HUB_PROPS.getArchive1Days();
		String trigArch = Streams.HUB_PROPS.getTrigArchive();
		
		// Paths stored without a template get one appended here, so the user sees the full
		// template form, not only the base directory.
		archive = fillWildcards(archive);
		trigArch = fillTrigWildcards(trigArch);

		_archiveField.setText(archive);
		_trigArchiveField.setText(trigArch);
		// Called directly because the document listeners are added only further down, so the
		// setText calls above do not trigger them.
		checkArchivePath();
		checkTrigArchivePath();
		_daysSpinner.setValue(days);
		boolean zip = Streams.HUB_PROPS.getZipArchive();
		_compressRadio.setSelected(zip);
		// Replaces the placeholder text set in initComponents, so the checkbox's label names the
		// directory that histograms go to.
		recordHistograms.setText(Streams.HISTOGRAM_DIR);
		
		// Any edit, including setText from the Select and Reset buttons, re-runs the check, so the
		// label and colour always match the current text.
		_archiveField.getDocument().addDocumentListener(new DocumentListener(){
			@Override
			public void changedUpdate(DocumentEvent e) {
				checkArchivePath();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				checkArchivePath();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				checkArchivePath();
			}
		});		
		_trigArchiveField.getDocument().addDocumentListener(new DocumentListener(){
			@Override
			public void changedUpdate(DocumentEvent e) {
				checkTrigArchivePath();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				checkTrigArchivePath();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				checkTrigArchivePath();
			}
		});		
	}
	
	/**
	 * Writes widget values to HUB_PROPS, skipping setters whose values have not changed. The two
	 * paths are re-templated first, so the comparison uses the same form that load would display.
	 */
	public void store() {
		String oldArchive = Streams.HUB_PROPS.getArchive1();
		String oldTrigArchive = Streams.HUB_PROPS.getTrigArchive();
		int oldDays = Streams.HUB_PROPS.getArchive1Days();
		String newArchive = fillWildcards(_archiveField.getText());
		String newTrigArchive = fillTrigWildcards(_trigArchiveField.getText());
		int newDays = (Integer) _daysSpinner.getValue();
		// The archive path, day count and trigger path are saved as one group: if any one differs,
		// all three setters run, including those for unchanged values.
		if (!oldArchive.equals(newArchive) || oldDays != newDays || !oldTrigArchive.equals(newTrigArchive)) {
			Streams.HUB_PROPS.setArchive1(newArchive);
			Streams.HUB_PROPS.setArchive1Days(newDays);
			Streams.HUB_PROPS.setTrigArchive(newTrigArchive);
		}
		
		boolean oldRecordHistograms = Streams.HUB_PROPS.getRecordHistogramFile();
		boolean newRecordHistograms = recordHistograms.isSelected();
		if (oldRecordHistograms != newRecordHistograms) {
			Streams.HUB_PROPS.setRecordHistogramFile(newRecordHistograms);
		}
		
		boolean oldzip = Streams.HUB_PROPS.getZipArchive();
		boolean newzip = _compressRadio.isSelected();
		if (oldzip != newzip) {
			Streams.HUB_PROPS.setZipArchive(newzip);
		}
	}
	
	
	/**
	 * Appends the archive template to a path that has no "%" after its first three characters,
	 * adding a separator first if needed. Inputs of three or fewer characters, including the empty
	 * string, are returned unchanged. A "%" inside the first three characters does not count, so
	 * "%U/x" becomes "%U/x/" plus the template on a non-Windows system. A path such as "%U/x/%Y"
	 * already holds a template and is kept as is.
	 */
	private String fillWildcards(String path) {
		String p = path;
		if (p.length() > 3) {
			if (!(p.substring(3).contains("%"))) {
				String wild;
				// The template's separators follow the platform, so the appended part matches
				// File.separator, which is added below.
				if (Os.isWin()) {
					wild = "%S\\%Y\\%M\\%D\\%H\\%Y%M%D_%H%m_%S";
				} else {
					wild = "%S/%Y/%M/%D/%H/%Y%M%D_%H%m_%S";
				}
				String sep = File.separator;
				// Only adds a separator when the path lacks one. For example "/data/" gains no
				// extra "/", while "/data" becomes "/data/".
				if (!p.endsWith(sep)) {
					p += sep;
				}
				p = p + wild;
			}
		}
		return p;
	}
	
	/**
	 * Works like fillWildcards, with the same length and "%" rules, but appends the trigger
	 * template, which has an extra "%s" field and ends in ".trig".
	 */
	private String fillTrigWildcards(String path) {
		String p = path;
		if (p.length() > 3) {
			if (!(p.substring(3).contains("%"))) {
				String wild;
				if (Os.isWin()) {
					wild = "%S\\%Y\\%M\\%D\\%H\\%Y%M%D_%H%m_%s_%S.trig";
				} else {
					wild = "%S/%Y/%M/%D/%H/%Y%M%D_%H%m_%s_%S.trig";
				}
				String sep = File.separator;
				if (!p.endsWith(sep)) {
					p += sep;
				}
				p = p + wild;
			}
		}
		return p;
	}
	
	
	
    /**
     * Creates every widget, sets its text, tooltip, colours and listener, and arranges them with
     * GroupLayout. Each button's listener forwards to one of the private handler methods below.
     */
    private void initComponents() {

        _archiveLabel = new JLabel();
        _archiveField = new JTextField();
        _daysLabel = new JLabel();
        _daysSpinner = new JSpinner();
        jLabel1 = new JLabel();
        _helpButton = new JButton();
        _archiveMsgLabel = new JLabel();
        _trigArchiveField = new JTextField();
        _archiveLabel1 = new JLabel();
        _trigArchiveMsgLabel = new JLabel();
        _helpButton1 = new JButton();
        _openArchiveButton = new JButton();
        _selectArchiveButton = new JButton();
        _openTrigArchiveButton = new JButton();
        _selectTrigArchiveButton = new JButton();
        _compressRadio = new JCheckBox();
        _resetArchiveButton = new JButton();
        _resetTrigArchiveButton = new JButton();
        histogramLabel = new JLabel();
        recordHistograms = new JCheckBox();
        openHistogramsButton = new JButton();

        _archiveLabel.setFont(_archiveLabel.getFont().deriveFont(_archiveLabel.getFont().getStyle() | java.awt.Font.BOLD));
        _archiveLabel.setText("File Archive:");

        _archiveField.setColumns(40);
        _archiveField.setFont(_archiveField.getFont());
        // This first colour is only briefly visible: load calls checkArchivePath, which sets the
        // field to black or dark red.
        _archiveField.setForeground(SystemColor.GREEN);
        _archiveField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _archiveFieldActionPerformed(evt);
            }
        });

        _daysLabel.setFont(_daysLabel.getFont());
        _daysLabel.setText("Delete Archive Files older than:");

        // The model's arguments are value 0, minimum 0, maximum null (no upper bound) and step 1.
        // They match the label's note that 0 means files are never deleted.
        _daysSpinner.setModel(new SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), null, Integer.valueOf(1)));

        jLabel1.setText("Days.  ( 0 = never delete)");

        _helpButton.setText("?");
        _helpButton.setToolTipText("Rules for writing a directory path");
        _helpButton.setMargin(new Insets(0, 6, 0, 6));
        _helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _helpButtonActionPerformed(evt);
            }
        });

        _archiveMsgLabel.setForeground(new Color(184, 14, 14));
        _archiveMsgLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        // Placeholder text, replaced by checkArchivePath as soon as load runs.
        _archiveMsgLabel.setText("Something Red");

        _trigArchiveField.setColumns(40);
        _trigArchiveField.setFont(_trigArchiveField.getFont());

        _archiveLabel1.setFont(_archiveLabel1.getFont().deriveFont(_archiveLabel1.getFont().getStyle() | java.awt.Font.BOLD));
        _archiveLabel1.setText("Histogram Archive:");

        _trigArchiveMsgLabel.setForeground(new Color(184, 14, 14));
        _trigArchiveMsgLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        // Placeholder text, replaced by checkTrigArchivePath as soon as load runs.
        _trigArchiveMsgLabel.setText("Something Reddder");

        _helpButton1.setText("?");
        _helpButton1.setToolTipText("Rules for writing a directory path");
        _helpButton1.setMargin(new Insets(0, 6, 0, 6));
        _helpButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _helpButton1ActionPerformed(evt);
            }
        });

        _openArchiveButton.setText("Open");
        _openArchiveButton.setToolTipText("Open the base archive directory");
        _openArchiveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _openArchiveButtonActionPerformed(evt);
            }
        });

        _selectArchiveButton.setText("Select");
        _selectArchiveButton.setToolTipText("Choose a directory for the archive");
        _selectArchiveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _selectArchiveButtonActionPerformed(evt);
            }
        });

        _openTrigArchiveButton.setText("Open");
        _openTrigArchiveButton.setToolTipText("Open the base archive directory");
        _openTrigArchiveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _openTrigArchiveButtonActionPerformed(evt);
            }
        });

        _selectTrigArchiveButton.setText("Select");
        _selectTrigArchiveButton.setToolTipText("Choose a directory for the archive");
        _selectTrigArchiveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _selectTrigArchiveButtonActionPerformed(evt);
            }
        });

        _compressRadio.setText("Compress files in Archive (.zip)");
        _compressRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _compressRadioActionPerformed(evt);
            }
        });

        _resetArchiveButton.setText("Reset");
        _resetArchiveButton.setToolTipText("Reset to the default directory");
        _resetArchiveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _resetArchiveButtonActionPerformed(evt);
            }
        });

        _resetTrigArchiveButton.setText("Reset");
        _resetTrigArchiveButton.setToolTipText("Reset to the default directory");
        _resetTrigArchiveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _resetTrigArchiveButtonActionPerformed(evt);
            }
        });

        histogramLabel.setFont(histogramLabel.getFont().deriveFont(histogramLabel.getFont().getStyle() | java.awt.Font.BOLD));
        histogramLabel.setText("Trigger Archive:");

        recordHistograms.setFont(recordHistograms.getFont());
        // Placeholder text, overwritten in load with Streams.HISTOGRAM_DIR.
        recordHistograms.setText("/home/sampleuser/eqsuite/histograms");
        recordHistograms.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                recordHistogramsActionPerformed(evt);
            }
        });

        openHistogramsButton.setText("Open");
        openHistogramsButton.setToolTipText("Open the base archive directory");
        openHistogramsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openHistogramsButtonActionPerformed(evt);
            }
        });

        // The horizontal and vertical groups each hold two parallel branches. One branch lays out
        // the rows; the other places histogramLabel alone at fixed offsets, so its position does
        // not follow the rows. If a row's height or width changes, adjust its gaps of 16, 219 and
        // 170 to keep it in line.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(_compressRadio)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(_daysLabel)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(_daysSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jLabel1))
                        .addGroup(layout.createParallelGroup(Alignment.TRAILING, false)
                            .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                                .addComponent(_archiveLabel)
                                .addGap(18, 18, 18)
                                .addComponent(_helpButton)
                                .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(_archiveMsgLabel))
                            .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                                .addComponent(_archiveField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(_selectArchiveButton)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(_openArchiveButton)
                                .addGap(18, 18, 18)
                                .addComponent(_resetArchiveButton)))
                        .addGroup(layout.createParallelGroup(Alignment.TRAILING, false)
                            .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                                .addGap(170, 170, 170)
                                .addComponent(_helpButton1)
                                .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(_trigArchiveMsgLabel))
                            .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                                .addComponent(_trigArchiveField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(_selectTrigArchiveButton)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(_openTrigArchiveButton)
                                .addGap(18, 18, 18)
                                .addComponent(_resetTrigArchiveButton)))
                        .addComponent(_archiveLabel1)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(recordHistograms)
                            .addGap(18, 18, 18)
                            .addComponent(openHistogramsButton)))
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(16, 16, 16)
                        .addComponent(histogramLabel)
                        .addContainerGap(804, Short.MAX_VALUE))
                )
        );
        // Rows stack top to bottom: archive header, archive field, compress checkbox, days,
        // trigger header, trigger field, histogram label and checkbox. Each row is
        // baseline-aligned so labels and buttons share a text line.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGap(26, 26, 26)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(_archiveLabel)
                        .addComponent(_helpButton)
                        .addComponent(_archiveMsgLabel))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(_archiveField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(_openArchiveButton)
                        .addComponent(_selectArchiveButton)
                        .addComponent(_resetArchiveButton))
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(_compressRadio)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(_daysLabel)
                        .addComponent(_daysSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel1))
                    .addGap(47, 47, 47)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(_helpButton1)
                        .addComponent(_trigArchiveMsgLabel))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(_trigArchiveField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(_openTrigArchiveButton)
                        .addComponent(_selectTrigArchiveButton)
                        .addComponent(_resetTrigArchiveButton))
                    .addGap(18, 18, 18)
                    .addComponent(_archiveLabel1)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(recordHistograms)
                        .addComponent(openHistogramsButton))
                    .addContainerGap(193, Short.MAX_VALUE))
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(219, 219, 219)
                        .addComponent(histogramLabel)
                        .addContainerGap(297, Short.MAX_VALUE))
                )
        );
    }

    private void _helpButtonActionPerformed(ActionEvent evt) {                                            
    	openHelpDialog();
    }                                           

	/**
	 * Opens the archive template help page in a dialog owned by the window holding the panel. Both
	 * help buttons use this dialog, and its two sizes scale with the display multiplier: a
	 * multiplier of 1.5 gives 900 and 1260.
	 */
	private void openHelpDialog() {
		Window w = SwingUtilities.windowForComponent(_helpButton);
		HtmlDialog html = new HtmlDialog(w, "Archive Template");
		float multi = Dpi.sizeMultiplier();
    	html.init(((int)(600.0f * multi)), ((int)(840.0f * multi)),
    			"com/garderel/streams/archivetemplate.html");
    	html.setVisible(true);
	}

	/**
	 * FileUtil.displayFolder reports failure by returning false; an error dialog is then shown
	 * that names the directory.
	 */
	private void openFolder(String dir) {
		if (!FileUtil.displayFolder(dir)) {
   			JOptionPane.showMessageDialog(this, "Cannot open " + dir, "Error", JOptionPane.ERROR_MESSAGE);
    	}
	}

	private void _helpButton1ActionPerformed(ActionEvent evt) {                                             
    	openHelpDialog();
    }                                            

    private void _openArchiveButtonActionPerformed(ActionEvent evt) {                                                   
    	// Opens the base directory derived from the field text as it stands now, which may still
    	// contain unfilled "%" fields.
    	String dir = Streams.HUB_PROPS.getPathBase(_archiveField.getText());
    	openFolder(dir);
    }                                                  

    /**
     * Lets the user replace the directory part of a path field while keeping its remaining part.
     * HUB_PROPS splits the current text into a base, used as the chooser's starting directory, and
     * a tail, which is appended again after the chosen directory. Cancelling the chooser, or a
     * null selection, leaves the field unchanged.
     */
    private void doSelect(JTextField field) {
    	String original = field.getText();
    	String tail = Streams.HUB_PROPS.getPathTail(original);
    	String dir = Streams.HUB_PROPS.getPathBase(original);
    	
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// A save dialog is used so that the user can also name a directory that does not exist
		// yet; DIRECTORIES_ONLY prevents plain files from being picked.
		int returnVal = chooser.showSaveDialog(this);
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
		    File f = chooser.getSelectedFile();
		    if (f != null) {
		    	String newPath = f.getPath();
		    	// Each occurrence of the home directory becomes "%U". For example, with home
		    	// "/home/u", choosing "/home/u/data" with tail "/%Y" gives "%U/data/%Y".
		    	String newerPath = newPath.replace(System.getProperty("user.home"), "%U");
		    	newerPath += tail;
		    	// Setting the text fires the field's document listener, so the path is checked
		    	// again at once.
		    	field.setText(newerPath);
		    }
		}
    }

    private void _selectArchiveButtonActionPerformed(ActionEvent evt) {                                                     
		doSelect(_archiveField);
    }                                                    

    private void _openTrigArchiveButtonActionPerformed(ActionEvent evt) {                                                       
    	String dir = Streams.HUB_PROPS.getPathBase(_trigArchiveField.getText());
    	openFolder(dir);
    }                                                      

    private void _selectTrigArchiveButtonActionPerformed(ActionEvent evt) {                                                         
		doSelect(_trigArchiveField);
    }                                                        

    private void _resetTrigArchiveButtonActionPerformed(ActionEvent evt) {                                                        
    	// The default has no "%" after its first three characters, so store appends the trigger
    	// template to it. It contains "Archive", so it passes the path check.
    	_trigArchiveField.setText("%U/eqsuitefiles/triggers/DataArchive/");
    }                                                       

    private void _resetArchiveButtonActionPerformed(ActionEvent evt) {                                                    
    	// As with the trigger reset, store appends the archive template to this default, and the
    	// "Archive" in it satisfies the path check.
    	_archiveField.setText("%U/eqsuitefiles/DataArchive/");
    }                                                   

    /**
     * Pressing Enter in the field does nothing extra; the field is checked by its document
     * listener and saved by store.
     */
    private void _archiveFieldActionPerformed(ActionEvent evt) {                                              
    }                                             

    /**
     * The checkbox state is read only in store, so no action is needed when it is toggled.
     */
    private void _compressRadioActionPerformed(ActionEvent evt) {                                               
    }                                              

    /**
     * As with compression, this setting takes effect only when store compares it with HUB_PROPS.
     */
    private void recordHistogramsActionPerformed(ActionEvent evt) {                                                 
    }                                                

    private void openHistogramsButtonActionPerformed(ActionEvent evt) {                                                     
    	// Opens the fixed histogram directory and does not use any path field.
    	openFolder(Streams.HISTOGRAM_DIR);
    }                                                    

    /**
     * Requires the archive path to contain "rchive", so both "Archive" and "archive" pass. For
     * example "%U/DataArchive/" shows no message and black text, while "/tmp/data" shows the
     * warning and dark red text. The check only marks the path, and store still saves it.
     */
    private void checkArchivePath() {
    	String s = _archiveField.getText();
    	if (s.contains("rchive")) {
    		_archiveMsgLabel.setText("");
    		_archiveField.setForeground(Color.black);
    	} else {
    		_archiveMsgLabel.setText("Path must include \"archive\"");
    		_archiveField.setForeground(Color.red.darker());
    	}
    }
    
    /**
     * Same rule as checkArchivePath, applied to the trigger path field and its message label.
     */
    private void checkTrigArchivePath() {
    	String s = _trigArchiveField.getText();
    	if (s.contains("rchive")) {
    		_trigArchiveMsgLabel.setText("");
    		_trigArchiveField.setForeground(Color.black);
    	} else {
    		_trigArchiveMsgLabel.setText("Path must include \"archive\"");
    		_trigArchiveField.setForeground(Color.red.darker());
    	}
    }
    
}
