/*
 * Extends the Swing file chooser with a radio-button accessory for choosing the format a
 * SiteDataSet is saved in. Constructing the chooser, or clicking any button, runs doRadioButtons.
 * It maps the selected button to one of the shared static WaveFormat instances and proposes a file
 * name built from the data set and format. It then writes the choice to the Properties object, so
 * setupRadioButtons can restore it next time. Switching to an EndsWithFilter file filter also
 * renames the proposed file with that filter's ending. Callers read the result with getFileFormat.
 */
package com.garderel.wavegui;

import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.csv.CsvResponseSpectra;
import com.garderel.fileformat.csv.CsvWaveFormat;
import com.garderel.fileformat.googleearth.KmlArrival;
import com.garderel.fileformat.json.wave.JsonWaveFormat;
import com.garderel.fileformat.ncvib.NcvibJson;
import com.garderel.fileformat.seed.MiniSeed;
import com.garderel.fileformat.seed.MiniSeedZip;
import com.garderel.fileformat.seg2.Seg2;
import com.garderel.fileformat.sud.SUDS;
import com.garderel.fileformat.textwave.TextWaveFormat;
import com.garderel.fileformat.textwave.TextWaveScaledTimeHistoriesFormat;
import com.garderel.util.EndsWithFilter;
import com.garderel.wave.SiteDataSet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

public class WaveSaveAsChooser  extends JFileChooser implements ActionListener, PropertyChangeListener{

    /**
     * The format writers are static, so every chooser shares them, and doRadioButtons compares
     * fFileFormat against them by identity.
     */
    private static final SUDS _suds = new SUDS();
    private static final TextWaveFormat _twf = new TextWaveFormat();
    private static final TextWaveScaledTimeHistoriesFormat _twsf = new TextWaveScaledTimeHistoriesFormat();
    private static final CsvWaveFormat _csv = new CsvWaveFormat();
    private static final MiniSeed _miniSeed = new MiniSeed();
    private static final MiniSeedZip _miniSeedZip = new MiniSeedZip();
    private static final Seg2 _seg2 = new Seg2();
    private static final KmlArrival _kml = new KmlArrival();
    private static final JsonWaveFormat _json = new JsonWaveFormat();
    private static final NcvibJson _ncvib = new NcvibJson();
    private static final CsvResponseSpectra _responseSpectra = new CsvResponseSpectra();
    private SiteDataSet _sds = null;
    final private ButtonGroup _nameFormatGroup = new ButtonGroup();
    final private JRadioButton _sudsButton = new JRadioButton("PC-SUDS");
    final private JRadioButton _textButton = new JRadioButton("Raw Text");
    final private JRadioButton _textTHButton = new JRadioButton("Scaled Time Histories Text");
    final private JRadioButton _csvButton = new JRadioButton("csv");
    final private JRadioButton _jsonButton = new JRadioButton("JSON");
    final private JRadioButton _ncvibButton = new JRadioButton("NCVIB");
    final private JRadioButton _miniSeedButton = new JRadioButton("MiniSeed");
    final private JRadioButton _miniSeedZipButton = new JRadioButton("ms.zip");
    final private JRadioButton _seg2Button = new JRadioButton("SEG-2");
    final private JRadioButton _kmlButton = new JRadioButton("kml");
    final private JRadioButton _responseSpectraButton = new JRadioButton("Response Spectra");
    final private ButtonGroup _fileFormatGroup = new ButtonGroup();
    /**
     * Thirteen rows: a blank spacer, the heading label and the eleven format buttons.
     */
    final private JPanel _groupPanel = new JPanel (new GridLayout (13, 1));
    final private JPanel _extrasPanel = new JPanel(new BorderLayout ());
    private Properties _props = null;
    private String _place = null;

    /**
     * Defaults to SUDS, so getFileFormat has a value even if no stored choice matches.
     */
    WaveFormat fFileFormat = _suds;

    public WaveSaveAsChooser(SiteDataSet sds, String place, Properties props, File directory) {
        super();
        _props = props;
        _place = place;
        // Registered before the accessory is built, but filter changes are ignored until _sds is
        // set further down.
        addPropertyChangeListener(this);

        _sudsButton.addActionListener(this);
        _textButton.addActionListener(this);
        _textTHButton.addActionListener(this);
        _csvButton.addActionListener(this);
        _jsonButton.addActionListener(this);
        _miniSeedButton.addActionListener(this);
        _miniSeedZipButton.addActionListener(this);
        _seg2Button.addActionListener(this);
        _kmlButton.addActionListener(this);
        _ncvibButton.addActionListener(this);
        _responseSpectraButton.addActionListener(this);

        _fileFormatGroup.add(_sudsButton);
        _fileFormatGroup.add(_textButton);
        _fileFormatGroup.add(_textTHButton);
        _fileFormatGroup.add(_csvButton);
        _fileFormatGroup.add(_jsonButton);
        _fileFormatGroup.add(_miniSeedButton);
        _fileFormatGroup.add(_miniSeedZipButton);
        _fileFormatGroup.add(_seg2Button);
        _fileFormatGroup.add(_kmlButton);
        _fileFormatGroup.add(_ncvibButton);
        _fileFormatGroup.add(_responseSpectraButton);

        // Needs _props, assigned above. It must run before doRadioButtons so that the restored
        // button drives the first proposed name.
        setupRadioButtons();

        _groupPanel.add(new JLabel  ());
        _groupPanel.add(new JLabel ("File format"));
        _groupPanel.add(_sudsButton);
        _groupPanel.add(_textButton);
        _groupPanel.add(_textTHButton);
        _groupPanel.add(_csvButton);
        _groupPanel.add(_jsonButton);
        _groupPanel.add(_miniSeedButton);
        _groupPanel.add(_miniSeedZipButton);
        _groupPanel.add(_seg2Button);
        _groupPanel.add(_kmlButton);
        _groupPanel.add(_ncvibButton);
        _groupPanel.add(_responseSpectraButton);

        _extrasPanel.add(_groupPanel, BorderLayout.NORTH);
        setAccessory(_extrasPanel);

        _sds = sds;
        setCurrentDirectory(directory);
        // Runs after _sds and the directory are set, because the proposed name is built from the
        // data set and placed in the current directory.
        doRadioButtons();


        //allow for accessory
        Dimension d = getPreferredSize();
        // The extra 80 pixels of height leave room for the accessory panel.
        d.height += 80;
        setPreferredSize(d);
    }

