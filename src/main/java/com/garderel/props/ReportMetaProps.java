/*
 * Holds three integer report fields: location code, event code and version. Each reads as -1 when
 * missing and is written back as its decimal string.
 */
package com.garderel.props;

import com.garderel.util.PropertyFile;

public class ReportMetaProps extends PropertyFile {

/**
 * Public and not final, so other code can replace this default file name.
 */
public static String FILENAME = "report.properties";

/**
 * Load configuration file
 *
 * @param filename
 */
public ReportMetaProps(String filename) {
	super(filename);
}



public ReportMetaProps(PropertyFile master)
{	super(master);
}



public int getLocationCode()
{	return getInt("locationcode", -1);
}
public void setLocationCode(int locationCode)
{	put("locationcode", "" + locationCode);
}



public int getEventCode()
{	return getInt("eventcode", -1);
}
public void setEventCode(int code)
{	put("eventcode", "" + code);
}



public int getVersion()
{	return getInt("version", -1);
}
public void setVersion(int version)
{	put("version", "" + version);
}
}
