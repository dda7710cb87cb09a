/*
 * Lays out a channel's site, naming, timing and calibration values as labelled fields beside a
 * read-only instrument information area, and copies values between the form and a Channel in both
 * directions. fillFields loads a channel and remembers it for the map button. fillChannel compares
 * each field with the channel and writes back those that differ, moving the channel to another
 * location set or site when those fields change. It reports whether anything changed. Every label
 * gets the same width, measured once from a sample label, so the fields line up.
 */
package com.garderel.wavegui;

import com.garderel.geo.GeoPosition;
import com.garderel.gui.DecimalFormatNumField;
import com.garderel.gui.UpperCaseField;
import com.garderel.gui.checkedtext.DateTextField;
import com.garderel.gui.checkedtext.NumTextField;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.CountConverter;
import com.garderel.wave.SeisHash;
import com.garderel.wave.SeisItem;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

/** Channel Properties Panel.
 */
public final class ChannelPropertiesPanel extends JPanel  implements ActionListener{

    JLabel fSiteLabel = new JLabel("Station Code", SwingConstants.RIGHT);
    UpperCaseField fSiteField = new UpperCaseField(6);
    JButton fMapButton;
    JLabel fLatitudeLabel = new JLabel("Latitude", SwingConstants.RIGHT);
    NumTextField fLatitudeField = new NumTextField(0.0, 10, 6);
    JLabel fLongitudeLabel = new JLabel("Longitude", SwingConstants.RIGHT);
    NumTextField fLongitudeField = new NumTextField(0.0, 10, 6);
    JLabel fElevationLabel = new JLabel("Elevation (m)", SwingConstants.RIGHT);
    NumTextField fElevationField = new NumTextField(0.0, 10, 3);
    JLabel fNetworkLabel = new JLabel("Network", SwingConstants.RIGHT);
    JTextField fNetworkField = new JTextField(2);
    JLabel fLocationLabel = new JLabel("Location", SwingConstants.RIGHT);
    JTextField fLocationField = new JTextField(2);
    JLabel fChannelLabel = new JLabel("Channel", SwingConstants.RIGHT);
    /**
     * Made editable in the constructor, so the user can type a name not yet in the set; the dialog
     * treats such a name as a rename.
     */
    JComboBox<String> fChannelField = new JComboBox<String>();
    JLabel fStartLabel = new JLabel("Start Time", SwingConstants.RIGHT);
    DateTextField fStartField = new DateTextField(16);
    JLabel fSyncLabel = new JLabel("Sync", SwingConstants.RIGHT);
    DecimalFormatNumField fSyncField = new DecimalFormatNumField(0.0, 6, 4);
    JLabel fSpsLabel = new JLabel("Samples Per Sec", SwingConstants.RIGHT);
    DecimalFormatNumField fSpsField = new DecimalFormatNumField(0.0, 6, 2);
    JLabel fCountsPerVoltLabel = new JLabel("Counts Per Volt", SwingConstants.RIGHT);
    DecimalFormatNumField fCountsPerVoltField = new DecimalFormatNumField(0.0, 12, 2);
    JLabel fVoltsPerUnitLabel = new JLabel("Volts Per Unit", SwingConstants.RIGHT);
    DecimalFormatNumField fVoltsPerUnitField = new DecimalFormatNumField(0.0, 12, 10);
    JLabel fFlatGainLabel = new JLabel("Flat Gain", SwingConstants.RIGHT);
    DecimalFormatNumField fFlatGainField = new DecimalFormatNumField(0.0, 6, 5);
    JLabel fUnitsLabel = new JLabel("Units", SwingConstants.RIGHT);
    /**
     * The selected index is used directly as the channel's unit code, so the item order of
     * SeisItem.UNITSNAME_W_SUFFIX must follow the unit code numbering.
     */
    JComboBox<String> fUnitsCombo;
    JLabel fCommentLabel = new JLabel("Comment", SwingConstants.LEFT);
   
    JLabel fInstrumentInfo = new JLabel("Instrument Information");
    JTextArea fInfoField = new JTextArea(14, 50);
 
    /**
     * With rows fixed at 14, GridLayout derives the column count as ceil(14 / 14) = 1, so the 14
     * label-and-field panels stack in a single column.
     */
    JPanel fTopBit = new JPanel(new GridLayout(14,2));
    JPanel fBotBit = new JPanel(new GridLayout(3,1));
    
