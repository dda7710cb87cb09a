/*
 * Shows a small dialog that estimates local magnitude ML from a fixed displacement and an editable
 * distance in km. The constructor stores both values, builds the three rows, computes a first
 * estimate and then shows the dialog. Each edit to the distance field re-reads it and recomputes
 * the label through the document listener callbacks. Pressing Close or closing the window disposes
 * the dialog.
 */
package com.garderel.wavegui;

import com.garderel.gui.NumField;
import com.garderel.seismology.A0Lookup;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class MLDialog extends JDialog implements ActionListener, WindowListener, DocumentListener {

	/**
	 * Always shows exactly one decimal, so 4.64 is displayed as 4.6.
	 */
	private final DecimalFormat	format = new DecimalFormat("#0.0");
	private static final int	WD_GAIN_LOW = 2080;


	private NumField  fDistanceField = new NumField(0.0, 5, 1, true);
	private JLabel fMagEstimate1     = new JLabel(); 
	private JButton fCloseButton     = new JButton("Close");

	
	private float fDistance;
	private float fDisplacement; 
	
		
	public MLDialog(JFrame parent, float distance, float displacement, String site, boolean modal){
		super.setModal(modal);
		super.setTitle("ML Estimate - " + site);

		fDistance     = distance; 
		fDisplacement = displacement;
		
		format.setMaximumFractionDigits(1);
		format.setMinimumFractionDigits(1);
		
		addWindowListener(this);
		buildDialog();
		// Must follow buildDialog, because the result is written into the label that buildDialog
		// places.
		calculateMagnitude();
		super.setLocationRelativeTo(parent);
		// For a modal dialog this call blocks until the dialog is disposed, so the constructor
		// returns only after the dialog closes.
		setVisible(true);		
	}
	
	private void buildDialog(){

		setSize(300,150);
		setResizable(false);
		setLayout(new BorderLayout());

		JPanel line1 = new JPanel();  
		line1.add(new JLabel("For event at ")); 
		fDistanceField.setText("" + fDistance); 
		line1.add(fDistanceField); 
		// The listener is added after setText, so filling in the initial distance does not trigger
		// a recompute before calculateMagnitude runs.
		fDistanceField.getDocument().addDocumentListener(this); 
		line1.add(new JLabel(" km distance.")); 
		add(line1, BorderLayout.NORTH);

		
		JPanel line2 = new JPanel(); 
		line2.add(fMagEstimate1); 
		add(line2, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel(); 
		fCloseButton.addActionListener(this); 
		buttonPanel.add(fCloseButton); 
		add(buttonPanel, BorderLayout.SOUTH);
	}
		
	private void calculateMagnitude() {
		
		// Beyond 600 km the label shows a message instead of a number, and no A0 lookup is made.
		if (fDistance > 600){
			fMagEstimate1.setText(" Can only estimate ML to 600km."); 
			return;
		}

		// Base-10 log by change of base; for the main example, 2080 × 21 = 43680, and its log10 is
		// about 4.640.
		float logDisplacement = (float) (Math.log(WD_GAIN_LOW * fDisplacement) / Math.log(10)); 
		float ML = logDisplacement + A0Lookup.getA0(fDistance); 
		
		fMagEstimate1.setText(" Estimate of ML = " + format.format(ML) + " \u00B1 0.5");
		
	}
	
	public void actionPerformed(ActionEvent e) {
		dispose();
	}
	
	/**
	 * All three callbacks do the same re-read and recompute, so typing or deleting both refresh
	 * the estimate.
	 */
	public void changedUpdate(DocumentEvent e) {
		fDistance = (float) fDistanceField.getDouble(); 
		calculateMagnitude();
	}

	public void insertUpdate(DocumentEvent e) {
		fDistance = (float) fDistanceField.getDouble(); 
		calculateMagnitude();
	}

	public void removeUpdate(DocumentEvent e) {
		fDistance = (float) fDistanceField.getDouble(); 
		calculateMagnitude();		
	}

	public void windowActivated(WindowEvent e) {}

	public void windowClosed(WindowEvent e) {}

	public void windowClosing(WindowEvent e) {
		dispose();		
	}

	public void windowDeactivated(WindowEvent e) {}

	public void windowDeiconified(WindowEvent e) {}

	public void windowIconified(WindowEvent e) {}

	public void windowOpened(WindowEvent e) {}

	public static void main(String[] args){
		new MLDialog(null, 80f, 21f, "MLWM", true); 
	}

}
