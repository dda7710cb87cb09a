/*
 * Records a status report from a data logger: power, storage, temperature, clock sync, position,
 * sensors and firmware. Negative sentinel values mark fields that were not reported. toString
 * writes a multi-line report showing only fields that hold real values, and clone makes an
 * independent copy. setUTCStart and setLocalStart parse start times from text, and the second
 * derives the time zone offset from the first, so they must be called in that order.
 */
package com.garderel.sitestatus;

import com.garderel.geo.GeoPosition;
import com.garderel.util.SeisCalendar;

public class SiteStatus
{
	/**
	 * Platform line separator placed between report lines.
	 */
	final static String FN = System.getProperty("line.separator");
	
	public double fBatteryVoltage =-1.0d;
 	public double fSupplyCurrent =-1.0d;
 	public double fChargerCurrent =-1.0d;
 	public int fTotalBytes = -1;
 	public double fPercentFree =-1.0d;
 	public double fTemperature =-999.0d;
 	public SeisCalendar fSyncTime = null;
 	public String fIPAddress = null;
 	/**
 	 * -999 marks an unset sync; read it through getSync and isSyncOK.
 	 */
 	private double fSync = -999.0d;
 	public SeisCalendar fTime = null;
 	public double fTcxoVolts = -1.0d;
 	public int fTimeOK = -1;
 	public GeoPosition fPosition = new GeoPosition();
 	public double fElevation = 0.0;
 	public double fSta = 0.0d;
 	public double fLta = 0.0d;
 	public SeisCalendar fUTCStart = null;
 	public SeisCalendar fLocalStart = null;
 	public double fUTCLocalOffsetHours = 0.0;
 	public String fSensorA =null;
 	public String fSensorB = null;
 	public String fSerialNo ="";
 	public String fSensorASerialNo = "";
 	public String fSensorBSerialNo = "";
 	public HistogramStatus fHisto = null;
 	public String fBuildNo = "";
 	public String fFirmware = "";
 	public String fDataLogger = "";
 	
 	
 	
    
    /**
     * Data logger type names; isGecko compares fDataLogger with GECKO.
     */
    public static final String ECHO = "Echo";
    public static final String ECHO_WRNO_FIXED = "Echo WRNO Fixed";
    public static final String ECHOPRO = "Echo Pro";
    public static final String UNKNOWN = "Unknown";
    public static final String GECKO = "Gecko";
	public static final String SLINKTOOL = "Slinktool";
	public static final String GECKO_PRE28 = "< 2.8";
    
	public void setSync( double s)
	{
		fSync = s;
	}  	

 	/**
 	 * Also acts as a setter: a stored value above 59.99 is overwritten with 0.0. So 75.0 returns
 	 * 0.0, and later isSyncOK calls report true. Unset values return 0.0 without changing the
 	 * field.
 	 */
 	public double getSync()
 	{
 		if (fSync > 59.99 )
 		{
 			fSync = 0.0 ;// out-of-range value is reset
 		}
 		if (fSync > -999.0)	
 		{
 			return fSync;
 		}
 		else
 		{
 			return 0.0;
 		}// for default values 
 	}
 	
