/*
 * Builds a left-aligned strip of seven 40-pixel title-style buttons that act on an EventPanel. Six
 * of them defer or include arrivals by residual band, and one returns to the full waveform view.
 * makeButton creates, sizes and adds each button in turn, so the on-screen order follows the
 * constructor's call order, and this panel listens to all of them. actionPerformed matches each
 * click by its source and turns it into a call on the panel given at construction.
 */
package com.garderel.wavegui;

import com.garderel.gui.ButtonKeyBinding;
import com.garderel.gui.MultiResolutionIcon;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

public class EventButtonsPanel extends JPanel implements ActionListener {	
    
	public JButton _deferRedButton;
	public JButton _deferYellowButton;
	public JButton _deferGreenButton;
	public JButton _includeRedButton;
	public JButton _includeYellowButton;
	public JButton _includeGreenButton;
	public JButton _resetButton; 
	
    private final EventPanel _eventPanel;
    
    public EventButtonsPanel(EventPanel eventPanel)
    {
        // Leaves a horizontal gap of 4 and a vertical gap of 0 between buttons.
        super(new FlowLayout(FlowLayout.LEFT, 4,0) );
    	_eventPanel = eventPanel;
    	
        setBackground(Color.white);
        
    	// Creation order sets the left-to-right order: the three defer buttons, the three include
    	// buttons, then reset.
    	_deferRedButton = makeButton( EqWaveIcons.DEFER_RED_ARRS );
    	_deferYellowButton = makeButton( EqWaveIcons.DEFER_YELLOW_ARRS );
    	_deferGreenButton = makeButton( EqWaveIcons.DEFER_GREEN_ARRS );
    	_includeRedButton = makeButton( EqWaveIcons.INCLUDE_RED_ARRS );
    	_includeYellowButton = makeButton( EqWaveIcons.INCLUDE_YELLOW_ARRS );
    	_includeGreenButton = makeButton( EqWaveIcons.INCLUDE_GREEN_ARRS );
    	
    	_resetButton = makeButton( EqWaveIcons.FULL_ICONS );
        // Sized after all seven buttons are added, so the preferred size covers every one of them.
        setSize( getPreferredSize());
        _resetButton.setToolTipText( "Full waveform view" );
        
        _deferRedButton.setToolTipText("Defer Poor Phases");
        _deferYellowButton.setToolTipText("Defer Fair Phases");
        _deferGreenButton.setToolTipText("Defer Good Phases");
        _includeRedButton.setToolTipText("Include Poor Phases");
        _includeYellowButton.setToolTipText("Include Fair Phases");
        _includeGreenButton.setToolTipText("Include Good Phases");
        
        // Both D and Home trigger the reset button through key bindings.
        ButtonKeyBinding.setKeyBinding( _resetButton, "full", KeyEvent.VK_D );
        ButtonKeyBinding.setKeyBinding( _resetButton, "full2", KeyEvent.VK_HOME );

    }
    
    
    /**
     * The shared title-button factory supplies the look; this method then fixes the size at 40 by
     * 40, adds the button and makes this panel its listener.
     */
    protected final JButton makeButton(MultiResolutionIcon img) {
    	JButton  button  = WaveTitlePanel.makeTitleButton( img );
        button.setSize( 40, 40 );
        add(button); 
        button.addActionListener( this );
        return button;
    }



    @Override
    public void actionPerformed(ActionEvent e ) {
        // Residual bands: red runs from 0.8 up to 9999, yellow from 0.4 to 0.8, and green from 0
        // to 0.4. The first argument is false to defer and true to include. When there is no
        // EventPanel, every click is ignored.
        if ( _eventPanel != null && e.getSource() == _deferRedButton )
        {
        	_eventPanel.toggleArrivalsBasedOnResidual( false, 0.8f, 9999f );
        }
        else if ( _eventPanel != null && e.getSource() == _deferYellowButton )
        {
        	_eventPanel.toggleArrivalsBasedOnResidual( false, 0.4f, 0.8f );
        }
        else if ( _eventPanel != null && e.getSource() == _deferGreenButton )
        {
        	_eventPanel.toggleArrivalsBasedOnResidual( false, 0.0f, 0.4f );
        }
        else if ( _eventPanel != null && e.getSource() == _includeRedButton )
        {
        	_eventPanel.toggleArrivalsBasedOnResidual( true, 0.8f, 9999f );
        }
        else if ( _eventPanel != null && e.getSource() == _includeYellowButton )
        {
        	_eventPanel.toggleArrivalsBasedOnResidual( true, 0.4f, 0.8f );
        }
        else if ( _eventPanel != null && e.getSource() == _includeGreenButton )
        {
        	_eventPanel.toggleArrivalsBasedOnResidual( true, 0.0f, 0.4f );
        }
        else if ( _eventPanel != null && e.getSource() == _resetButton )
        {
            _eventPanel.full();
        } 
    } 
}
