/*
 * Holds rows of float columns named by keys. Key 0 is "time" and every other key sits one position
 * ahead of its value in a row. A status object is built per row by looking values up by key name
 * and scaling the motion maxima with per-axis converters. Building a status also records the peak
 * units from the "sum" and "chO" keys into fields that convertPeakToStandardUnits reads later, so
 * a status must be produced before peaks can be converted.
 */
package com.garderel.fileformat.histogram;

import com.garderel.fileformat.FileFormat;
import com.garderel.seismology.MotionUnits;
import com.garderel.sitestatus.HistogramStatus;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.CountConverter;

import java.util.ArrayList;

public class Histogram {

	/**
	 * Units parsed from key names by getPeakValues; they stay empty until a status has been built.
	 */
	private String sumUnits = "";
	private String oUnits = "";
 	
	static final String SUM = "sum";
	static final String CH_O = "chO";
	
	public String station = "";
	public String network = "";
	public String location = "";
	public String serial = "";
	
	/**
	 * cc supplies the header metadata and the scale used by getConverted; ccZ, ccN and ccE scale
	 * the per-axis maxima; cc2 gets pressure units from hasOValues.
	 */
	public CountConverter cc = new CountConverter();
	public CountConverter cc2 = new CountConverter();
	public CountConverter ccE = new CountConverter();
	public CountConverter ccN = new CountConverter();
	public CountConverter ccZ = new CountConverter();
	public CountConverter ccO = new CountConverter();
		
	public HistKeys keys = new HistKeys();
	
	public ArrayList<HistRow> rows = new ArrayList<HistRow>();


	public ArrayList<HistogramStatus> getHistogramStatuses() {
		ArrayList<HistogramStatus> list = new ArrayList<HistogramStatus>(rows.size());
		for (HistRow row : rows) {
			list.add(getHistogramStatus(row));
		}
		return list;
	}

	public HistogramStatus getLatestHistogramStatus() {
		// Only rows with msec above zero can be chosen; if there are none, the null row yields an
		// empty status.
		long latestMSec = 0L;
		HistRow latestRow = null;
		for (HistRow row : rows) {
			if (row.msec > latestMSec) {
				latestMSec = row.msec;
				latestRow = row;
			}
		}
		return getHistogramStatus(latestRow);
	}

	ArrayList<HistPair> getValues(String key) {
		ArrayList<HistPair> pairs = new ArrayList<HistPair>();
		int index = keys.indexOf(key);
		// A key whose index is not above zero, including "time", yields an empty list.
		if (index > 0) {		//"time" is at 0;
			for (HistRow row: rows) {
				HistPair hp = new HistPair(row.msec, row.get(index-1));
				pairs.add(hp);
			}
		}
		return pairs;
	}
	
	public int calcSampleInterval() {
		if (rows.size() > 1) {
			SeisCalendar first = new SeisCalendar(rows.get(0).msec);
			SeisCalendar second = new SeisCalendar(rows.get(1).msec);
			// Only the first two rows are compared. A gap of 60 s or more gives 60 and any shorter
			// gap gives 1, e.g. rows 10 s apart give 1; fewer than two rows default to 60.
			int sampleIntervalSecs = (int)Math.abs(second.deltaSeconds(first));
			if (sampleIntervalSecs >= 60) {
				sampleIntervalSecs = 60;
			}
			else {
				sampleIntervalSecs = 1;
			}
			return sampleIntervalSecs;
		}
		return 60;
	}

	//	----------------------------------------
	// 	getStart
	//	----------------------------------------
	public SeisCalendar getStart() {
		if (!rows.isEmpty()) {
			return new SeisCalendar(rows.get(0).msec);
		}
		return new SeisCalendar();
	}
	

	//	----------------------------------------
	// 	getConverted
	//----------------------------------------
	ArrayList<HistPair> getConverted(String key) {
		ArrayList<HistPair> pairs = getValues(key);
		// Every key is scaled by cc's factor, whatever its channel.
		float ctu = cc.getCountsToUnits();
		for (HistPair pair : pairs) {
			pair.value *= ctu;
		}
		return pairs;
	}
	
	
	//-----------------------------------------
	//		toString
	//-----------------------------------------
	@Override
	public String toString() {
		final String fn = FileFormat.fn;
		int units = cc.getUnits();
		StringBuilder s = new StringBuilder();
		s.append("# Histogram & SOH").append(fn);
		s.append("# Site=").append(station).append(fn);
		s.append("# Serial=").append(serial).append(fn);
		s.append("# sensor:").append(fn);
		s.append("#   \"sens\"=").append(cc.getVoltsPerUnit()).append(fn);
		// units is used as an index, so it must fall within the suffix table.
		s.append("#   \"unit\"=\"").append(MotionUnits.UNIT_SUFFIX_NOUNICODE[units]).append("\"").append(fn);
		s.append("# recorder:").append(fn);
		s.append("#   \"cpv\"=").append(cc.getCountsPerVolt()).append(fn);
		s.append("#   \"gain\"=").append(cc.getFlatGain()).append(fn);
		s.append(keys).append(fn);
		for (HistRow row : rows) {
			s.append(row).append(fn);
		}
		return s.toString();
	}


