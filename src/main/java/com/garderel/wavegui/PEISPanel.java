/*
 * Maps a peak ground acceleration to a Modified Mercalli intensity label and a PEIS integer, and
 * shows both in red labels. setValues and getText share one band lookup, which leaves its result
 * in two fields that the getters return until the next lookup.
 */
package com.garderel.wavegui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PEISPanel extends JPanel{

	static final Font FONT             = new Font("Sanserif", Font.BOLD, 16);
	static final Font FONT_ROMAN_NUMERALS  = new Font("Serif", Font.BOLD, 16);
	
	private String _mmi = ""; 
	private int _peis;
	
	private JLabel _mmiLabel  = new JLabel("MMI:");
	private JLabel _mmiValue  = new JLabel();	
	private JLabel _peisLabel = new JLabel(" PEIS:");
	private JLabel _peisValue = new JLabel();
	
	
	public PEISPanel(){
		add(_mmiLabel);
		add(_mmiValue);
		add(_peisLabel);
		add(_peisValue);
		
		// Runs after all four labels are added, so each one gets the bold font and red colour; the
		// MMI value font is then overridden.
		for (Component c : getComponents()){
			c.setFont(FONT);
			c.setForeground(Color.RED);
		}
		_mmiValue.setFont(FONT_ROMAN_NUMERALS);
	}
	
	public void setValues(float peakGroundAcc){
		setMmiAndPeis(peakGroundAcc);
		_mmiValue.setText(_mmi);
		_peisValue.setText(String.format("%d", _peis));		
	}
	
	
	private void setMmiAndPeis(float peakGroundAcc){
		// The values are recomputed on every call from the acceleration passed.
		// A NaN input matches no band, so it leaves _mmi empty.
		_mmi = "";
		_peis = 0;
		
		// Bands are checked in ascending order with strict upper bounds, so 0.02 passes 0.014 but
		// not 0.039, giving IV and 4.
		if (peakGroundAcc < 0.0017 ) {
			_mmi = "I";
			_peis = 1;
		} else if (peakGroundAcc < 0.0059){
			_mmi = "II-III";
			_peis = 2;
		} else if (peakGroundAcc < 0.014 ){
			_mmi = "II-III";
			_peis = 3;
		} else if (peakGroundAcc < 0.039 ){
			_mmi = "IV";
			_peis = 4;
		} else if (peakGroundAcc < 0.092){
			_mmi = "V";
			_peis = 5;
		} else if (peakGroundAcc < 0.180 ){
			_mmi = "VI";
			_peis = 6;
		} else if (peakGroundAcc < 0.340 ){
			_mmi = "VII";
			_peis = 7;
		} else if (peakGroundAcc < 0.650){
			_mmi = "VIII";
			_peis = 7;
		} else if (peakGroundAcc < 1.240 ){
			_mmi = "IX";
			_peis = 8;
		} else if (peakGroundAcc < 2.5 ){
			_mmi = "X+";
			_peis = 9;
		} else if (peakGroundAcc < 4 ){
			_mmi = "X+";
			_peis = 9;
		} else if (peakGroundAcc >= 4 ){
			_mmi = "X+";
			_peis = 10;
		}
	}
	
	public String getMmi(){
		return _mmi;
	}
	
	public int getPeis(){
		return _peis;
	}
	
	/**
	 * Also updates the stored values, so getMmi and getPeis reflect this call afterwards.
	 */
	public String getText(float peakGroundAcc) {
		setMmiAndPeis(peakGroundAcc);
		return String.format("MMI: %s PEIS: %d", _mmi, _peis);
	}
	
}