    public final void setupRadioButtons() {
        // Only MiniSeed, SEG-2 and ms.zip are restored from the stored name. Any other value,
        // including the "SRC" default, leaves PC-SUDS selected. A ButtonGroup keeps a single
        // selection, so a later match replaces the SUDS selection made first.
        String filenameFormat = _props.getProperty("saveasfileformat", "SRC");

        _sudsButton.setSelected(true);

        if(filenameFormat.equals(_miniSeed.getFormatName())) {
            _miniSeedButton.setSelected(true);
            fFileFormat = _miniSeed;
        }

        if(filenameFormat.equals(_seg2.getFormatName())) {
            _seg2Button.setSelected(true);
            fFileFormat = _seg2;
        }
        if(filenameFormat.equals(_miniSeedZip.getFormatName())) {
            _miniSeedZipButton.setSelected(true);
            fFileFormat = _miniSeedZip;
        }

    }

    @Override
    public void setSelectedFile (File f) {
       super.setSelectedFile (f);
       FileChooserUI chooser = getUI ();
       if (chooser instanceof BasicFileChooserUI) {
          BasicFileChooserUI bui = (BasicFileChooserUI)ui;
          // Copies the name into the basic UI's file name field. A null f clears the field.
          bui.setFileName (f == null ? null : f.getName ());
       }
    }

    public WaveFormat getFileFormat() {
        return fFileFormat;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {


        // Reacts only to filter changes, and only once a data set is present. Filters other than
        // EndsWithFilter are ignored.
        if (_sds != null && evt.getPropertyName().equalsIgnoreCase("fileFilterChanged")
                && evt.getNewValue() instanceof EndsWithFilter) {
            EndsWithFilter ewf = (EndsWithFilter) evt.getNewValue();

            // Example: with an SRC base name "evt" and a filter ending "ext", the chooser proposes
            // evt.ext in the current directory, whichever button is selected.
            String filename = WaveFormat.getSRCFilenameWithPlace(_sds, _place) + "." + ewf.getEnd();
            System.out.println ("name:" + filename);
            setSelectedFile(new File(getCurrentDirectory(), filename));
        }

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        doRadioButtons();

    }

    public final void doRadioButtons() {

        // The checks are independent ifs, but a ButtonGroup has at most one selected model, so at
        // most one assignment fires. With no selection, fFileFormat keeps its previous value.
        ButtonModel formatModel = _fileFormatGroup.getSelection();

        if (formatModel == _sudsButton.getModel()) {
            fFileFormat = _suds;
        }
        if (formatModel == _textButton.getModel()) {
            fFileFormat = _twf;
        }
        if (formatModel == _textTHButton.getModel()) {
            fFileFormat = _twsf;
        }
        if (formatModel == _csvButton.getModel()) {
            fFileFormat = _csv;
        }
        if (formatModel == _jsonButton.getModel()) {
            fFileFormat = _json;
        }
        if (formatModel == _miniSeedButton.getModel()) {
            fFileFormat = _miniSeed;
        }
        if (formatModel == _seg2Button.getModel()) {
            fFileFormat = _seg2;
        }
        if (formatModel == _miniSeedZipButton.getModel()) {
            fFileFormat = _miniSeedZip;
        }
        if (formatModel == _kmlButton.getModel()) {
            fFileFormat = _kml;
        }
        if (formatModel == _ncvibButton.getModel()) {
            fFileFormat = _ncvib;
        }
        if (formatModel == _responseSpectraButton.getModel()){
            fFileFormat = _responseSpectra;
        }
        
        // NCVIB and scaled time-history formats name the file themselves, and every other format
        // uses the SRC base name with place plus its extension. KML then replaces that name
        // entirely, and SUDS appends ".gz", so a base "evt" with extension "ext" becomes
        // evt.ext.gz.
        String filename = "huh";
        if (fFileFormat instanceof NcvibJson) {
           filename = fFileFormat.getFilename (_sds);
        }
        else if (fFileFormat instanceof TextWaveScaledTimeHistoriesFormat) {
           filename = fFileFormat.getFilename (_sds);
        }
        else {
            filename = WaveFormat.getSRCFilenameWithPlace(_sds, _place) + "." + fFileFormat.getExtension();
        }

        // The naming scheme stored here is always "SRC". The format key written below is the one
        // setupRadioButtons reads back.
        _props.put("saveasfilenameformat", "SRC");

        if (fFileFormat == _kml) {
            filename = KmlArrival.getKmlFileName(_sds);
            filename = filename + "." + fFileFormat.getExtension();
        } 
        if (fFileFormat == _suds) {
            filename = filename + ".gz";
        } 
        // The overridden setSelectedFile also pushes the name into the basic UI's text field, so
        // the proposed name appears where the user types.
        setSelectedFile(new File(getCurrentDirectory(), filename));

        _props.put("saveasfileformat", fFileFormat.getFormatName());


    }
}
