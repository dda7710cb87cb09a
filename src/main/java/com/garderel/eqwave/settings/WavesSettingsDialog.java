package com.garderel.eqwave.settings;

import com.garderel.eqwave.EqWaveProps;
import com.garderel.eqwave.WaveFrame;
import com.garderel.seismology.hypocenter.LayerModel;
import com.garderel.wave.SiteProps;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * The parameter dialog for the Waves application.
 */
public class WavesSettingsDialog extends JDialog implements ActionListener, WindowListener {    
	/** Constans for Buttons and labels */	
	static final String OK = 					"OK";
	static final String CANCEL = 					"Cancel";

	/** The OK and Cancel Buttons */
	final JButton fOkButton = new JButton( OK );
	final JButton fCancelButton = new JButton( CANCEL );;
	
	JPanel settingsPanel;	// All settings panel compoenents  
	
	/** Preferences and site properties edited by the dialog */
	EqWaveProps fPrefs;
	SiteProps fSiteProps;
	WaveFrame fWaveFrame = null;	// Link to the waves frame
	StaLtaSettingsPanel fStaLta;

	LinkedList<LayerModel> fModelsList;	// link to hypocenter layer model list
	JTabbedPane tabPane = new JTabbedPane();	// used for tabs
	
	/**
	 * Constructor for a modal parameter dialog.
	 * @param owner						The owner frame
	 */
	public WavesSettingsDialog( Frame owner, EqWaveProps prefs, SiteProps siteProps, LinkedList<LayerModel> modelsList ) { 
	
		// Modal: showing the dialog blocks the caller until it is hidden.
		super( owner, "Settings", true );
        tabPane.setForeground(Color.black);

		fPrefs = prefs;
		fSiteProps = siteProps;
		
		fModelsList = modelsList;	// hypocenter layer model list

		// If owner is a WaveFrame class, then we can refresh on ok and apply
		if (owner instanceof WaveFrame)
			fWaveFrame = (WaveFrame)owner;
		
		// Load prefs
		try {
			fPrefs.load();
            fSiteProps.load();
            // The tabs are created later in buildDialog, so at this point the loop finds no panel.
            // The fields are filled when the window opens.
            setFields();
		}
		catch( IOException e ) {
			// A load failure is only printed, and the dialog is still built from whatever the
			// props hold.
			System.out.println( e.toString() );
		}

		// Build the dialog
		buildDialog();
		
		// Place focus on OK button
		fOkButton.requestFocus();
	}
	
	/**
	 * Builds the dialog
	 */
	final void buildDialog() {		
		settingsPanel = new JPanel();	
		settingsPanel.setLayout( new BoxLayout( settingsPanel, BoxLayout.Y_AXIS ) );	
		settingsPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
		settingsPanel.setBorder( new EmptyBorder( 10, 15, 5, 15 ));

        DisplaySettingsPanel displayPanel = new DisplaySettingsPanel( fPrefs, fSiteProps);
        tabPane.addTab("Display", displayPanel);

        ControlsSettingsPanel controlsPanel = new ControlsSettingsPanel( fPrefs, fSiteProps);
        tabPane.addTab("Controls", controlsPanel);

		FilterSettingsPanel filterPanel = new FilterSettingsPanel( fPrefs, fSiteProps);
		tabPane.addTab("Filter & Convert", filterPanel);

		DestinationsSettingsPanel folderPan = new DestinationsSettingsPanel( fPrefs, fSiteProps);
		tabPane.addTab("Destinations", folderPan);

        // The dialog itself listens to the tab's Apply button.
        fStaLta = new StaLtaSettingsPanel( fPrefs, fSiteProps, this);
		tabPane.addTab("STA/LTA", fStaLta);

        ArrivalSettingsPanel arrivals = new ArrivalSettingsPanel( fPrefs, fSiteProps);
		tabPane.addTab("Arrivals", arrivals);

        // Dialog layout
	
		JPanel controls = new JPanel();
		
		controls.add( fOkButton );  fOkButton.addActionListener( this );
		controls.add( fCancelButton );	fCancelButton.addActionListener( this );
		controls.setBorder( new EmptyBorder(0, 0, 5, 0) );
		
		setLayout( new BorderLayout() );
		add( tabPane, BorderLayout.CENTER );
		add( controls, BorderLayout.SOUTH );
		pack();
		setResizable( false );
		// This fixed size replaces the packed size. It must come before setDialogLocation, which
		// centers using getSize.
		setSize( 700, 600 );
		setDialogLocation();
		// WINDOW_OPENED is delivered the first time the dialog is made visible, and that is when
		// windowOpened refreshes the fields.
		addWindowListener( this ); // Listens to when the window is shown
	}
	