    /**
     * The channel last passed to fillFields; the map button handler reads its site position.
     */
    Channel fChannel = null;

    public ChannelPropertiesPanel() {
        fUnitsCombo = new JComboBox<String>(SeisItem.UNITSNAME_W_SUFFIX);

	fMapButton = WaveTitlePanel.makeTitleButton(EqWaveIcons.MAP_PIN);

	JPanel siteMap = new JPanel(); 
	siteMap.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
	siteMap.add(fSiteField);
	siteMap.add(fMapButton);
	// The site code field and map button share one cell, so the code and its map link sit on the
	// same row.
	insert(fSiteLabel, siteMap, fTopBit);
        insert(fLatitudeLabel, fLatitudeField, fTopBit);
        insert(fLongitudeLabel, fLongitudeField, fTopBit);
        insert(fElevationLabel, fElevationField, fTopBit);
        insert(fNetworkLabel,fNetworkField, fTopBit);
        insert(fLocationLabel,fLocationField, fTopBit);
        insert(fChannelLabel, fChannelField, fTopBit);
        insert(fStartLabel, fStartField, fTopBit);
        insert(fSyncLabel, fSyncField, fTopBit);
        insert(fSpsLabel, fSpsField, fTopBit);
        insert(fCountsPerVoltLabel, fCountsPerVoltField, fTopBit);
        insert(fVoltsPerUnitLabel, fVoltsPerUnitField, fTopBit);
        insert(fFlatGainLabel, fFlatGainField, fTopBit);
        insert(fUnitsLabel, fUnitsCombo, fTopBit);

	JPanel holder = new JPanel();
	BoxLayout holderBox = new BoxLayout(holder, BoxLayout.Y_AXIS);
	holder.setLayout(holderBox);
	Font fon = new Font("Monospaced", Font.PLAIN, 12);
	JPanel instrumentInfo = new JPanel(new BorderLayout());
	instrumentInfo.add(fInstrumentInfo, BorderLayout.NORTH);
	fInfoField.setFont(fon);
	fInfoField.setBorder(new EtchedBorder());
	fInfoField.setBackground(Color.LIGHT_GRAY);
	fChannelField.setEditable(true);
	instrumentInfo.add(fInfoField, BorderLayout.CENTER);
	holder.add(instrumentInfo);
        
        setLayout(new BorderLayout());
        JPanel topperBit = new JPanel();
        topperBit.add(fTopBit);
        add(topperBit, BorderLayout.WEST);
        add(holder, BorderLayout.EAST);
        
        setSize(getPreferredSize());
    }

    /**
     * Measured once, on the first insert, and then reused for every label.
     */
    private Dimension fLabelSize = null;

    /**
     * Wraps one label and one component in a left-aligned row panel and adds it as the next cell
     * of bit. The label is forced to the width of "Samples Per Sec " so all field columns start at
     * the same x.
     */
    public void insert(JLabel l, Component t, JPanel bit) {
        JPanel pan = new JPanel(new FlowLayout(FlowLayout.LEFT));
        if (fLabelSize == null) {
            JLabel dummy = new JLabel("Samples Per Sec ");
            fLabelSize = dummy.getPreferredSize();
        }
        l.setPreferredSize(fLabelSize);
        pan.add(l);
        pan.add(t);
        bit.add(pan);
    }
    
