package com.garderel.wavegui;

import com.garderel.gui.checkedtext.NumTextField;
import com.garderel.util.SeisFormat;

import javax.swing.JComboBox;

/**
 * The FourierCombo class is a GUI widget for specifying a frequency for a Fourier
 * transform. It is a combo box that has a list of Hertz values. It should be set up to be
 * applicable for a particular number of samples per second.
 */
public class FourierCombo extends JComboBox<String> {
	int fSamplesPerSec = 0;
	/**
	 * getFrequency and setFrequency cast the combo editor to NumTextField, which holds because the
	 * constructor installs this field as the editor.
	 */
	NumTextField fEditor = new NumTextField(0.0, 5, 2);

	/**
	 * Must stay in ascending order, because populate stops at the first value above the Nyquist.
	 */
	double[] fList = { 0.0, 0.5, 1.0, 2.0, 2.5, 5.0, 10.0, 15.0, 20.0, 25.0, 40.0, 50.0,
			75.0, 100.0, 125.0, 150.0, 200.0, 250.0, 300.0, 400.0, 500.0, 600.0, 700.0,
			750.0, 800.0, 900.0, 1000.0 };

	/** Instantiate a FourierCombo for the given number of samples per second. */
	public FourierCombo(int samplesPerSec) {
		setEditable(true);
		// Starting from fSamplesPerSec 0, a rate of 0 does not trigger populate, so the list stays
		// empty.
		setSamplesPerSec(samplesPerSec);
		setEditor(fEditor);
	}

	/** Set sample rate so that the combo box fills in values up to the nyquist. */
	final public void setSamplesPerSec(int sps) {
		if (sps != fSamplesPerSec) {
			fSamplesPerSec = sps;
			populate();
		}
	}

	/** Specify the frequency to be shown. */
	public void setFrequency(float hz) {
		NumTextField ntf = (NumTextField) getEditor();
		ntf.setValue(hz);
	}

	/** Retrieve the frequency shown in the editor. */
	public float getFrequency() {
		NumTextField ntf = (NumTextField) getEditor();
		return ntf.getFloat();
	}

	/**
	 * Lists the frequencies up to half the sample rate. For example, 100 samples per second gives
	 * a limit of 50.0, and the items run from 0.0 to 50.0.
	 */
	void populate() {
		getSelectedIndex();
		removeAllItems();
		double biggest = fSamplesPerSec / 2.0;
		for (int listsize = 0; listsize < fList.length; listsize++) {
			if (fList[listsize] <= biggest) {
				addItem(SeisFormat.f1.form(fList[listsize]));
			} else {
				break;
			}
		}
	}
}
