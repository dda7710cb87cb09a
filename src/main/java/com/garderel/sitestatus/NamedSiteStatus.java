/*
 * Extends SiteStatus with a site name, a receive time and an optional HistogramStatus, so each
 * status can be shown as one fixed-width table row, saved to numbered property keys and aged
 * against the current time. Rows come from setSiteStatus copying a SiteStatus, or from
 * getFromProperties reading back what putProperties wrote. The static fUseReceived flag is shared
 * by every instance and decides whether the received and age columns appear. toString and
 * titleString must therefore see the same flag and useAged value for their columns to line up.
 */
package com.garderel.sitestatus;

import com.garderel.util.PropertyFile;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;

import java.io.IOException;

/** NamedSiteStatus is a SiteStatus with a site name and receive time*/


public class NamedSiteStatus extends SiteStatus
{
	/**
	 * Shared by all instances; SiteStatusVector.add also checks it before pruning old entries.
	 */
	static boolean fUseReceived = true;
	
	public String fSitename = "????";
	public SeisCalendar fReceived = new SeisCalendar();
	public String colour;
	public boolean isContinuous = true;
	static final SeisFormat F74 = new SeisFormat("%7.4f");

	public NamedSiteStatus()
	{
		super();
		// The received time defaults to the current UTC time, so age and delay count from
		// construction.
		fReceived = fReceived.getUtcTime();
	}

	public NamedSiteStatus(SiteStatus ss, String sitename, SeisCalendar timeOfStatus)
	{
		super();
		setSiteStatus( ss, sitename, timeOfStatus);
	}
	
	/**
	 * Copies the fields one by one. The received time is always reset to now, whatever the
	 * argument, and recorded is used only when ss has no fTime. A null IP address in ss leaves
	 * this object's current address in place.
	 */
	public final void setSiteStatus(SiteStatus ss, String sitename, SeisCalendar recorded )
	{
		fFirmware = ss.fFirmware;
		fBuildNo = ss.fBuildNo;
		fSerialNo = ss.fSerialNo;
		fDataLogger = ss.fDataLogger;
		fBatteryVoltage = ss.fBatteryVoltage;
		fSupplyCurrent = ss.fSupplyCurrent;
		fChargerCurrent = ss.fChargerCurrent;
		fTotalBytes = ss.fTotalBytes;
		fPercentFree = ss.fPercentFree;
		fTemperature = ss.fTemperature;
		fTcxoVolts = ss.fTcxoVolts;
		fTimeOK = ss.fTimeOK;
		fPosition = ss.fPosition;
		fElevation = ss.fElevation;
		if (ss.fSyncTime != null)
		{
			// The sync time is copied into a new calendar, so later changes to ss do not reach
			// this object.
			fSyncTime = new SeisCalendar(ss.fSyncTime);
		}
		else
		{
			fSyncTime = null;
		}
		// Goes through getSync, so an unset sync of -999 arrives here as 0.0, after which isSyncOK
		// reports true.
		setSync( ss.getSync() );
		fReceived = new SeisCalendar().getUtcTime();
		
		fSitename = sitename;
		if ( ss.fTime == null )
		{
			fTime = recorded;
		}
		else
		{
			fTime = ss.fTime;
		}
		if (ss.fIPAddress != null)
		{
			fIPAddress = ss.fIPAddress;
		}
		fSensorA = ss.fSensorA;
		fSensorB = ss.fSensorB;
		fSensorASerialNo = ss.fSensorASerialNo;
		fSensorBSerialNo = ss.fSensorBSerialNo;

	}
	
	public String getAgeString()
	{
		// Example: 1565 minutes gives days 1, hours (1565 - 1440) / 60 = 2 and minutes 1565 - 1440
		// - 120 = 5.
		long delta = getDeltaMinutes();
		long days = delta / (60*24);
		long hours = (delta - (days*(60*24) )) / 60;
		long minutes = delta - (days*60*24) - (hours *60);
		
		return SeisFormat.d02.form(days) + ":" +SeisFormat.d02.form(hours) + ":" + SeisFormat.d02.form(minutes) + "  ";
	}
	
	
	/**
	 * Time from recording to receipt; 0 when either time is missing, and negative if the recorded
	 * time is later.
	 */
	public long getDelayMsecs()
	{
		long delay = 0;
		if (fReceived != null && fTime != null)
		{
			delay = fReceived.getMillisec() - fTime.getMillisec();
		}
		return delay;
	}
	public float getDelayMinutes()
	{
		return getDelayMsecs() / (1000 *60.0f);
	}
	public long getDeltaMinutes()
	{
		// Integer division drops partial minutes, so 119999 ms gives 1.
		return getDeltaMsecs() / (1000 *60);
	}
	public long getDeltaMsecs()
	{
		// Measured against the current UTC time; fReceived must not be null.
		SeisCalendar now = new SeisCalendar().getUtcTime();
		
		long nowMsec = now.getMillisec();
		long thenMsec = fReceived.getMillisec();
		return nowMsec - thenMsec;
	}
	
