/*
 * Shows one station as a row: a checkbox labelled with the station name beside a StatusBoxPanel
 * with one box per status character. setStatus splits a comma-separated status line and passes the
 * box string, channel count and status time on to the box panel. This row registers itself as the
 * box panel's StateObserver, so a click on a box comes back through setState as the box index.
 * setState turns that index into a minute offset from the dialog's date and asks the dialog for
 * that minute. Until setKHDialog has been called, clicks only toggle the box shading.
 */
package com.garderel.eqwave.kelunjihub;

import com.garderel.util.SeisCalendar;
import com.garderel.util.StateObserver;

import javax.swing.ImageIcon;

//--------------------------------------------------------------
public class StationStatusPanel extends javax.swing.JPanel implements StateObserver 
{
	private final ImageIcon BLANKICON = 
			new ImageIcon(getClass().getResource("/com/garderel/eqwave/kelunjihub/blank.png"));
	private KHDialog _khdialog = null;
	
	//--------------------------------------------------------------
    public StationStatusPanel()
	{
		initComponents();
		// Alignment 0 keeps the row left-aligned when it is stacked in a vertical BoxLayout.
		this.setAlignmentX((float) 0);
		// One icon is used for the normal, selected, disabled and disabled-selected states, so the
		// icon does not change when the box is checked. Selection is still tracked and read by
		// isChecked.
		_stationCheck.setIcon(BLANKICON);
		_stationCheck.setSelectedIcon(BLANKICON);
		_stationCheck.setDisabledIcon(BLANKICON);
		_stationCheck.setDisabledSelectedIcon(BLANKICON);
		// Without this registration, box clicks would never reach setState below.
		_statusPanel.setStateObserver(this);
	}
	
	//--------------------------------------------------------------
	// Station line looks like: 
	//                        |--pieces[0]-| | ---pieces[1]--- | | |---pieces[2]--|
    //                        EW.KVAT.01:05, 00/01/10: 0000001111, 10, 
	public void setStatus(String s, SeisCalendar cal)
	{
		// For the example line, pieces[1] is " 00/01/10: 0000001111" and pieces[2] is " 10".
		// pieces[1] is passed on untrimmed.
		String pieces[] = s.split(",");
		_stationCheck.setText(getStation(s));
		// A line with no comma only relabels the checkbox and leaves the boxes as they were.
		if (pieces.length > 1)
		{
			// -1 tells StatusBoxPanel that no channel count is known, so it draws the digit alone
			// instead of "digit/count".
			int numGeckoChans = -1;
			if (pieces.length > 2)
			{
				// Trimming is needed because of the space after each comma: " 10" parses to 10.
				try { numGeckoChans = Integer.parseInt(pieces[2].trim()); }
				catch (NumberFormatException nfe) 
				{ 
					numGeckoChans = -1; 
					System.out.println("Stupid num gecko chans="+pieces[2]);
				}
			}
			// The calendar decides whether StatusBoxPanel keeps or clears its clicked-box marks.
			_statusPanel.setStatus(pieces[1], numGeckoChans, cal);
		}
	}

	//--------------------------------------------------------------
	private String getStation(String s)
	{
		String pieces[] = s.split(",");
		String stn = "";
		// The guard matters for input made only of commas, such as ",,": split then returns an
		// empty array, and the name stays "".
		if (pieces.length > 0) stn = pieces[0];
		return stn;
	}

	//--------------------------------------------------------------
	public String getStation()
	{
		// The name comes back from the checkbox text. It is the last pieces[0] given to setStatus,
		// or the placeholder text set in initComponents before any status arrives.
		return _stationCheck.getText();
	}
	
	//--------------------------------------------------------------
	public void setChecked(boolean checked) { _stationCheck.setSelected(checked); }
	public boolean isChecked() { return _stationCheck.isSelected(); }

	//--------------------------------------------------------------
    private void initComponents() 
    {

        _stationCheck = new javax.swing.JCheckBox();
        _statusPanel = new com.garderel.eqwave.kelunjihub.StatusBoxPanel();

        setBorder(null);
        setOpaque(false);
        // The 24-pixel height is the preferred height that the enclosing list reads for its row
        // height and scroll step.
        setPreferredSize(new java.awt.Dimension(350, 24));

        _stationCheck.setFont(new java.awt.Font("Dialog", 0, 14)); // NOI18N
        _stationCheck.setText("VWXYZ.020004567");
        _stationCheck.setMaximumSize(new java.awt.Dimension(160, 24));
        _stationCheck.setMinimumSize(new java.awt.Dimension(160, 24));
        _stationCheck.setPreferredSize(new java.awt.Dimension(160, 24));

        _statusPanel.setBackground(new java.awt.Color(243, 238, 243));
        _statusPanel.setPreferredSize(new java.awt.Dimension(230, 24));

        javax.swing.GroupLayout _statusPanelLayout = new javax.swing.GroupLayout(_statusPanel);
        _statusPanel.setLayout(_statusPanelLayout);
        _statusPanelLayout.setHorizontalGroup(
            _statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 160, Short.MAX_VALUE)
        );
        _statusPanelLayout.setVerticalGroup(
            _statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 24, Short.MAX_VALUE)
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(_stationCheck, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_statusPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(_statusPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(_stationCheck, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        this.getAccessibleContext().setAccessibleName("");
    }


	//--------------------------------------------------------------
    @Override
	public void setState(int state) 
	{
		// state is the index of the clicked box, counted from 0.
		if (_khdialog != null)
		{
			// Request the clicked minute for this station from Kelunjihub
			SeisCalendar cal = new SeisCalendar(_khdialog.getDate());
			// Each box stands for one minute after the dialog's date: a click on box 3 asks for
			// date + 3 minutes.
			cal.addMinutes(state);
			_khdialog.requestMinute(getStation(), cal);
		}
	}

	//--------------------------------------------------------------
	void setKHDialog(KHDialog khd) { _khdialog = khd; }
	
	//--------------------------------------------------------------
	// Is this StationStatusPanel for the indicated station?
	boolean isPanel(String line) 
	{ 
		// Only the text before the first comma is compared, so lines for the same station match
		// whatever their box string says.
		String stn = getStation(line);
		return stn.equals(getStation());
	}
	
	//--------------------------------------------------------------
	public int getBoxStart()
	{
		// This x is relative to this row, not to the enclosing list.
		return _statusPanel.getX();
	}

	//--------------------------------------------------------------
	public int getBoxWidth()
	{
		int n = _statusPanel.getNumBoxes();
		// Zero boxes returns 0 and so avoids a divide by zero.
		if (n <= 0) return 0;
		// Integer division: a 160-pixel strip with 10 boxes gives 16.
		return _statusPanel.getWidth() / n;
	}	
	
	//--------------------------------------------------------------
	public int getNumBoxes()
	{
		return _statusPanel.getNumBoxes();
	}

    // Variables declaration - do not modify                     
    private javax.swing.JCheckBox _stationCheck;
    private com.garderel.eqwave.kelunjihub.StatusBoxPanel _statusPanel;
    // End of variables declaration                   

}
