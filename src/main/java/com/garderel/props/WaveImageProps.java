/*
 * Supplies the colours for drawing waveform images, each read from a property holding a hex RGB
 * string, with a built-in default as fallback. Every getter goes through hexToInt, so a missing,
 * empty or malformed entry gives the default instead of throwing.
 */
package com.garderel.props;

import com.garderel.util.PropertyFile;

public class WaveImageProps extends PropertyFile {

public WaveImageProps(PropertyFile master)
{	super(master);
}


public int getBackgroundColour()
{	return hexToInt("backgroundcolour", 0x38332E);
}

public int getLineColour1()
{	return hexToInt("linecolour1", 0xFFFFFF);
}
public int getLineColour2()
{	return hexToInt("linecolour2", 0xAAAAAA);
}

public int getTextColour()
{	return hexToInt("textcolour", 0xFFFFFF);
}

public int getHourLineColour()
{	return hexToInt("hourlinecolour", 0xFFFFFF);
}
public int getTenMinuteLineColour()
{	return hexToInt("10minutelinecolour", 0x808080);
}

public int getMinuteLineColour()
{	return hexToInt("minutelinecolour", 0x000000);
}



public int getNoDataLineColour()
{	return hexToInt("nodatalinecolour", 0xF05A4F);
}

public int getAxisColour()
{	return hexToInt("axiscolour", 0xFFFFFF);
}




public int getAutoLocationColour()
{	return hexToInt("autolocationcolour", 0xFF8000);
}


public int getLocationColour()
{	return hexToInt("locationcolour", 0xFF8000);
}

public int getArrivalColour()
{	return hexToInt("arrivalcolour", 0xFF8000);
}



/**
 * Parses the value as base 16 with no "#" or "0x" prefix, so "FF8000" gives 0xFF8000. A prefixed
 * or otherwise invalid value prints a message and returns defValue.
 */
public int hexToInt(String str, int defValue)
{	String hex = getStr(str, "");
	// An empty entry counts as absent and returns the default without printing anything.
	if (hex.length() > 0) {
		try {
			return Integer.parseInt(hex, 16);
		} catch (NumberFormatException nfe) {
			System.out.println("Error - invalid colour #" + hex + " in WaveImageProps for " + str);
		}
	}
	return defValue;
}

public int getLineColourTiny() {
    return hexToInt("linecolourtiny", 0x33daf0);
}

public int getLineColourSmall() {
    return hexToInt("linecoloursmall", 0x33a02c);
}

public int getLineColourMed() {
    return hexToInt("linecolourmed", 0xf6d600);
}

public int getLineColourBig() {
    return hexToInt("linecolourbig", 0xff7f00);
}

public int getLineColourVeryBig() {
    return hexToInt("linecolourverybig", 0xff0000);
}

}
