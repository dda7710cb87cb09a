/*
 * A Swing panel for editing two code-to-description tables, with location codes above and station
 * codes below in a vertical split. load merges the saved long names from LongNameProps with the
 * sites of a SiteDataSet. It adds a row with a blank description for each site name or non-empty
 * location code not already listed. store copies the edited tables back into the props.
 */
package com.garderel.streams;

import com.garderel.props.LongNameProps;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;

import java.util.ArrayList;

public class DescriptionsPanel extends javax.swing.JPanel {

    /**
     * Creates new form DescriptionsPanel.
     */
    public DescriptionsPanel() {
        // init sets row counts and titles on the panels that initComponents creates, so it must
        // run second.
        initComponents();
	init();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        _titleLabel = new javax.swing.JLabel();
        jSplitPane1 = new javax.swing.JSplitPane();
        _locPanel = new com.garderel.gui.LongNamesPanel();
        _stnPanel = new com.garderel.gui.LongNamesPanel();

        setPreferredSize(new java.awt.Dimension(600, 550));

        _titleLabel.setFont(_titleLabel.getFont().deriveFont(_titleLabel.getFont().getStyle() | java.awt.Font.BOLD));
        _titleLabel.setText("Site and Location Descriptions:");

        // The divider at 200 pixels gives the upper location table its starting height; the
        // split's preferred height is 490.
        jSplitPane1.setDividerLocation(200);
        jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

        _locPanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0), 2));
        jSplitPane1.setLeftComponent(_locPanel);

        _stnPanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0), 2));
        jSplitPane1.setRightComponent(_stnPanel);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(_titleLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jSplitPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(_titleLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 490, Short.MAX_VALUE)
                .addGap(2, 2, 2))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void init() {
	// The location table starts with 5 rows and the station table with 10. The trailing spaces in
	// the titles pad the code column headers.
	_locPanel.setInitialRows(5);
	_stnPanel.setInitialRows(10);
	_locPanel.setTitles("Location Code  ", "Description");
	_stnPanel.setTitles("Station Code   ", "Description");
    }

    /**
     * Name array list entry are String[2].  First index contains name[key].
     * Second index contains long name description
     * @param stns 
     */
    public void setStnNames(ArrayList<String[]> stns) {
	_stnPanel.setNames(stns);
    }

    /**
     * Despite the parameter name, these rows are location code/description pairs, in the same
     * String[2] format as the station rows.
     */
    public void setLocNames(ArrayList<String[]> stns) {
	_locPanel.setNames(stns);
    }

    public ArrayList<String[]> getStnNames() {
	return _stnPanel.getNames();
    }

    public ArrayList<String[]> getLocNames() {
	return _locPanel.getNames();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private com.garderel.gui.LongNamesPanel _locPanel;
    private com.garderel.gui.LongNamesPanel _stnPanel;
    private javax.swing.JLabel _titleLabel;
    private javax.swing.JSplitPane jSplitPane1;
    // End of variables declaration//GEN-END:variables

    public void load(LongNameProps props, SiteDataSet sds) {
	// New rows are appended to the lists returned by props, and the merged lists are then shown.
	// Existing descriptions are kept because only missing codes get added.
	ArrayList<String[]> stns = props.getStnNames();
	ArrayList<String[]> locs = props.getLocNames();
	ArrayList<SiteData> sites = sds.getSites();
	for (SiteData sd: sites) {
	    // Compares exact names. A site "ABC" with no row gets {"ABC", ""}, even when the name is
	    // empty, unlike location codes.
	    boolean found = false;
	    for (String[] stn: stns) {
		if (stn[0].equals(sd.getName())) {
		    found = true;
		}
	    }
	    if (!found) {
		String[] newStn = new String[]{sd.getName(), ""};
		stns.add(newStn);
	    }
	    // locs
	    found = false;
	    // The location is only trimmed, so "  00 " matches a row keyed "00". An empty code after
	    // trimming adds no row.
	    String locId = sd.getMiniSeedLocation().trim();
	    for (String[] loc: locs) {
		if (loc[0].equals(locId)) {
		    found = true;
		}
	    }
	    if (!found) {
		if (locId.length() > 0) {
		    String[] newLoc = new String[]{locId, ""};
		    locs.add(newLoc);
		}
	    }
	}
	// Both tables are replaced with the merged lists only after every site has been checked.
	setStnNames(stns);
	setLocNames(locs);
    }

    public void store(LongNameProps props) {
	// Writes whatever the tables hold now, including any edits the user has made since load.
	props.setStnNames(getStnNames());
	props.setLocNames(getLocNames());
    }
}
