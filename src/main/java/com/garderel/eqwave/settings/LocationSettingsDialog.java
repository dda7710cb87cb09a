/*
 * Shows a modal dialog with Models and Map tabs for earthquake location settings, and every tab
 * shares one EqWaveProps and SiteProps. Preferences are loaded from storage when the dialog is
 * built. Each SettingsPanel tab is filled from them when the window opens. Save Changes collects
 * each tab's values, stores the preferences and hides the dialog. The layer model list passed in
 * goes to the Models tab, and getModelsList returns that same list.
 */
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class LocationSettingsDialog extends JDialog
    implements ActionListener, WindowListener
{
    private static final String SAVE = "Save Changes";

    private final JButton fSaveButton = new JButton(SAVE);
    private JPanel settingsPanel;
    private EqWaveProps fPrefs;
    private SiteProps	fSiteProps;
    /**
     * Stays null unless the owner frame is a WaveFrame.
     */
    private WaveFrame	fWaveFrame = null;
    StaLtaSettingsPanel fStaLta;
    LinkedList<LayerModel> fModelsList;
    private JTabbedPane tabPane = new JTabbedPane();

    public LocationSettingsDialog(Frame owner, EqWaveProps prefs, SiteProps siteProps, LinkedList<LayerModel> modelsList)
    {
	super(owner, "Earthquake Location Settings", true);	
	fPrefs = prefs;
	fSiteProps = siteProps;
	fModelsList = modelsList;
	tabPane.setForeground(Color.black);
       	if (owner instanceof WaveFrame)
	{
    	   fWaveFrame = ((WaveFrame)owner);
    	}
	// A load failure is only printed, and the dialog is still built with the preferences as they
	// are in memory.
	try
	{
	  fPrefs.load();
	  setFields();
	}
	catch (IOException e)
	{
	  System.out.println(e.toString());
	}
	buildDialog();
    }

    private void buildDialog()
    {
        settingsPanel = new JPanel();
        settingsPanel.setLayout(new BoxLayout(settingsPanel, BoxLayout.Y_AXIS));
	settingsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	settingsPanel.setBorder(new EmptyBorder(10, 15, 5, 15));
	
	ModelsSettingsPanel m = new ModelsSettingsPanel(fPrefs, fSiteProps, fModelsList);
	tabPane.addTab("Models",  m);
	
	MapSettingsPanel map = new MapSettingsPanel(fPrefs, fSiteProps);
	tabPane.addTab("Map",  map);
	
	//
        // Bottom button panel
        //
        JPanel controls = new JPanel();
        controls.add(fSaveButton); 
        fSaveButton.addActionListener(this);
        controls.setBorder(new EmptyBorder(0, 0, 5, 0));
        setLayout(new BorderLayout());
        add(tabPane, BorderLayout.CENTER);
        add(controls, BorderLayout.SOUTH);
        // Packing first gives the dialog its size, which setDialogLocation needs to centre it.
        pack();
        setResizable(false);

        //
        // Center dialog on the parent window
        //
        setDialogLocation();
        addWindowListener(this);
    }
    
    /**
     * Set the dialog location to the center of the parent window
     */
    private void setDialogLocation()
    {
        Container parentWindow = getParent();
        Dimension frameSize = getSize();
        // Example: a parent 800 wide at x 100 and a dialog 300 wide give (800 - 300) / 2 + 100 =
        // 350.
        int x = (parentWindow.getSize().width - frameSize.width) / 2 + parentWindow.getX();
        int y = (parentWindow.getHeight() - frameSize.height) / 2 + parentWindow.getY();
        setLocation(x, y);
    }

    // ACTION LISTENER

     public void actionPerformed(ActionEvent actionEvent)
    {
        // Each tab writes its widgets into the shared preferences first, and only then are the
        // preferences stored.
        if (actionEvent.getSource() == fSaveButton)
        {
            try
            {
		updatePrefs();
                fPrefs.store();
            }
            catch (IOException e)
            {
                System.out.println(actionEvent.toString() + "  " + e.getMessage());
                JOptionPane.showMessageDialog(this, "Could not save settings: " + e.getMessage(),
                    getTitle(), JOptionPane.ERROR_MESSAGE);
            }
	    // The dialog is hidden whether or not the store succeeded.
	    setVisible(false);
        }
    }

    // HELPER METHODS
    //
    protected static Component fillVerticalSpace(JPanel largerPanel, JPanel smallerPanel)
    {
        // Spacer 5 wide whose height is the difference between the two panels' preferred heights,
        // used to line up a shorter panel with a taller one.
        return Box.createRigidArea(new Dimension(5, (int)(largerPanel.getPreferredSize().getHeight()-smallerPanel.getPreferredSize().getHeight())));
    }

    // WINDOW LISTENER
    public void windowActivated(WindowEvent windowEvent){}
    public void windowClosed(WindowEvent windowEvent){}
    public void windowClosing(WindowEvent windowEvent){}
    public void windowDeactivated(WindowEvent windowEvent){}
    public void windowDeiconified(WindowEvent windowEvent){}
    public void windowIconified(WindowEvent windowEvent){}

    public void windowOpened(WindowEvent windowEvent)
    {
	// The tabs are added only in buildDialog, so they are filled from the preferences here, when
	// the window opens.
	setFields();
    }
    private void setFields(){
	// Every tab that is a SettingsPanel loads its widgets; other components in the tab pane are
	// skipped.
	Component [] comps = tabPane.getComponents();
	for (Component c : comps){
	    if (c instanceof SettingsPanel){
		SettingsPanel p = (SettingsPanel)c;		
		p.setFields();
	    }
	}
    }
    /**
     * Each SettingsPanel tab copies its widgets into the shared preferences; nothing is stored
     * here.
     */
    private void updatePrefs(){
	Component [] comps = tabPane.getComponents();
	for (Component c : comps){
	    if (c instanceof SettingsPanel){
		SettingsPanel p = (SettingsPanel)c;		
		p.updatePrefs();
	    }
	}	
    }
    
    public LinkedList<LayerModel> getModelsList(){
    	return fModelsList;
    }
}
