/*
 * A holder for STA/LTA picking parameters plus an optional fixed-level setting, with plain getters
 * and a field-by-field copy.
 */
package com.garderel.wave.stalta;

public class StaLtaSettings {
	public double fSta = 0.0;
	public double fLta = 0.0;
	public double fThreshold = 0.0;
	public double fHighFrequency = 0.0;
	public double fLowFrequency = 0.0;
	public boolean fUseStaLta = false;
	public boolean fUseLevel = false;
	public double fLevel = 0.0;

	public StaLtaSettings() {
	}
	
	@Override
	public Object clone() {
		StaLtaSettings s = new StaLtaSettings();
		s.fSta = this.fSta;
		s.fLta = this.fLta;
		s.fThreshold = this.fThreshold;
		s.fHighFrequency = this.fHighFrequency;
		s.fLowFrequency = this.fLowFrequency;
		s.fUseStaLta = this.fUseStaLta;
		s.fLevel = this.fLevel;
		s.fUseLevel	= this.fUseLevel;
		return s;
	}
	
	public double getSta() {
		return fSta;
	}

	public double getLta() {
		return fLta;
	}

	public double getThreshold() {
		return fThreshold;
	}

	public boolean isUseStaLta() {
		return fUseStaLta;
	}

	public boolean isUseLevel() {
		return fUseLevel;
	}

	public double getLevel() {
		return fLevel;
	}
}
