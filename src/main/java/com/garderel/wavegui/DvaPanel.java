/*
 * A translucent strip of five resizable buttons: a minimise and a maximise button, then
 * displacement, velocity and acceleration buttons. makeButtons builds them in that order and adds
 * each to the panel, so that order is also the left-to-right order in the flow layout. Each button
 * reports its clicks to this panel, which passes them on to the two listeners given by
 * setListeners. The panel sets its own size to its preferred size after it is built and again
 * after the buttons are resized.
 */
package com.garderel.wavegui;

import com.garderel.gui.MultiResolutionIcon;
import com.garderel.gui.ResizableButton;
import com.garderel.gui.TransparentButtonPanel;
import com.garderel.gui.TransparentResizableButton;
import com.garderel.seismology.MotionUnits;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * is a component that contains the resize and dva buttons, the follows the +
 * (dva) button on the side of each data panel. It overlays in the
 * scrollpane.
 * 
 */

public class DvaPanel extends TransparentButtonPanel implements
		ActionListener {
	
	TransparentResizableButton fMaxButton;
	TransparentResizableButton fMinButton;
	TransparentResizableButton fDispButton;
	TransparentResizableButton fVelButton;
	TransparentResizableButton fAccButton;
	private RadiosListener _listener = null;
	private ResizeListener _resizeListener = null;

	public DvaPanel(float opacity) {
		super(opacity);
		setLayout(new FlowLayout(FlowLayout.LEFT,1,1));
		makeButtons();
		setOpaque(false);
		// The panel overlays the scroll pane, so it sets its own bounds rather than waiting for a
		// parent layout to size it.
		setSize(getPreferredSize());
	}
	
	// Can use this to get buttons to size/resize them in SdsPanel
	public TransparentResizableButton getMinButton(){
		return fMinButton;
	}
	
	protected void makeButtons() {
		EqWaveIcons icons = new EqWaveIcons();
		fMinButton = makeButton(icons.getMIN_ICONS());
		fMaxButton = makeButton(icons.getMAX_ICONS());
		fDispButton = makeButton(icons.getDISP_ICONS());
		fVelButton = makeButton(icons.getVEL_ICONS());
		fAccButton = makeButton(icons.getACC_ICONS());
	}

	public TransparentResizableButton makeButton(MultiResolutionIcon icons) {
		int index = 0;
		// Every button registers this panel as its action listener, so actionPerformed tells the
		// buttons apart by event source.
		TransparentResizableButton b = new TransparentResizableButton(index,icons, 0, this);
		add(b);
		b.addActionListener(this);
		return b;
	}
	
	public void fixSize(boolean big){
		fMinButton.fixSize(big);
		fMaxButton.fixSize(big);
		fDispButton.fixSize(big);
		fVelButton.fixSize(big);
		fAccButton.fixSize(big);
	}

	public void resizeButtons(boolean big) {
		
		// Only the acceleration button is checked, on the rule that all five buttons always share
		// one icon size.
		if (fAccButton.isCorrectIconSize(big)){
			return; //if one alright, then all should be
		}
		Component[] comps = getComponents();
		for (Component c : comps) {
			// Only components that are ResizableButton are resized; any other child keeps its
			// size.
			if (c instanceof ResizableButton) {
				ResizableButton button = (ResizableButton) c;
				button.resize(big);
			}
		}
		setSize(getPreferredSize());
	}
	
	public void setListeners(RadiosListener l, ResizeListener sl){
		_listener = l;
		_resizeListener = sl;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		// setListeners sets both listeners together; until a radios listener is set, no click is
		// passed on, including clicks on the size buttons.
		if (_listener != null){
			if (e.getSource() == fDispButton)
				_listener.unitsChanged(MotionUnits.DISPLACEMENT);
			if (e.getSource() == fVelButton)
				_listener.unitsChanged(MotionUnits.VELOCITY);
			if (e.getSource() == fAccButton)
				_listener.unitsChanged(MotionUnits.ACCELERATION);
			if (e.getSource() == fMaxButton)
				_resizeListener.SizeChanged(ResizablePanel.MAX);
			if (e.getSource() == fMinButton)
				_resizeListener.SizeChanged(ResizablePanel.MIN);
		}
	}
	
	void setOpacity(float opacity){
		fMaxButton.setOpacity(opacity);
		fMinButton.setOpacity(opacity);
		fDispButton.setOpacity(opacity);
		fVelButton.setOpacity(opacity);
		fAccButton.setOpacity(opacity);
	}
	
	/** 
	 * Sets the DVA button to be invisible
	 */
	public void hideDVA(){
		// Only the three unit buttons are hidden; the minimise and maximise buttons stay visible.
		fDispButton.setVisible(false);
		fVelButton.setVisible(false);
		fAccButton.setVisible(false);
	}
	
	/**
	 * Sets the close button to be invisible
	 */
	public void hideCloseButton(){
		fMinButton.setVisible(false);
	}
}