	/**
	 * Sets the location of the dialog box in the center of pareent window
	 */
	void setDialogLocation() {
		Container parentWindow = getParent();
		Dimension frameSize = getSize();

		// Centers on the owner. An owner of 1000x800 at (100,50) and a 700x600 dialog give x = 150
		// + 100 = 250 and y = 100 + 50 = 150.
		int x = ((parentWindow.getSize().width - frameSize.width) / 2) + parentWindow.getX();
		int y = ((parentWindow.getHeight() - frameSize.height) / 2) + parentWindow.getY();

		setLocation( x, y );
	}
	
	/**
	 * Handles user interaction.
	 */
	@Override
	public void actionPerformed( ActionEvent e ) {
		if(e.getSource() == fOkButton){

			try {
				updatePrefs();
				fPrefs.store();	

                // Replaces the in-memory site props with the stored ones, so only what
                // updateStaLtaProps sets is changed before storing.
                fSiteProps.load();	// Reload before applying the STA/LTA fields and storing
                updateStaLtaProps();
                fSiteProps.store();

				if( fWaveFrame != null ) {
					fWaveFrame.repaintTimeline();

					fWaveFrame.refreshSTALTA();
				}
			}
			catch( IOException e1 ) {
				System.out.println( e.toString() + "  " + e1.getMessage() );
			}
			// Hides the dialog even when storing failed.
			setVisible( false );
		}
		// Apply writes only the STA/LTA site props and keeps the dialog open. The timeline is not
		// repainted here.
		if( e.getSource() == fStaLta.applyButton ){
			try {
                updateStaLtaProps();
                fSiteProps.store();

                if( fWaveFrame != null) {
                    fWaveFrame.refreshSTALTA();
                }
			}
			catch( IOException e1 ) {
				System.out.println( e.toString() + "  " + e1.getMessage() );
			}
		}
		if(e.getSource() == fCancelButton){
			setVisible( false );
		}
	}
	
	/**
	 * Creates an empty component that fills the height difference between two panels.
	 * @param largerPanel	The larger componenent
	 * @param smallerPanel	The smaller component
	 * @return a rigid area as high as the difference of the preferred heights
	 */
	protected static Component fillVerticalSpace( JPanel largerPanel, JPanel smallerPanel ){
		// The height difference is truncated to int, so 240.0 and 180.5 give 59. The width is
		// fixed at 5.
		return Box.createRigidArea( new Dimension( 5, (int)( largerPanel.getPreferredSize().getHeight() - smallerPanel.getPreferredSize().getHeight() ) ));
	}

	@Override
	public void windowActivated( WindowEvent arg0 ) {}
	@Override
	public void windowClosed( WindowEvent arg0 ) {}
	@Override
	public void windowClosing( WindowEvent arg0 ) {}
	@Override
	public void windowDeactivated( WindowEvent arg0 ) {}
	@Override
	public void windowDeiconified( WindowEvent arg0 ) {}
	@Override
	public void windowIconified( WindowEvent arg0 ) {}

	/**
	 * Called every time the dialog is shown
	 * @param e WindowEvent
	 */
	@Override
	public void windowOpened( WindowEvent e ) {
		setFields();	// Refresh all fields every time it's opened
	}

	/**
	 * Update all fields in dialog box to preference file settings
	 */
    private void setFields() {
		// Only tab contents that extend SettingsPanel are updated, and other components are
		// skipped.
		Component comps[] = tabPane.getComponents();
		for(Component c: comps){
			if(c instanceof SettingsPanel){
				((SettingsPanel)c).setFields();
			}
		}
	}

	/** Loops through tabs to update all eqWaveProps fields */
    void updatePrefs() {
		Component comps[] = tabPane.getComponents();
		for(Component c: comps){
			if(c instanceof SettingsPanel){
				((SettingsPanel)c).updatePrefs();
			}
		}		
	}
    /** Loops through tabs to update all siteprops fields */
    private void updateStaLtaProps() {
        Component comps[] = tabPane.getComponents();
        for(Component c: comps){
            if(c instanceof SettingsPanel){
                ((SettingsPanel)c).updateStaLtaProps();
            }
        }
    }


	/**
	 * Returns the list of hypocenter layer models from the settings dialog
	 */
	public LinkedList<LayerModel> getModelsList() {
		// Returns the same list that was passed to the constructor.
		return fModelsList;
	}

}