    /**
     * Fill the fields in chan using the information in this panel.
     * @return true if any changes were made.
     */
    public boolean fillChannel(Channel chan, boolean changeName) {
        boolean changed = false;
        // The trimmed location is also used further down to pick the channel set when the site
        // code changes, even if the location itself did not change.
        String newLocation = fLocationField.getText().trim();
        // On a location change the channel moves to the first sibling set of the same site whose
        // miniSEED location or name matches. If that set already has a channel with this name,
        // that channel absorbs this one's data and chan is only re-parented; otherwise chan is
        // added there.
        if (!chan.getChannelSet().getMiniSeedLocation().trim().equals(newLocation)) {
            ChannelSet chanSetOrig = chan.getChannelSet();
            // The cast assumes the channel set's parent is a SiteData.
            SiteData sd = (SiteData) chanSetOrig.getParent();
            boolean added = false;
            SeisHash kids = sd.getChildren();
            // If the site reports no children, nothing is moved and the location change is not
            // counted.
            if (kids != null) {
                Iterator e = kids.values().iterator();
                while (e.hasNext()) {
                    ChannelSet cs = (ChannelSet) e.next();
                    if (cs.getMiniSeedLocation().trim().equals(newLocation)
                            || cs.getName().trim().equals(newLocation)) {
                        Channel existingChan = cs.getChannel(chan.getName());
                        if (existingChan != null) {
                            existingChan.merge(chan);
                            chan.setParent(cs);
                        } else {
                            cs.addChild(chan);
                        }
                        added = true;
                        break;
                    }
                } // while each child
                // No sibling matched, so a new set named by the location is created for the
                // channel.
                if (!added) {
                    ChannelSet chanSetNew = new ChannelSet(newLocation);
                    chanSetNew.addChild(chan);
                    sd.addChild(chanSetNew);
                }
                // Removal from the old set is keyed by the channel's current name, so it must run
                // before any rename below.
                chanSetOrig.getChildren().remove(chan.getName());
                changed = true;
            } // there are children
        } // setting new location
        if (!chan.getSiteCode().equals(fSiteField.getText())) {
            SiteDataSet sds = chan.getSiteDataSet();
            sds.getSite(chan.getSiteCode());
            // If a site with the new code exists, the channel is moved there into the set for the
            // form's location, creating that set if needed. Otherwise the channel's current site
            // object is renamed in place.
            SiteData site = sds.getSite( fSiteField.getText() );
            if  (site != null ){
                sds.removeChannel(chan);
                ChannelSet cs = (ChannelSet) site.getChild(newLocation);
                if ( cs != null) {
                    cs.addChild(chan);
                }else {      
                   ChannelSet chanSetNew = new ChannelSet(newLocation);
                   chanSetNew.addChild(chan);
                   site.addChild(chanSetNew);
                }
            }else {
                chan.getSite().setName(fSiteField.getText());
                
            }
            
            changed = true;
        }
        // A 0.0001 degree tolerance absorbs the six-decimal display round trip. If 45.1234567 is
        // stored, the field shows 45.123457, a difference of 0.0000003, so nothing is written.
        if (Math.abs(chan.getSite().getLongitude() - fLongitudeField.getDouble()) > 0.0001
                || Math.abs(chan.getSite().getLatitude() - fLatitudeField.getDouble()) > 0.0001) {
            // Latitude and longitude are written together even when only one of them moved.
            chan.getSite().getPosition().setGeo(fLatitudeField.getDouble(), fLongitudeField.getDouble());
            changed = true;
        }
        // Same tolerance, in metres; the field shows three decimals.
        if (Math.abs(chan.getSite().getElevation() - fElevationField.getDouble()) > 0.0001) {
            chan.getSite().setElevation(fElevationField.getDouble());
            changed = true;
        }
        if (!chan.getSite().getMiniSeedNetwork().equals(fNetworkField.getText())) {
            chan.getSite().setNetwork(fNetworkField.getText());
            changed = true;
        }
        // A rename from the combo happens only when the caller asks for it; the dialog's combo
        // handler passes false.
        if (changeName && !chan.getName().equals( (String) fChannelField.getSelectedItem())) {
            changed = true;
            chan.setName( (String) fChannelField.getSelectedItem());
        }
        // The start time is compared and written only when the channel already has a start
        // calendar; a channel without one never gets one from this form.
        if (chan.getStartCalendar() != null && !chan.getStartCalendar().equals(fStartField.getDate())) {
            changed = true;
            chan.setStartCalendar(fStartField.getDate());
        }
        // Exact comparison, so any difference in the sync value counts as a change.
        if (chan.getSync() != fSyncField.getDouble()) {
            chan.setSync(fSyncField.getDouble());
            changed = true;
        }
        int selectedUnits = fUnitsCombo.getSelectedIndex();
        if (selectedUnits != chan.getUnits() ) {
            // Display units change only when they differ; setUnits below runs every time.
            chan.setDisplayUnits(selectedUnits);
            changed = true;
            
        }
        // This block only flags calibration differences against the field values read as float;
        // the converter itself is written in the block below.
        CountConverter cc = chan.getCountConverter();
        if (cc != null) {
            if (cc.getCountsPerVolt() != fCountsPerVoltField.getFloat()) changed = true;
            if (cc.getVoltsPerUnit() != fVoltsPerUnitField.getFloat()) changed = true;
            if (cc.getFlatGain() != fFlatGainField.getFloat()) changed = true;
           
        }
        // A converter is kept only when counts-per-volt and volts-per-unit are both non-zero. For
        // example, 0 counts per volt with 0.001 volts per unit clears the converter, and counts as
        // a change if one existed. Flat gain may be zero.
        if (fCountsPerVoltField.getFloat() != 0.0 && fVoltsPerUnitField.getFloat() != 0.0) {
            if (chan.getCountConverter() == null) { 
                changed = true;
                
            }
            // The converter is set again on every call, even when no value differs, using the
            // selected units index.
            chan.setCountConverter(fCountsPerVoltField.getFloat(),
                    fVoltsPerUnitField.getFloat(),
                    fFlatGainField.getFloat(),
		    fUnitsCombo.getSelectedIndex());
        } else {
            if (chan.getCountConverter() != null) changed = true;
            chan.setCountConverter(null);
        }
        // Units are written last, after the converter has been set with the same index.
        chan.setUnits(selectedUnits);
        return changed;
    }

