/*
 * Builds a row of three icon buttons (preset, custom, clear), each followed by a FilterRangePanel,
 * and tracks a current high-pass and low-pass pair. The listener is stored before makeButtons, so
 * every button receives it. The last, hidden range panel mirrors the current filter: setHighPass,
 * setLowPass and clear update both the fields and that panel. The indexed setters and getters
 * reach any panel directly. The keys G, H and J are bound to named actions on the three buttons.
 */
package com.garderel.wavegui;

import com.garderel.gui.ButtonKeyBinding;
import com.garderel.gui.MultiResolutionIcon;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class MultiFilterPanel extends JPanel {
	
    /**
     * Holds one colour per slot: preset, custom, then the hidden current-filter panel. Its length
     * sets how many buttons and panels pair up.
     */
    static final Color[] FORECOLORS = {new Color(0, 153, 255), new Color(255, 128, 0), 
    		ChannelPanel.FOCUSEDCOLOR,
    };
    /**
     * Not final because the constructor replaces it with nulls when not in dark mode, which also
     * affects every later instance.
     */
    static      Color[] BACKCOLORS = {
    	Colours.getBackground(), 
    	Colours.getBackground(),
		Colours.getBackground(), 
    };
    /**
     * Only the middle (custom) range panel is editable.
     */
    static final boolean[] EDITABLE  = {false, true, false};
    
    private int fNum;
    FilterRangePanel[] fFilterPanels;
    ActionListener fActionListener;

    float fLowPass = 0, fHighPass = 0;
	/**
	 * Becomes true only through setHighPass(float); clear resets it, and setLowPass alone leaves
	 * it unchanged.
	 */
	private boolean fSet = false;

	JButton [] fButtons;
    JButton  fFilter0Button,  fFilter1Button, fFilterClearButton; 
    
    
    int _btnSizeIndex = 0;
	
	public MultiFilterPanel(ActionListener listener){
		this(listener, FORECOLORS.length, 0);
	}

	
	/**
	 * num does not change how many panels are built: a value of 1 only hides the first button and
	 * panel. btnSizeIndex is stored as given.
	 */
	public MultiFilterPanel(ActionListener listener, int num, int btnSizeIndex){
		
		_btnSizeIndex = btnSizeIndex;
		
		if (!Colours.DARK) BACKCOLORS = new Color[] {null, null, null};
		
		fActionListener = listener;
		
		fNum = FORECOLORS.length;
		
		makeButtons();
		
		fFilterPanels = new FilterRangePanel[fNum];
		for (int i = 0; i < fNum; i++){
			fFilterPanels[i] = new FilterRangePanel(BACKCOLORS[i], FORECOLORS[i], EDITABLE[i], null, false, EDITABLE[i]);
		
			// makeButton has already made the button a child, so adding it again moves it to the
			// end, and buttons and panels then alternate.
			add( fButtons[i]);
			add(fFilterPanels[i]);
		}
		
		if (num==1 ){
			fButtons[0].setVisible(false);
			fFilterPanels[0].setVisible(false);
		}
		
		// the last filter range is hidden
		fFilterPanels[fNum - 1].setVisible(false);
		
		clear();
		
	}
	
    public FilterRangePanel getPanel(int index) {
    	return fFilterPanels[index];
    }



	public final void clear(){
		fFilterPanels[fNum - 1].clear();

		fLowPass = fHighPass= 0;
		
		fSet = false;
	}

    /**
     * The arguments are high-pass first, then low-pass.
     */
    public void setFilter(float highHz, float lowHz) {
        setHighPass(highHz);
        setLowPass(lowHz);
    }

    public void setHighPass(float hz) {
    	fHighPass = hz ;
    	fFilterPanels[fNum - 1].setHighPass(hz);
    	fSet = true;
    }


    public void setLowPass(float hz) {
		fLowPass = hz;
   	fFilterPanels[fNum - 1].setLowPass(hz);
    }
    
	public void setHighPass(float hz, int index) {
		fFilterPanels[index].setHighPass(hz);
		// Only slot 0 refreshes its tooltip, showing the preset range, for example "Preset Filter
		// All 1.0 to 10.0Hz (G)".
		if (index == 0)fFilter0Button.setToolTipText("Preset Filter All " + fFilterPanels[index].getHighPass() + " to " + fFilterPanels[index].getLowPass() + "Hz (G)");
	}

	public void setLowPass(float hz, int index) {
		fFilterPanels[index].setLowPass(hz);
		if (index == 0)fFilter0Button.setToolTipText("Preset Filter All " + fFilterPanels[index].getHighPass() + " to " + fFilterPanels[index].getLowPass() + "Hz (G)");
	}

	public float getHighPass(int index) {
		return fFilterPanels[index].getHighPass();
	}

	public float getLowPass(int index) {
		return fFilterPanels[index].getLowPass();
	}
	

  public float getHighPass() {
  	return fHighPass;
  }

  public float getLowPass() {
  	return fLowPass;
  }
  
  public boolean isSet() {
  	return fSet;
  }
  
  /**
   * Counts the filter slots, leaving out the hidden last panel; with three colours this gives 2.
   */
  public int getNumFilters(){
	  return fNum - 1;
  }
  
  private void makeButtons(){
	
	new EqWaveIcons();
	fFilter0Button = makeButton(EqWaveIcons.FILTER_PRESET_TOOLBAR_ICONS);

	fFilter1Button = makeButton(EqWaveIcons.FILTER_CUSTOM_TOOLBAR_ICONS);
	fFilterClearButton = makeButton(EqWaveIcons.FILTER_CLEAR_TOOLBAR_ICONS);

	  fButtons = new JButton[3];

	  fButtons[0] = fFilter0Button;
	  fButtons[1] = fFilter1Button;
	  fButtons[2] = fFilterClearButton;
	  
	  fFilter0Button.setToolTipText("Preset Filter All (G)");
	  fFilter1Button.setToolTipText("Custom Filter All (H)");
	  fFilterClearButton.setToolTipText("Unfilter All (J)");

	  // WHEN_IN_FOCUSED_WINDOW lets G fire while focus is anywhere in the window, since the
	  // buttons themselves are made non-focusable.
	  fFilter0Button
	  .getActionMap()
	  .put("filterAll0", new ButtonKeyBinding("filterAll0" ));
	  // this maps the g key to the preset filter action
	  fFilter0Button
		.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
		.put(KeyStroke.getKeyStroke("G"),
		"filterAll0");
	  
	  fFilter1Button
			  .getActionMap()
			  .put("filterAll1", new ButtonKeyBinding("filterAll1" ));
			  // this maps the h key to the custom filter action
			  fFilter1Button
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke("H"),
				"filterAll1");
			  
			  fFilterClearButton
			  .getActionMap()
			  .put("filterClear", new ButtonKeyBinding("filterClear" ));
			  // this maps the j key to the unfilter action
			  fFilterClearButton
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke("J"),
				"filterClear");
}
  
  private JButton makeButton(MultiResolutionIcon icon){
	  JButton button = new JButton(icon);
	  button.setContentAreaFilled(false);
      button.setFocusable(false);
      button.setBorderPainted(false);
	  button.setFocusPainted(false);
	  button.setBorder(null);
	  button.setMargin(new Insets(0, 0, 0, 0));


	  this.add(button);
	  button.addActionListener(fActionListener);
      
      return button;
  }
  
  public JButton getFilter0Button(){
		return fFilter0Button;
	}
	
  public JButton getFilter1Button(){
	return fFilter1Button;
	}
  
  public JButton getFilterClearButton(){
	return fFilterClearButton;
	}

}
