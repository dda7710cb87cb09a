package com.garderel.wavegui;

import com.garderel.gui.checkedtext.NumTextField;
import com.garderel.wave.filter.HighIIRFilter;
import com.garderel.wave.filter.LowIIRFilter;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

//=============================================================================================
/**
 * Panel to select high and low frequency filters
 */

public class FilterPanel extends JPanel
{
	HighIIRFilter fHighFilter = new HighIIRFilter();
	LowIIRFilter  fLowFilter  = new LowIIRFilter();
	/**
	 * Four-column fields showing three decimal places. The high-pass value is the lower edge of
	 * the band, so it goes before "to" and the low-pass value after.
	 */
	NumTextField fHighPassField = new NumTextField(4);
	NumTextField fLowPassField = new NumTextField(4);
	
	public FilterPanel()
	{
		super();
		FlowLayout flow = new FlowLayout();
		// Zero gaps keep the two fields and the "to" label close together.
		flow.setVgap(0);
		flow.setHgap(0);
		setLayout(flow);
		fHighPassField.setDecPlaces(3);
		fLowPassField.setDecPlaces (3);
		add(fHighPassField);
		add(new JLabel("to"));
		add(fLowPassField);
	}
	/**
	 * Set value for highpass filter
	 * @param freq high freq value
	 */
	public void setHighFreq(float freq)
	{
		fHighPassField.setFloat(freq);
	}
	/**
	 * Set value for lowpass filter
	 * @param freq low freq value
	 */
	public void setLowFreq(float freq)
	{
		fLowPassField.setFloat(freq);
	}
	/**
	 * Get value for highpass filter
	 * @return high freq 
	 */
	public float getHighFreq()
	{	
		return fHighPassField.getFloat();
	}
	/**
	 * Get value for lowpass filter
	 * @return low freq
	 */
	public float getLowFreq()
	{
		return fLowPassField.getFloat();
	}
}