 	public boolean isSyncOK()  
 	{
 		// Reads the field directly, so it sees any reset made by getSync.
 		return fSync > -999.0;
 	}
 	
   	
   	public String toString()
   	{
   		final String format = "%-16s";
   		
   		String str = new String();
   		// The identity lines form a block, followed by one blank line only if any were written.
   		if (fDataLogger != null && fDataLogger.length() >0)
   		{
   			str += "DataLogger:     " + fDataLogger + FN;
   		}
   		if (fSerialNo != null && fSerialNo.length() >0)
   		{
   			str += "Serial No:      " + fSerialNo + FN;
   		}
   		if (fFirmware != null && fFirmware.length() >0)
   		{
   			str += "Firmware:       " + fFirmware + FN;
   		}
   		if (fBuildNo != null && fBuildNo.length() >0)
   		{
   			str += "Build No:       " + fBuildNo + FN;
   		}
   		if (str.length() > 0)
   		{
   			str += FN;
   		}
   		// The battery must be strictly positive to show, so 0.0 is hidden, while the currents
   		// below do show 0.0.
   		if (fBatteryVoltage > 0.0)
   		{
   			str += String.format( "Battery Voltage:%.2fV%s", fBatteryVoltage, FN);
   		}
   		if (fSupplyCurrent >= 0.0)
   		{
   			str += "Supply Current: " + fSupplyCurrent + "A" + FN;
   		}
   		
  	   	if (fChargerCurrent >= 0.0)
   		{
   			str += "Charger Current:" + fChargerCurrent + "A"  + FN;
   		}
   	   	if (fTotalBytes >= 0)
   	   	{
   	   		String gigaBytes = this.getTotalStorageGigaBytes(); 
   			str += "Total Storage:  " +gigaBytes + FN;
   		}
   	   	if (fPercentFree >= 0.0)
   		{
   			str += "Storage Free:   " + (int)fPercentFree + "%" + FN;
   		}
   		
   	   	// Temperatures at or below -200 are left out, which covers the -999 unset value; others
   	   	// are rounded, so 21.6 shows as 22.
   	   	if (fTemperature >= -200.0)
   	   	{
   	   		str += "Temperature:    " + (int) Math.round(fTemperature) + "\u2103" + FN;
   	   	}
   		
   		if (fSyncTime != null)
   		{
   			str += String.format(format, "Sync Date:") + fSyncTime.getDateTimeText("-", false, 0) + FN;
   			str += String.format( "Sync:           %.6f%s", getSync(), FN);
   		}
   		
   		if (fIPAddress != null)
   		{
   			str += FN + "Source:     " + fIPAddress;
   		}
   		
   		if (fTime != null)
   		{
   			str += FN + "Settings Time:  " + fTime.getDateTimeText("-", false, 0);
   		}
   		
   		// -1 means not reported. 0 prints false and 1 prints true. Values above 1 print true plus
   		// a satellite count, so 7 prints true and 7 satellites.
   		if (fTimeOK >= 0)
   		{
   			str += FN + "Time OK:        " + (fTimeOK >= 1);
   			if (fTimeOK > 1)
   			{
   				str += FN + "Satellites:     " + fTimeOK;
   			}
   		}
   		
   		if (fTcxoVolts >= 0.0 )
   		{
   			str += FN + "TCXO Volts:     " + String.format("%.3f", fTcxoVolts);
   		}
   		if (fSensorA != null && fSensorA.length() > 0 )
   		{
   			str += FN + "Sensor A:       " + fSensorA;
   		}
   		
   		if (fSensorASerialNo != null && fSensorASerialNo.length() > 0 )
   		{
   			str += FN + "Serial No A:    " + fSensorASerialNo;
   		}
   		if (fSensorB != null && fSensorB.length() > 0 )
   		{
   			str += FN + "Sensor B:       " + fSensorB;
   		}
   		if (fSensorBSerialNo != null && fSensorBSerialNo.length() > 0 )
   		{
   			str += FN + "Serial No B:    " + fSensorBSerialNo;
   		}
   		return str;
   	}

    public String getTotalStorageMegaBytes()
    {
        // Example: 10,000,000 gives 9 from the first division, which is below 50, so the second
        // division gives 9765 and the result is "9765Mb".
        int megaBytes = fTotalBytes / 1048576;
        if (megaBytes < 50)
        {
            megaBytes = fTotalBytes / 1024;
        }
        return megaBytes + "Mb";
    }
   	public String getTotalStorageGigaBytes()
   	{
   		// The 1024L forces long arithmetic; in int arithmetic, values above about 2.1 million
   		// would overflow before the division. Example: 4,000,000 gives 4,096,000,000 / 1e9 = 4, so
   		// "4Gb".
   		int gigaBytes = (int) ( (fTotalBytes *1024L)/1000000000L);
		// Results above 100 switch to dividing by 1024, so 200,000,000 first gives 204 and then
		// 195312.
		if (gigaBytes > 100)
		{
			gigaBytes = fTotalBytes / 1024;
		}
   		return gigaBytes + "Gb";
   	}

