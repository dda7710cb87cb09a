/*
 * Holds one site's histogram report in public fields that callers fill in: peaks, sums, power,
 * storage and GPS fix. toString prints only the GPS and oscillator values, in the order of the
 * last segment of NamedSiteStatus.titleString. getNamedSiteStatus turns a report into a
 * NamedSiteStatus row that keeps a link back to the report.
 */
package com.garderel.sitestatus;

import com.garderel.geo.GeoPosition;
import com.garderel.util.SeisCalendar;

import java.sql.Timestamp;

public class HistogramStatus 
{
	public String fSitename ="????";
	public SeisCalendar fReceived;
	
	public double fMaxZ, fMaxN, fMaxE;
	public double fSumValue = -1.0d;
	public String fSumUnits = "";
	public double fOValue =-1.0d;
	public String fOUnits = "";
	public float fVoltage;
	public float fTemp;
	public float fPercentFree;
	public float fLat, fLong, fAlt;
	public int fSats;
	public float fhAcc, fvAcc;
	public int fVcxo;
	
	public Timestamp fSumTIme;
	
	public void setRecieved(long msec)
	{
		fReceived = new SeisCalendar(msec);
	}
	public String toString()
	{
		String s = "";
		
		s += String.format(" %7.2f", fAlt);
		s += String.format(" %2d", fSats);
		s += String.format(" %9.1f", fhAcc);
		s += String.format(" %9.1f", fvAcc);
		s += String.format("  %4d", fVcxo);
		s += String.format("  %.5f", fLat);
		s += String.format("  %.5f", fLong);
		
		return s;
	}

	public SeisCalendar dateTime, chOTime, sumTime;
	public float sumRaw, sumMMS;
	public Float chORaw, chOV;
	
	public static NamedSiteStatus getNamedSiteStatus(HistogramStatus hs)
	{
		SiteStatus ss = new SiteStatus();
		ss.fTime = hs.fReceived;
		ss.fBatteryVoltage = hs.fVoltage;
		ss.fTemperature = hs.fTemp;
		ss.fPercentFree = hs.fPercentFree;
		ss.fPosition = new GeoPosition(hs.fLat, hs.fLong);
		ss.fElevation = hs.fAlt;
		
		// The constructor takes hs.fReceived as the status time (fTime) and sets the new row's own
		// received time to now. It does not copy fHisto, so the next line sets it.
		NamedSiteStatus nss = new NamedSiteStatus(ss, hs.fSitename, hs.fReceived);
		nss.fHisto =  hs;
		return nss;
	}
}
