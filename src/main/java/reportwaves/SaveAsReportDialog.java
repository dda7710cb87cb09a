/*
 * A JFileChooser is set up to pick the PDF destination and carries a grid of report options as its
 * accessory. The constructor presets the folder, the file filter, the title and a frequency limit,
 * then builds the grid one addRow call at a time, so the rows appear in call order. After the
 * chooser closes, the caller reads the chosen file and the options from the getters.
 * getSelectedFile makes sure the name ends in ".pdf".
 */
package reportwaves;

import com.garderel.wavegui.FourierCombo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Save chooser for a PDF report, with an accessory panel for what goes in it: title, site name,
 * location, notes, the waveform, Fourier and zero-crossing pages, and the highest frequency of the
 * Fourier pages. The logo that heads the report is shown when it exists.
 */
public class SaveAsReportDialog extends JFileChooser {

    private final JTextField _title = new JTextField(20);
    private final JTextField _sitename = new JTextField(20);
    private final JTextField _location = new JTextField(20);
    private final JTextArea _notes = new JTextArea(5, 20);
    private final JCheckBox _waveforms = new JCheckBox("Waveforms", true);
    private final JCheckBox _fourier = new JCheckBox("Fourier", true);
    private final JCheckBox _zeroCrossing = new JCheckBox("Zero crossing", true);
    /**
     * This field is built in the constructor because the combo needs the sample rate.
     */
    private final FourierCombo _freqLimit;
    private final JPanel _grid = new JPanel(new GridBagLayout());
    /**
     * Grid row for the next addRow call; every call takes one row and advances it.
     */
    private int _row = 0;

    public SaveAsReportDialog(String folder, String logoPath, String defaultTitle, int samplesPerSec) {
        super();
        // With a null folder, the chooser keeps its own starting directory and no file name is
        // preset.
        if (folder != null) {
            setCurrentDirectory(new File(folder));
            setSelectedFile(new File(folder, "report.pdf"));
        }
        setFileFilter(new FileNameExtensionFilter("PDF report", "pdf"));
        _title.setText(defaultTitle);
        _notes.setLineWrap(true);
        _notes.setWrapStyleWord(true);
        _freqLimit = new FourierCombo(samplesPerSec);
        // The default limit is half the sample rate (the Nyquist frequency), using integer
        // division: 100 samples per second gives 50 Hz.
        _freqLimit.setFrequency(samplesPerSec / 2);

        if (logoPath != null && new File(logoPath).exists()) {
            Image logo = new ImageIcon(logoPath).getImage();
            // A width of -1 keeps the logo's aspect ratio while scaling it to 60 pixels high.
            addRow(null, new JLabel(new ImageIcon(logo.getScaledInstance(-1, 60, Image.SCALE_SMOOTH))));
        }
        addRow("Title:", _title);
        addRow("Site name:", _sitename);
        addRow("Location:", _location);
        addRow("Notes:", new JScrollPane(_notes));
        addRow(null, _waveforms);
        addRow(null, _fourier);
        addRow("Fourier up to (Hz):", _freqLimit);
        addRow(null, _zeroCrossing);
        setAccessory(_grid);
    }

    /**
     * The label goes in the left column, aligned to the right; the field goes in column 1, aligned
     * to the left. A null label leaves the left cell of that row empty.
     */
    private void addRow(String label, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        // 6 pixels of space on the left and below each cell.
        c.insets = new Insets(0, 6, 6, 0);
        c.gridy = _row++;
        c.anchor = GridBagConstraints.EAST;
        if (label != null) _grid.add(new JLabel(label), c);
        c.gridx = 1;
        c.anchor = GridBagConstraints.WEST;
        _grid.add(field, c);
    }

    /**
     * The chosen file, with ".pdf" added when the name has no such ending.
     */
    @Override
    public File getSelectedFile() {
        // The check ignores case, so "Report.PDF" is kept as it is, while "march" becomes
        // "march.pdf" in the same folder. A null selection is returned unchanged.
        File f = super.getSelectedFile();
        if (f != null && !f.getName().toLowerCase().endsWith(".pdf"))
            f = new File(f.getParentFile(), f.getName() + ".pdf");
        return f;
    }

    public String getTitle() { return _title.getText(); }
    public String getSitename() { return _sitename.getText(); }
    /**
     * Named getLocationStr because Component already has getLocation() returning a Point, and a
     * String method with that signature would not compile.
     */
    public String getLocationStr() { return _location.getText(); }
    public String getNotes() { return _notes.getText(); }
    public boolean isWaveforms() { return _waveforms.isSelected(); }
    public boolean isFourier() { return _fourier.isSelected(); }
    public boolean isZeroCrossing() { return _zeroCrossing.isSelected(); }
    /**
     * Rounded to whole hertz because Report.makeReport takes the limit as an int.
     */
    public int getFreqLimit() { return Math.round(_freqLimit.getFrequency()); }
}
