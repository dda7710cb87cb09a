/*
 * Shows three mutually exclusive radio buttons stacked vertically on a white panel, one for each
 * of units 1 to 3, which are the D, V and A indexes 0 to 2 plus one. Buttons are created lazily
 * and reused, and their look is rebuilt whenever the focus flag or the native units change. Each
 * click is forwarded to a single RadiosListener with the clicked button's units.
 */
package com.garderel.wavegui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class DvaRadios extends JPanel implements ActionListener
{
	private ButtonGroup   _group = new ButtonGroup();
    private DvaRadio[]   _radio = new DvaRadio[3];	
	public  static int           D = 0;
	public  static int           V = 1;
	public  static int           A = 2;
	/**
	 * With a value from 1 to 3, exactly one button gets native icons. With 0, every button gets
	 * units 0, so all of them match and all get native icons.
	 */
	private int             _native = 1;     // For chart panel (works with buttons)
	private boolean       _inFocus = false;
	private RadiosListener _listener = null;
	
	public DvaRadios()
	{
		chooseButtons();
		positionButtons();
		setSize(getPreferredSize());
		setBackground(Color.WHITE);
	}
	private void chooseButtons()
	{
		for ( int i=0 ; i<3 ; i++ )
		{
			newRadio( i );	         
			_radio[i].setInFocus( _inFocus );
			if( _native != 0 && _native < 4  ) // Used to define what radio option looks like
			_radio[i].setUnits( i+1 );
			else _radio[i].setUnits( 0 );
			_radio[i].setNative( _radio[i].getUnits()==_native ); // Only the button matching the native units gets native icons
			_radio[i].setupIcons();
		}
	}
	public final void positionButtons()
	{
		setLayout(null);
		for ( int i=0 ; i<3 ; i++ )		
		{
			newRadio( i );
			// The y position is i times the button height, so with 20-pixel buttons they sit at 0,
			// 20 and 40.
			_radio[i].setLocation( 0, i * _radio[i].getHeight() ); // Buttons stacked vertically
			_group.add( _radio[i] );			
			_radio[i].addActionListener( this );
		}
		// The panel takes the third button's width, and its height reaches that button's bottom
		// edge.
		int ww = _radio[2].getWidth();
		int hh = _radio[2].getY() + _radio[2].getHeight();
		setSize( ww, hh );
		setBackground(Color.WHITE);
	}
	private void newRadio(int i)
	{
		if ( _radio[i] == null )
		{
			_radio[i] = new DvaRadio();
			add( _radio[i] );	
			_radio[i].setupIcons();
		}
	}
	public void setListener( RadiosListener l )
	{
		_listener = l;
	}
	public void setUnits( int units )
	{
		// Selecting through the ButtonGroup deselects the other two buttons, while any other value
		// clears all three.
		if ( units >= 1 && units <= 3 )
		{
			_radio[units-1].setSelected( true );
		}
		else
		{
			for ( int i=0 ; i<3 ; i++ )
			{
				_radio[i].setSelected( false );
			}
			_group.clearSelection();
		}
	}
	public int getUnits()
	{
		// Returns the first selected index plus one, or 0 when no button is selected.
		for ( int i=0 ; i<3 ; i++ )
		{
			if ( _radio[i].isSelected() )
			{
				return( i+1 );
			}
		}
		return( 0 );
	}
	public void setInFocus( boolean b )
	{
		if ( b != _inFocus )
		{
			_inFocus = b;
			chooseButtons();
		}
	}
	public boolean getInFocus()
	{
		return( _inFocus );
	}
	public void setNative( int n )
	{
		if ( _native != n )
		{
			_native = n;
			chooseButtons();
		}
	}
	public int getNative()
	{
		return( _native );
	}
	public void actionPerformed( ActionEvent e )
	{
		DvaRadio r = (DvaRadio)e.getSource();
		// Passes on the units value that the clicked radio reports, and does nothing when no
		// listener is set.
		if ( _listener != null ) _listener.unitsChanged( r.getUnits() );      
	}	
}
