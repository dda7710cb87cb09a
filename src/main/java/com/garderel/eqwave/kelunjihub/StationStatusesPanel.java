package com.garderel.eqwave.kelunjihub;

import com.garderel.util.SeisCalendar;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.Scrollable;

//--------------------------------------------------------------
public class StationStatusesPanel extends JPanel implements Scrollable
{
	private String _s = "";
	
	//--------------------------------------------------------------
	public StationStatusesPanel()
	{
		initComponents();
		this.setAlignmentX((float) 0);
	}
	
	SeisCalendar _statusCal = new SeisCalendar();
	SeisCalendar _oldCal = null;
	int _onePanelHeight = 24;
	
	//---------------------------------------------------------------------------
	public void setStatus(String s)
	{
		_s = s;
		String[] lines = s.split("\\r?\\n");
		
		// If there are the same number of StationStatusPanels as there are
		// lines in the station statuses, just update the status of each 
		// StationStatusPanel.  Otherwise create a new set of  StationStatusPanels 
		// matching the number of stations.
		int n = lines.length;
		// Add one for the time line at the top of the status text. For example, 3 panels match 4
		// lines and no rebuild is done.
		int nn = getComponentCount() + 1;
		
		// The boolean 'removed' is indicating whether a complete 
		// rebuild of StationStatusPanels for this StationStatusesPanel
		// is needed.  This occurs when either the number of stationstatuses
		// changes or the status time changes.  Also initially.
		boolean removed = false;
		if (n != nn) { removeAll(); removed = true; }
			
		if (lines.length > 0)
		{
			// The first line holds the status time. A new time, or the first call, forces a full
			// rebuild, which also clears clicked boxes.
			_statusCal.parseDateTimeText(lines[0]);
			if (_oldCal == null || !_statusCal.equals(_oldCal))
			{
				removeAll();
				removed = true;
			}
			_oldCal = new SeisCalendar();
			_oldCal.parseDateTimeText(lines[0]);

			// Sort the status lines by station name, so they will be in
			// alphabetical order
			Arrays.sort(lines);
			
			// Create StationStatusPanel objects for each line in status text...
			int h = 0;
			int w = 0;
			// Skip the first line, which holds the status time:
			for (int i=1; i<n; i++)
			{
				StationStatusPanel p;
				if (removed)
				{
					p = new StationStatusPanel();
					add(p);
				}
				else
				{
					// When no rebuild is done, panel i-1 is reused for line i, so the panel order
					// follows the sorted line order.
					p = (StationStatusPanel)getComponent(i-1);
				}
				p.setStatus(lines[i], _statusCal);
				// The size is taken from the last panel. All rows are assumed to share one height
				// and width.
				_onePanelHeight = p.getPreferredSize().height;  // Do this just once really
				h += _onePanelHeight;
				w = p.getPreferredSize().width + 2;  // Do this just once really
			}

			// The preferred height is the sum of the row heights, e.g. 10 stations of 24 px gives
			// 240.
			Dimension d = new Dimension(w, h);

			setPreferredSize(d);
			repaint();
		}
		
	}
	
	//---------------------------------------------------------------------------
	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		// The scroll pane asks for the full content size.
		return getPreferredSize();
	}

	//--------------------------------------------------------------
	// This function takes a line from a status file and returns the 
	// StationStatusPanel that displays information for the indicated station.
	private StationStatusPanel getStationStatusPanel(String line) 
	{ 
		for (Component comp : getComponents())
		{
			if (comp instanceof StationStatusPanel)
			{
				StationStatusPanel ssp = (StationStatusPanel)comp;
				if (ssp.isPanel(line)) return ssp;
			}
		}
		return null;
	}

	//--------------------------------------------------------------
	public void setKHDialog(KHDialog khd) 
	{ 
		// Only existing rows get the dialog. Rows made by a later rebuild keep a null dialog, and
		// their clicks are ignored until this is called again.
		for (Component comp : getComponents())
		{
			if (comp instanceof StationStatusPanel)
			{
				StationStatusPanel ssp = (StationStatusPanel)comp;
				ssp.setKHDialog(khd);
			}
		}
	}

	//--------------------------------------------------------------
	public LinkedList<String> getCheckedStations()
	{
		LinkedList<String> stns = new LinkedList<String>();
		for (Component comp : getComponents())
		{
			if (comp instanceof StationStatusPanel)
			{
				StationStatusPanel ssp = (StationStatusPanel)comp;
				if (ssp.isChecked())
					stns.add(ssp.getStation());
			}
		}
		return stns;
	}
	
	//--------------------------------------------------------------
    private void initComponents() {
        setBorder(null);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    }
    
	//--------------------------------------------------------------
	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect,int orientation,int direction) 
	{
		// Scroll by one station row per step.
		return _onePanelHeight;
	}

	//--------------------------------------------------------------
	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect,int orientation,int direction) 
	{
		return _onePanelHeight;
	}

	//--------------------------------------------------------------
	@Override
	public boolean getScrollableTracksViewportWidth() 
	{
		// Returning false lets the scroll pane show scrollbars instead of squeezing the rows to
		// the viewport.
		return false;
	}
	
	//--------------------------------------------------------------
	@Override
	public boolean getScrollableTracksViewportHeight() 
	{
		return false;
	}
	
	//--------------------------------------------------------------
	public int getBoxStart()
	{
		int x = 0;
		if (getComponentCount() > 0)
		{
			// Row 0 stands in for every row. Adding getX() gives the box start in this panel's
			// parent coordinates.
			x = (((StationStatusPanel)getComponent(0)).getBoxStart()) + getX();
		}
		return x;
	}
	
	//--------------------------------------------------------------
	public int getBoxWidth()
	{
		int x = 0;
		if (getComponentCount() > 0)
		{
			x = ((StationStatusPanel)getComponent(0)).getBoxWidth();
		}
		return x;
	}

	//--------------------------------------------------------------
	public int getNumBoxes()
	{
		int x = 0;
		if (getComponentCount() > 0)
		{
			x = ((StationStatusPanel)getComponent(0)).getNumBoxes();
		}
		return x;
	}
	
	/**
	 * This returns the live calendar, which the next setStatus call overwrites.
	 */
	SeisCalendar getTime() { return _statusCal; }

}