	/**
	 * Calendars and position are copied into new objects so the copy can be changed on its own.
	 * Strings are shared because they are immutable, and fHisto is left null.
	 */
	public SiteStatus clone()
	 {
	 	SiteStatus ss = new SiteStatus();
	 	
	 	ss.fFirmware		= fFirmware;
	 	ss.fBuildNo			= fBuildNo; 
		ss.fSerialNo		= fSerialNo;  
		ss.fDataLogger		= fDataLogger; 
		ss.fBatteryVoltage	= fBatteryVoltage;  
		ss.fSupplyCurrent	= fSupplyCurrent; 
		ss.fChargerCurrent	= fChargerCurrent ;
		ss.fTotalBytes		= fTotalBytes ;
		ss.fPercentFree		= fPercentFree ;
		ss.fTemperature		= fTemperature;
		ss.fTcxoVolts		= fTcxoVolts;
		ss.fTimeOK			= fTimeOK;
		ss.fElevation		= fElevation;
		ss.fSta				= fSta;
		ss.fLta				= fLta;
		if (fLocalStart != null)
		{
			ss.fLocalStart		= new SeisCalendar(this.fLocalStart);
		}
		
		if (fUTCStart != null)
		{
			ss.fUTCStart		= new SeisCalendar( this.fUTCStart);
		}
		
		ss.fUTCLocalOffsetHours = fUTCLocalOffsetHours;
		
		if(fSyncTime != null)
		{
			ss.fSyncTime		= new SeisCalendar( this.fSyncTime);
		}
		ss.fSync			= fSync;
		if (fIPAddress != null)
		{
			ss.fIPAddress		= fIPAddress;
		}
		if (fTime != null)
		{
			ss.fTime			= new SeisCalendar( fTime);
		}
		
		ss.fPosition		= new GeoPosition();
		ss.fPosition.setGeo( this.fPosition);
		ss.fSensorA			= fSensorA;
		ss.fSensorB			= fSensorB;
		ss.fSensorASerialNo	= fSensorASerialNo;
		ss.fSensorBSerialNo	= fSensorBSerialNo;
		
		return ss;
	 }

   	public String getUTCStartStr()
   	{
   		String s = "";
   		if (this.fUTCStart != null)
   		{
   			s = fUTCStart.getDateTimeText("-", true, 0);
   		}
   		return s;
   	}
   	public void setUTCStart( String s )
   	{
   		// Strings shorter than 18 characters are ignored and leave any earlier value in place.
   		if ( s==null || s.length() < 18)
   			return;
   		
   		int equals = s.indexOf('=');
   		String ss;
   		// Text after the first '=' is parsed, so both "key=value" and a bare date string work; an
   		// '=' at index 0 is not stripped.
   		if (equals > 0)
   		{
   			ss = s.substring(equals+1);
   		}
   		else
   		{
   			ss = s;
   		}
   		
   		try
   		{
   			 fUTCStart = new SeisCalendar( ss);
   		}
   		catch (NumberFormatException nfe)
   		{
   	   		// A parse failure clears the start time instead of keeping the old one.
   	   		fUTCStart = null;
   		}
   	}
   	public String getLocalStartStr()
   	{
   		String s = "";
   		if (this.fLocalStart != null)
   		{
   			s = fLocalStart.getDateTimeText("-", true, 0)  ;
   			s += " " + SeisCalendar.getTimeZoneOffsetStr( this.fUTCLocalOffsetHours);
   		}
   		return s;
   	}
    
	public void setLocalStart( String s )
	{
		// The offset is reset first, so any early return leaves it at 0 hours.
		fUTCLocalOffsetHours = 0.0;
		if ( s==null || s.length() < 18)
		{
			return;
		}
		int equals = s.indexOf('=');
		
		String ss;
		if (equals > 0)
		{
			ss = s.substring(equals+1);
		}
		else
		{
			ss = s;
		}
		int openBracket = ss.indexOf('(');
		
		try
		{
			String dateStr;
			// Text from a '(' onward is dropped before parsing; a '(' at index 0 is not stripped.
			if (openBracket > 0)
			{
				dateStr = ss.substring(0,openBracket);
			}
			else
			{
				dateStr = ss;
			}
	   		fLocalStart = new SeisCalendar( dateStr);
	   		// Needs fUTCStart set, so call setUTCStart first; only NumberFormatException is caught
	   		// here. Example: a local time 330 minutes ahead of UTC gives an offset of 5.5 hours.
	   		// Seconds are truncated by the integer division.
	   		long deltaminutes = (fLocalStart.getMillisec() -fUTCStart.getMillisec())/ (60000);
	   		fUTCLocalOffsetHours = deltaminutes / 60.0d;
	   		
		}
		catch (NumberFormatException nfe)
		{
			fLocalStart = null;
		}
	}

	public boolean isGecko() {
		// fDataLogger must not be null; it defaults to "".
		return this.fDataLogger.equals(GECKO);
	}
	public float getFirmwareVersion()
	{
		float version;
		try
		{
			// Parses the whole firmware string, so "2.8" gives 2.8; any text that is not a plain
			// number gives 0.0.
			version = Float.parseFloat(fFirmware);
		}
		catch (Exception e)
		{
			version = 0.0f;
		}
		return version;
	}
}
