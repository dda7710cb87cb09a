/*
 * Shows one DBBrowserTree per year, stacked vertically with the newest year on top, and lets the
 * user add older years from a popup menu. yearList mirrors the child components index for index,
 * which lets expandTree find a year's tree from its position in the list. Years come from the
 * constructor and setDB (the current year and those before it), from gotoDate (any year not yet
 * shown) and from the Add Year dialog, which checks input with validYear before calling addYear.
 */
package com.garderel.databasegui;

import com.garderel.database.SeisDB;
import com.garderel.util.SeisCalendar;
import com.garderel.util.TextDisplayer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class DBBrowserPanel
	extends Box
	implements ActionListener, MouseListener
{
	private SeisDB db=null;
	private TextDisplayer td=null;
	/**
	 * Year suggested in the Add Year dialog, one below the oldest year appended at the end of the
	 * list.
	 */
	private int lastYear;
	private int currentYear;
	private final ArrayList<Integer> yearList=new ArrayList<Integer>();
	private final JPopupMenu addYearPopup=new JPopupMenu();
	private final JMenuItem addYearItem=new JMenuItem("Add Year");
	private int years;
	public DBBrowserPanel(int years, TextDisplayer td, SeisDB db)
	{
		super(BoxLayout.Y_AXIS);
		this.db=db;
		this.td=td;
		this.years=years;
		addYearTrees(years);
		addMouseListener(this);
		addYearItem.addActionListener(this);
		addYearPopup.add(addYearItem);
	}
	
	public void gotoDate(SeisCalendar aDate)
	{
		if(!yearList.contains(aDate.getYear()))
		{
			addYear(aDate.getYear(), true);
		}
		expandTree(aDate);
	}
	//set the new db and get rid of previous trees.
	public void setDB(SeisDB db)
	{
		this.db=db;
		// Clearing both the list and the components keeps them aligned; years added through the
		// dialog are dropped and the startup range is rebuilt from the current year.
		yearList.clear();
		removeAll();
		addYearTrees(years);
	}
	
	private void addYearTrees(int years)
	{
		GregorianCalendar currentDate=new GregorianCalendar();
		currentYear=currentDate.get(Calendar.YEAR);
		// start from the current year
		boolean expand=true;
		int year=currentYear;
		// With years=3 and current year Y this adds Y (expanded), Y-1 and Y-2, leaving lastYear at
		// Y-3; with years=0 nothing is added and lastYear equals the current year.
		for(int i=0; i<years; i++)
		{
			addYear(year, expand);
			expand=false;
			year --;
		}
		lastYear=year;
	}

	private void addYear(int year, boolean expand)
	{
		DBBrowserTree tree=new DBBrowserTree(year, db, expand, td);
		if(yearList.isEmpty())
		{
			yearList.add(year);
			add(tree);
			lastYear=year-1;
			tree.scrollRowToVisible(0);
			return;
		}
		// Inserts before the first shown year smaller than the new one, keeping the list in
		// descending order, or appends when none is smaller. For example, adding Y-1 to [Y, Y-2]
		// stops at index 1 and gives [Y, Y-1, Y-2]. Callers check for duplicates first.
		for(int i=0; i<yearList.size(); i++)
		{
			if(yearList.get(i)<year)
			{
				yearList.add(i, year);
				add(tree, i);
				break;
			}
			if(i==yearList.size()-1)
			{
				yearList.add(i+1, year);
				add(tree, i+1);
				lastYear=year-1;
				break;
			}
		}
		tree.scrollRowToVisible(0);
	}
	private void expandTree(SeisCalendar aDate)
	{
		int year=aDate.getYear(); 
		int month=aDate.getMonth();
		int day=aDate.getDay();
		// Depends on gotoDate having added the year first; an absent year gives index -1, and
		// getComponent then throws.
		int componentPosition= yearList.indexOf(new Integer(year));
		DBBrowserTree treeToExpand=(DBBrowserTree) getComponent(componentPosition);
		treeToExpand.expand(month, day);
	}
	private boolean validYear(int aYear)
	{
		if(aYear==0)
		{
			return false;
		}
		// Only past years that are not yet shown are accepted.
		if(aYear>=currentYear)
		{
			return false;
		}
		if(yearList.contains(aYear))
		{
			return false;
		}
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		String newYear = (String)JOptionPane.showInputDialog(
			null, 
			"Please enter year to add",
			"Add Year", 
			JOptionPane.QUESTION_MESSAGE, 
			null,
			null,
            String.valueOf(lastYear));
		if(newYear==null)
		{
			return;
		}

		int year;
		try
		{
			NumberFormat myFormat = NumberFormat.getNumberInstance();
			// In the default locale NumberFormat accepts grouping separators and parses from the
			// start, ignoring trailing text; non-numeric input throws ParseException, which is
			// reported below like an invalid year.
			Number myNumber = myFormat.parse(newYear);
			year = myNumber.intValue();
			
			if(!validYear(year))
			{
				throw new Exception("Year in future, invalid, or already in list.");
			}
		}
		catch(Exception e)
		{
			JOptionPane.showMessageDialog(null,
				"Invalid year entered.\n"+e.toString(),
				"Year Error",
				JOptionPane.ERROR_MESSAGE);
			return;
		}
		addYear(year, true);
	}

	// events from other sources are passed on to the parent.
	public void mouseClicked(MouseEvent me)
	{
		if(me==null)
		{
			return;
		}
		if(me.getSource()!=this)
		{
			getParent().dispatchEvent(me);
			return;
		}
		//mouse 1 or left mouse button click.
		int modx=me.getModifiersEx();
		boolean mouse1=true;
		// another button or a modifier key means not mouse 1
		if(me.getButton()==MouseEvent.BUTTON2 || me.getButton()==MouseEvent.BUTTON3 ||
			(modx&MouseEvent.CTRL_DOWN_MASK)!=0 ||
			(modx&MouseEvent.BUTTON2_DOWN_MASK)!=0||
			(modx&MouseEvent.BUTTON3_DOWN_MASK)!=0||
			(modx&MouseEvent.ALT_DOWN_MASK)!=0)
		{
			mouse1=false;
		}
		// A plain left click does nothing; a middle or right click, or a click with Ctrl or Alt
		// held, opens the Add Year popup at the pointer.
		if(!mouse1)
		{
			addYearPopup.show(this, me.getX(), me.getY());
		}
	}

	public void mouseEntered(MouseEvent me)
	{
	}

	public void mouseExited(MouseEvent me)
	{
	}

	public void mousePressed(MouseEvent me)
	{
	}

	@Override
	public void mouseReleased(MouseEvent me)
	{
	}

	@Override
	public Dimension getPreferredSize()
	{
		return super.getPreferredSize();
	}
}
