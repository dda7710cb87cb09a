/*
 * Accepts site names that are keys of a map supplied by setNames, in upper case and up to 11
 * characters. It looks up the matching Seismograph when asked.
 */
package com.garderel.gui.checkedtext;

import com.garderel.seismology.Seismograph;

public class SiteTextField extends HashTextField {
	
	public SiteTextField(int cols) {
		super(cols);
		setMaxChars(11);
	}
	
	public boolean test(String txt) {
		boolean ok = super.test(txt);
		if (ok == false) {
			fFailureReason = txt + " not a known site";
		}
		return ok;
	}
	
	public String filter(String txt, int offset) {
		return txt.toUpperCase();
	}
	
	/**
	 * Tries the key "defaultOperator.name" first and falls back to the bare name. test only checks
	 * the bare name, so this can find a seismograph for text that test rejected.
	 */
	public Seismograph getSeismograph() {
		String name = getText();
		Seismograph seismo = null;
		if (Seismograph.getDefaultOperator() != null) {
			String fullname = Seismograph.getDefaultOperator() + "." + name;
			seismo = (Seismograph)fNames.get(fullname);
		} 
		if (seismo == null) {
			seismo = (Seismograph)fNames.get(name);
		}
		return seismo;
	}
}