	/**
	 * Builds one row whose columns follow titleString(useAged); negative sentinel values print as
	 * dashes of matching width.
	 */
	public String toString( boolean useAged )
	{
		String str = SeisFormat.s4.form( fSitename) + "  ";
		if (fUseReceived)
		{
			str += fReceived.getDateTimeText("-", true, 0) + "  ";
			if (useAged)
			{
				str += getAgeString();
			}
		}
		if (fTime != null)
		{
			str += fTime.getDateTimeText("-", true, 0) + "  ";
		}
		else
		{
			str += "------------------  ";
		}
	
		str += SeisFormat.f61.form( getDelayMinutes() ) + " ";
		
		if (fBatteryVoltage >= 0.0d)
		{
			str += SeisFormat.f42.form( fBatteryVoltage ) + "V  ";
		}
		else
		{
			str += "----   ";
		}
		
		// Values from 0 up to just under 9 are taken as amps and scaled: 0.25 becomes 250 mA,
		// while 120.0 stays 120 mA. A negative value is left for the check below, which prints
		// dashes.
		int supplyMilliamps = (int) fSupplyCurrent;
		if (supplyMilliamps >= 0 && supplyMilliamps <=8)
			supplyMilliamps =(int)(fSupplyCurrent*1000.0);
		
		int chargeMilliamps = (int)fChargerCurrent;
		if (chargeMilliamps >= 0 && chargeMilliamps <=8)
			chargeMilliamps = (int)(fChargerCurrent*1000.0);
		
		if (fSupplyCurrent >= 0.0d)
		{
			str += SeisFormat.d4.form(supplyMilliamps) + "mA ";
		}
		else
		{
			str += "----   ";
		}
		
		if (fChargerCurrent >= 0.0d)
		{
			str += SeisFormat.d4.form(chargeMilliamps) + "mA ";
		}
		else
		{
			str += "----   ";
		}
		if (fTotalBytes >= 0)
		{
			// The byte count is divided by 1E6, so 25,000,000 shows as 25.0.
			str += SeisFormat.f61.form( (float) ((float) fTotalBytes /1E06)) + "Mb  ";
		}
		else
		{
			str += "------    ";
		}
		if (fPercentFree >= 0)
		{
			str+= String.format("%5.2f", fPercentFree) + "% ";
		}
		else
		{
			str += "-----  ";
		}
		// An unset temperature is -999, so anything at or below -900 prints dashes.
		if (fTemperature >= -900.0)
		{
			str += String.format("%4.1f", fTemperature) + "°  ";
		}
		else
		{
			str += "---  ";
		}
		
		// A sync time earlier than the fixed cutoff calendar counts as unset and is replaced by
		// blanks of the same width.
		if (fSyncTime != null && fSyncTime.after( new SeisCalendar("20000101")))
		{
			str += fSyncTime.getDateTimeText("-", true, 0)  + " ";
			str += F74.form( getSync() );
		}
		else
		{
			str += "                   ";
		}
		
		if (fIPAddress != null && fIPAddress.length() > 0)
		{
			str += fIPAddress;
		}
		else
		{
			str += "                ";
		}
		// The histogram columns come last, matching the final segment of titleString.
		if (fHisto != null)
		{
			str += fHisto.toString();
		}
		
		return str;
	}

	public void putProperties(PropertyFile props, int iCounter ) throws IOException
	{
		// Keys are prefixed with the list index, so index 3 writes "3.sitestatus.site";
		// getFromProperties reads the same keys back.
		String header = iCounter + ".sitestatus.";
		props.put( header+"site",		fSitename);
		props.put( header+"received",	fReceived.getDateTimeText("-",false, 0));

		if (fTime != null)
		{
			props.put( header+"recorded",	fTime.getDateTimeText("-",false, 0));
		}
		else
		{
			// With no recorded time, the received time is stored in its place, so a reload always
			// finds a recorded value.
			props.put( header+"recorded",	fReceived.getDateTimeText("-",false, 0));
		}
		props.put( header+"battery",	""+fBatteryVoltage);
		props.put( header+"supply",		""+fSupplyCurrent);
		props.put( header+"charge",		""+fChargerCurrent);
		props.put( header+"totalmb",	""+fTotalBytes);
		props.put( header+"free",		""+fPercentFree);
		props.put( header+"temperature",		""+fTemperature);
		
		// The sync and IP keys are written only when set; on reload, missing keys fall back to
		// unset defaults.
		if (fSyncTime != null)
		{
			props.put( header+"sync",		""+getSync());
			props.put( header+"synctime",	fSyncTime.getDateTimeText("-",false, 0));
		}
		if (fIPAddress != null)
		{
			props.put( header+"ipaddress",fIPAddress);
		}
	}
	