    /**
     * fill the fields in this panel with the info in chan.
     */
    public void fillFields(Channel chan) {
    	fChannel = chan;
	// The map button is usable only when the site reports a valid location.
	fMapButton.setEnabled(chan.getSite().isLocationOK());
	// register only once, as this is called again when another channel is selected
	fMapButton.removeActionListener(this);
	fMapButton.addActionListener(this);
        fSiteField.setText(chan.getSiteCode());
        // Six decimals, which matches the 0.0001 tolerance check in fillChannel.
        fLatitudeField.setText(String.format("%.6f", chan.getSite().getLatitude()));
        fLongitudeField.setText(String.format("%.6f", chan.getSite().getLongitude()));
        fElevationField.setText(String.format("%.3f", chan.getSite().getElevation()));
        fNetworkField.setText(chan.getSite().getMiniSeedNetwork());
        fLocationField.setText(chan.getChannelSet().getMiniSeedLocation().trim());
        // The combo is filled and its selection set only on the first call. When the dialog later
        // switches to a sibling in the same set, the existing list and the user's selection
        // remain.
        if (fChannelField.getItemCount() == 0) {
            Iterator<Channel> it = chan.getChannelSet().getChannels().iterator();
            while (it.hasNext()) {
                Channel c = it.next();
                fChannelField.addItem(c.getName());
            }
            fChannelField.setSelectedItem(chan.getName());
        }
        
        SeisCalendar start = chan.getStartCalendar();
        // With no start calendar, the field keeps whatever text it already had.
        if ( start != null) {
            fStartField.setDateTime(start, true, 4);
        }
        fSyncField.setValue(chan.getSync());
        // Samples per second is display-only; fillChannel never reads it.
        fSpsField.setEditable(false);
        fSpsField.setValue(chan.getDoubleSamplesPerSecond());
        CountConverter cc = chan.getCountConverter();
        if (cc != null) {
            fCountsPerVoltField.setValue(cc.getCountsPerVolt());
            fVoltsPerUnitField.setValue(cc.getVoltsPerUnit());
            fFlatGainField.setValue(cc.getFlatGain());
            
        } else {
            // Zero counts and volts are what fillChannel reads as "no converter"; flat gain
            // defaults to 1.
            fCountsPerVoltField.setValue(0.);
            fVoltsPerUnitField.setValue(0.);
            fFlatGainField.setValue(1.);
        }
        int units = chan.getUnits();
        // setSelectedIndex throws if the unit code falls outside the combo's item range.
        fUnitsCombo.setSelectedIndex(units);

        fInfoField.setText(formatInfo(chan));
        }