	private HistogramStatus getHistogramStatus(HistRow row) {
		HistogramStatus hs = new HistogramStatus();
		if (row != null) {
			hs.fSitename = station;
			hs.setRecieved(row.msec);
			// A missing key gives -1 before scaling, so an absent maximum comes out as minus the
			// conversion factor.
			hs.fMaxZ = getVal(row, "max Z") * ccZ.getCountsToUnits();
			hs.fMaxN = getVal(row, "max N") * ccN.getCountsToUnits();
			hs.fMaxE = getVal(row, "max E") * ccE.getCountsToUnits();
			hs.fVoltage = getVal(row, "Voltage");
			hs.fTemp = getVal(row,"Temperature");
			hs.fLat = getVal(row, "Latitude");
			hs.fLong =getVal(row, "Longitude");
			hs.fAlt = getVal(row, "Altitude(m)");
			hs.fSats = Math.round(getVal(row, "Sats"));
			hs.fhAcc = getVal(row, "hAcc");
			hs.fvAcc = getVal(row, "vAcc");
			hs.fVcxo = Math.round(getVal(row, "vcxo"));
			hs.fPercentFree = getVal(row, "% Free");
			// getPeakValues overwrites these two values when matching "sum" or "chO" keys exist.
			hs.fSumValue = getVal(row, "3D peak");
			hs.fOValue = getVal(row, "1D peak");
			hs.fSumUnits = sumUnits;
			hs.fOUnits = oUnits;
			getPeakValues(hs, row);
		}
		return hs;
	}
	
	private Float getVal(HistRow row, String key) {
		// Subtracting one maps a key position to a row position; an absent key or a short row
		// gives -1.
		int index = keys.indexOf(key) - 1;
		if (index >= 0 && index < row.size()) {
			return row.get(index);	//-1 since "time" not in row
		}
		return -1f;
	}
	

	//	SUM and CH_O keys carry the peak values, with their units as the second word
	private void getPeakValues(HistogramStatus hs, HistRow row) {
		for (String key : keys) {
			// Keys containing "raw" are skipped. For "sum mm/s" the value is taken and "mm/s"
			// becomes the units; if several keys match, the last one wins.
			if (key.startsWith(SUM) && !key.contains("raw")) {
				hs.fSumValue = getVal(row, key);
				String[] bits = key.split(" ");
				if (bits.length >= 2) {
					hs.fSumUnits = bits[1];
					sumUnits = bits[1];  //keep for later conversions
				}
			}
			else if (key.startsWith(CH_O) && !key.contains("raw")) {
				hs.fOValue = getVal(row, key);
				String[] bits = key.split(" ");
				if (bits.length >= 2) {
					hs.fOUnits = bits[1];
					oUnits = bits[1];  //keep for later conversions
				}
			}
		}
	}
	
	public boolean hasPeakValues() {
		for (String key : keys) {
			if (key.startsWith(SUM) || key.contains("peak")) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasOValues() {
		for (String key : keys) {
			if (key.startsWith(CH_O) || key.contains("1D")) {
				// Only the first matching key is examined, and a "dB" in it switches cc2 to
				// pressure units as a side effect.
				if (key.contains("dB")) {
					cc2.setUnits(MotionUnits.PRESSURE);	 //dB
				}
				return true;
			}
		}
		return false;
	}
	
	//	convert histogram peak values to standard units for display
	public float convertPeakToStandardUnits(String chanFlag, double unconverted) {
		String units = "";
		if (chanFlag.equals(Histogram.SUM)) {
			units = sumUnits;
		}
		else if (chanFlag.equals(Histogram.CH_O)) {
			units = oUnits;
		}
		
		// Empty units, from an unknown flag or from no status having been built yet, return the
		// value unchanged.
		if (units.length() > 0) {
			if (units.startsWith("g")) {
				// Standard gravity, so 0.5 g becomes about 4.903 m/s².
				return (float)unconverted * 9.80665f;
			}
			if (units.startsWith("mm")) {
				// For example, 12 becomes 0.012.
				return (float)unconverted * 0.001f;
			}
			if (units.equalsIgnoreCase("dB")) {
				//	20 micropascal reference pressure
				return (float)(2e-05 * Math.pow(10., unconverted/20.));
			}
		}
		return (float)unconverted;
	}

	/**
	 * Unlike getStart, this scans every row for the smallest timestamp and returns null when there
	 * are no rows.
	 */
	SeisCalendar getStartTime() {
		if (rows.size() > 0) {
			long earliest = rows.get(0).msec;
			for (HistRow row : rows) {
				if (earliest > row.msec) {
					earliest = row.msec;
				}
			}
			return new SeisCalendar(earliest);
		}
		return null;
	}
	
}