	SiteStatus getSiteStatus()
	{
		return this;
	}
	
	public static NamedSiteStatus getFromProperties(PropertyFile props, int iCounter )
	{
		// The default constructor supplies a current received time in case the stored one is
		// absent.
		NamedSiteStatus nss = new NamedSiteStatus();
		
		String header = iCounter + ".sitestatus.";
		nss.fSitename		= props.getStr(header+"site","???");
		try
		{
			// A bad stored value falls back to the current time instead of failing the load.
			nss.fReceived		= props.getSeisCalendar(header+"received", new SeisCalendar());
		}
		catch (Exception e)
		{
			nss.fReceived = new SeisCalendar();
		}
		try
		{
			nss.fTime			= props.getSeisCalendar(header+"recorded", new SeisCalendar());
		}
		catch (Exception e)
		{
			nss.fTime = new SeisCalendar();
		}

		// Missing keys give -1, which toString prints as dashes and hasNoData counts as empty.
		nss.fBatteryVoltage	= props.getDouble(header+"battery",-1.0d);
		nss.fSupplyCurrent	= props.getDouble(header+"supply",-1.0d);
		nss.fChargerCurrent	= props.getDouble(header+"charge",-1.0d);
		nss.fTotalBytes		= props.getInt(header+"totalmb",-1);
		nss.fPercentFree		= props.getDouble(header+"free",-1.0d);
		nss.fTemperature	= props.getDouble(header+"temperature",-1.0d);
	
		// The -999 default keeps isSyncOK false when no sync was stored.
		nss.setSync( props.getDouble( header+"sync",-999.0));
		nss.fSyncTime			= props.getSeisCalendar( header+"synctime", null);
		nss.fIPAddress		= props.getStr( header+"ipaddress",null);
		
		return nss;
	}
	
	public static String titleString()
	{
		return titleString(true);
	}
	
	/**
	 * Header for toString(useAged); the flag and useAged must match the row calls for the columns
	 * to line up.
	 */
	public static String titleString( boolean useAged )
	{
		String str = "Site  ";
		if (fUseReceived)
		{
			str += "     Received       ";
		}
		if (fUseReceived && useAged)
		{
			str += "  Age     ";
		}
			
		str += "     Recorded        Delay ";
        str += "Batt   Supply Charge  Total Mb  Free  Temp ";
        str += "      Sync Time       Sync      ";
        str += "      Alt(m) Sats    hAcc     vAcc   vcxo     Lat       Long";
		
		return str;
	}
	
	
	/**
	 * Static, so it changes the layout of every instance and every SiteStatusVector at once.
	 */
	public static void useReceived( boolean b)
	{
		fUseReceived = b;
	}
	public boolean hasNoData()
	{
		// True only when all three are negative; a default instance qualifies because its
		// temperature is -999.
		return  fBatteryVoltage < 0.0 &&				fTemperature < 0.0 &&					fPercentFree < 0.0 ;
	}
	public String getSitename()
	{
		return fSitename;
	}
	public String getPercentFree()
	{
		// Values outside 0 to 100 show as "---"; others are rounded to whole numbers, so 42.6
		// gives "43".
		if (fPercentFree < 0.0 || fPercentFree > 100)
		{
			return "---";
		}
		return String.format( "%.0f", this.fPercentFree);
	}
	public String getTemp()
	{
		// Uses the same -900 cutoff as toString; 21.4 gives "21".
		if (fTemperature >= -900.0)
		{
			return String.format("%.0f", fTemperature );
		}
		else 
		{
			return "---";
		}
		
	}
	public String getBattery()
    {
        if (fBatteryVoltage < 0)
            return "---";
        else
            return String.format("%.1f", this.fBatteryVoltage);
    }

	public boolean isContinuous()
	{
		return isContinuous;
	}
	public String getColour()
	{
		return colour;
	}
}