    /**
     * Builds the instrument text: the station comment, plus an STA/LTA block when the site uses
     * STA/LTA. It returns an empty string whenever there is no station comment, even if STA/LTA is
     * enabled.
     */
    private String formatInfo(Channel chan) {
        // Pads "STA/LTA:" to 16 columns to match the other labels, which are padded to 16
        // characters with literal spaces ("Threshold:" is 10 characters plus 6 spaces). They line
        // up because the area uses a monospaced font.
        String format = "%-16s";

        if (chan.getStationCommentString() == null) {
            return "";
        }
        String waveLocation = "Unknown";
        if (chan.getSite().isLocationOK()) {
            SeisFormat f = new SeisFormat("%.3f");
            waveLocation = f.form(chan.getSite().getLatitude()) + " / " +
                    f.form(chan.getSite().getLongitude());
        }
        SiteData site = chan.getSite();
        String display = chan.getStationCommentString();

        // Put in STA/LTA values if staLta is being used.
        if (site._staLtaSettings.fUseStaLta) {
                double lowPass        = site._staLtaSettings.fLowFrequency;
                double highPass       = site._staLtaSettings.fHighFrequency;
                double threshold      = site._staLtaSettings.fThreshold;
                double sta             = site._staLtaSettings.fSta;
                double lta             = site._staLtaSettings.fLta;
                String level          = String.format("%.2f", site._staLtaSettings.fLevel);
                String loStr = String.format("%.2f", lowPass);
                String hiStr = String.format("%.2f", highPass);
                String thresStr = String.format("%.1f", threshold);
                String filterStr = "None";
                // The filter is shown only if either cutoff is positive. A low cutoff of 0 and a
                // high of 5 gives "0.00 to 5.00 hz".
                if (lowPass > 0. || highPass > 0.) {
                    filterStr = loStr + " to " + hiStr + " hz";
                }
            // STA and LTA are appended as raw doubles, for example "1.0/30.0", while the other
            // values use fixed decimals.
            display = display + "\n\n"
                    + String.format(format, "STA/LTA:") + sta + "/" + lta + "\n"
                    + "Threshold:      " + thresStr + "\n"
                    + "Filter:         " + filterStr + "\n"
                    + "Level:          " + level + "% FS";
        }
        return display;
    }
    /** Create a button with the given icon, loading it from the graphics resources if it is null. */
    protected final JButton makeIconButton(ImageIcon ico, String filename) {
        // A null icon is loaded by file name from the com/garderel/graphics folder on the class
        // path.
        if (ico == null) {
            URL iconUrl =
                    this.getClass().getClassLoader().getResource("com/garderel/graphics/" + filename);
            ico = new ImageIcon(iconUrl);
        }
        return new JButton(ico);
    }

    /**
     * Shows the panel alone with no channel loaded; the map button has no listener until
     * fillFields runs.
     */
    public static void main (String[] args) {
        JFrame f = new JFrame();
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        ChannelPropertiesPanel cpp = new ChannelPropertiesPanel();
        f.getContentPane().add(cpp);
        f.pack();
        f.setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	// Acts only when a channel is loaded and its site location is valid, the same test that
	// enables the button.
	if (e.getSource() == fMapButton && fChannel != null && fChannel.getSite().isLocationOK()) {
            GeoPosition p = fChannel.getSite().getPosition();
            // Builds a web map query with the site's latitude and longitude as both map centre and
            // search term, at zoom level 11.
            String url = "http://maps.google.com/maps?ie=UTF8&z=11&ll=" + 
                       p.getLatitude() + "," +  p.getLongitude() + "&q="
                       + p.getLatitude() + "+" + p.getLongitude();
            openBrowser(url);
	}
    }
    
       /**
        * Opens urlString in the system browser through java.awt.Desktop. It returns false, after
        * printing the reason, when the desktop or its browse action is unsupported. Otherwise it
        * returns true, even when the URI fails to parse or the launch throws; those errors are
        * only printed.
        */
       public static boolean openBrowser(String urlString) {
        if (!Desktop.isDesktopSupported()) {
            System.out.println("Desktop Not Supported.");
            return false;
        }

        Desktop desktop = Desktop.getDesktop();

        if (!desktop.isSupported(Desktop.Action.BROWSE)) {
            System.out.println("Browser Not Supported.");
            return false;
        }

        try {
            // The URI constructor checks the syntax and throws URISyntaxException on malformed
            // text.
            URI uri = new URI(urlString);
            System.out.println("Browser URL:" + urlString);
            System.out.println("Query:" + uri.getQuery());
            desktop.browse(uri);

        } catch (URISyntaxException | IOException e) {
            System.out.println("Bad URI:" + e.getMessage() + "  " + urlString);

        }
        return true;
    }
}
