/*
 * Reads and writes EQLOCL binary event-location files. isThisFormat and getVersion only peek at
 * the stream: they mark it, read a fixed-size header and reset, so the caller can still read from
 * the start. constructFilename builds a date-and-place file name from the header fields, and those
 * fields sit at different offsets for versions 4–5 and 6–9. load parses versions 6–10 in one
 * sequential pass through a DataInputStream, filling a Location and resolving arrivals and ML
 * station magnitudes against a site-code map. save and write always produce the version 9 layout
 * that load reads back.
 */
package com.garderel.fileformat.eqlocl;

import com.garderel.fileformat.ByteSwap;
import com.garderel.fileformat.FileFormat;
import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Magnitude;
import com.garderel.seismology.MagnitudeMD;
import com.garderel.seismology.MagnitudeML;
import com.garderel.seismology.Seismograph;
import com.garderel.seismology.hypocenter.ArrivalList;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.seismology.hypocenter.LocationArrival;
import com.garderel.util.SeisCalendar;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

public class EqloclV5 extends FileFormat {
	/**
	 * Equation text given to every MagnitudeML that load builds from a station magnitude record.
	 */
	static String MLEQUATION = "log(At/R) + logA0";

	/**
	 * Sets the inherited display name and extension used to identify this format.
	 */
	public EqloclV5() {
		super();
		fFormatName = "Eqlocl";
		fExtension = "eql";
	}

	/**
	 * Calls is.reset() before setting any mark of its own, so the caller must already have marked
	 * the stream at the start of the file.
	 */
	@Override
	protected String constructFilename(InputStream is) throws IOException {
		is.reset();
		short version = getVersion(is);
		short year, month, day, hour, minute;
		String place;

		// The widest layout needs bytes up to offset 145 (place at 122 plus 24), so 150 bytes are
		// peeked and the stream is reset afterwards.
		is.mark(150);
		byte b[] = new byte[150];
		is.read(b);
		is.reset();

		// Versions 4 and 5 go through getBytesToSwapShort and versions 6–9 through
		// getBytesToShort, which matches the byte-order test in getVersion.
		switch (version) {
		case 4: {
			year = ByteSwap.getBytesToSwapShort(b[60], b[61]);
			month = ByteSwap.getBytesToSwapShort(b[62], b[63]);
			day = ByteSwap.getBytesToSwapShort(b[64], b[65]);

			// In version 4, hour and minute are two ASCII digit pairs, not binary shorts. If
			// either pair fails to parse, the time stays 0 or only the hour is kept.
			hour = 0;
			minute = 0;
			try {
				String hourStr = new String(b, 66, 2);
				hour = Short.parseShort(hourStr);
				String minuteStr = new String(b, 68, 2);
				minute = Short.parseShort(minuteStr);
			} catch (NumberFormatException nfe) {
				System.out
						.println("Error reading eqlocl version 4 hour minute");
			}

			place = new String(b, 70, 24);
			break;
		}
		case 5: {
			year = ByteSwap.getBytesToSwapShort(b[64], b[65]);
			month = ByteSwap.getBytesToSwapShort(b[66], b[67]);
			day = ByteSwap.getBytesToSwapShort(b[68], b[69]);
			hour = ByteSwap.getBytesToSwapShort(b[70], b[71]);
			minute = ByteSwap.getBytesToSwapShort(b[72], b[73]);
			place = new String(b, 122, 24);
			break;
		}
		case 6:
		case 7:
		case 8:
		case 9: {
			year = ByteSwap.getBytesToShort(b[56], b[57]);
			month = ByteSwap.getBytesToShort(b[58], b[59]);
			day = ByteSwap.getBytesToShort(b[60], b[61]);
			hour = ByteSwap.getBytesToShort(b[62], b[63]);
			minute = ByteSwap.getBytesToShort(b[64], b[65]);
			place = new String(b, 114, 24);
			break;
		}
		default:
			return "mysteryeqlocl.eql";
		}

		// "unknown" is substituted before the non-word characters are stripped, so a place made
		// only of punctuation still becomes an empty string.
		place = place.trim();
		if (place.length() == 0)
			place = "unknown";
		// Remove all non-word characters (anything but [a-zA-Z_0-9])
		place = place.replaceAll("\\W", "");
		// The seconds are set to 0 because only minute precision is kept. The version number
		// follows ".eql", so a version 7 file ends in ".eql7".
		SeisCalendar cal = new SeisCalendar();
		cal.setYear(year);
		cal.setMonth(month);
		cal.setDay(day);
		cal.setHour(hour);
		cal.setMinute(minute);
		cal.setSecond(0.0);
		return cal.getDateText("-") + "_"
				+ cal.getTimeText(false, 0) + "_" + place + ".eql"
				+ version;
	}

	/**
	 * Returns 0 when fewer than 230 bytes are available, when the magic is not "EQLOCL", or when
	 * neither byte order gives an accepted version.
	 */
	short getVersion(InputStream is) throws IOException {

		if (is.available() < 230)
			return 0;

		is.mark(230);
		byte b[] = new byte[230];
		is.read(b);
		is.reset();
		String eqloclStr = new String(b, 0, 6);
		if (!eqloclStr.equals("EQLOCL"))
			return 0;
		// The version is read in normal order first and kept only if it falls in 6–9. Otherwise
		// the swapped reading is tried and kept only if it gives 4 or 5.
		short version = ByteSwap.getBytesToShort(b[8], b[9]);
		if ((version <= 5) || (version > 9)) {
			// If it's version 4 or 5, then the version is byte swapped
			version = ByteSwap.getBytesToSwapShort(b[8], b[9]);
			if ((version >= 4) && (version <= 5)) {
				return version;
			}
			version = 0;
		}
		return version;
	}

	/**
	 * Needs at least 8 readable bytes, peeks them and resets the stream so the data can be read
	 * again.
	 */
	static public boolean isThisFormat(InputStream is) throws IOException {
		if (is.available() < 8)
			return false;
		is.mark(8);
		byte b[] = new byte[8];
		is.read(b);
		is.reset();
		String str = new String(b);
		return isThisFormat(str);
	}

	/**
	 * The trailing space is part of the test, and the "EQLOCL  " header written by save satisfies
	 * it.
	 */
	static public boolean isThisFormat(String start) {
		return start.startsWith("EQLOCL ");
	}

	/**
	 * sites maps a trimmed site code of up to five characters to a Seismograph. Arrivals and ML
	 * magnitudes whose code is not in the map are dropped. Every field is read in file order, so
	 * any skip count changed here shifts all later fields.
	 */
	static public void load(File file, Location location, HashMap sites)
			throws Exception {
		final byte[] b4 = new byte[4];
		final byte[] b20 = new byte[20];
		NumberFormat twoIntegerDigits;
		twoIntegerDigits = NumberFormat.getInstance();
		twoIntegerDigits.setMinimumIntegerDigits(2);

		String fileField = "";

		FileInputStream fin = new FileInputStream(file);
		DataInputStream din = new DataInputStream(fin);
		try {

		for (int i = 0; i < 8; i++)
			fileField += (char) din.readUnsignedByte();

		// NUL padding is turned into spaces so that trim() strips it before the case-insensitive
		// magic comparison.
		fileField = fileField.replace('\0', ' ');
		fileField = fileField.trim();
		if (!fileField.equalsIgnoreCase("EQLOCL")) {
			din.close();
			throw new IOException("Not a EQLOCL file.");
		}

		// check for proper version;
		int version = din.readShort();
		// DataInputStream reads big-endian shorts, so this accepts only the layout of versions 6
		// to 10.
		if (version < 6 || version > 10) {
			din.close();
			throw new IOException("Can only read version 6 EQLOCL or better.");
		}

		// The fields read here total 4+2+2+6+24+4+4 = 46 bytes, which is the same count that older
		// versions skip in the else branch.
		if (version >= 8) {
			din.read(b4, 0, 4);
			location._authority = new String(b4).trim();
			location._revision = din.readShort();
			// not used
			din.readShort();
			SeisCalendar saveDate = new SeisCalendar();
			saveDate.setHour(0);
			saveDate.setMinute(0);
			saveDate.setSecond(0);
			saveDate.setYear(din.readShort());
			saveDate.setMonth(din.readShort());
			saveDate.setDay(din.readShort());
			location._locationDate = saveDate;
			din.read(new byte[24]); // not used
			din.read(b4);
			location._initials = new String(b4).trim();
			din.read(b4); // not used
		} else {
			for (int i = 0; i < 46; i++) {
				short placeHolder = (short) din.readUnsignedByte();
			}
		}

		// get the origin date and time
		short eqYear = din.readShort();
		short eqMonth = din.readShort();
		short eqDay = din.readShort();
		short eqHour = din.readShort();
		short eqMin = din.readShort();
		// seconds (not used)
		din.readFloat();
		// Builds text such as "20030715 09:05:0.0" from the two-digit formatter. Because the
		// stored seconds are discarded, the origin keeps only minute precision.
		location._originMinute = new SeisCalendar(eqYear
				+ twoIntegerDigits.format(eqMonth)
				+ twoIntegerDigits.format(eqDay) + " "
				+ twoIntegerDigits.format(eqHour) + ":"
				+ twoIntegerDigits.format(eqMin) + ":0.0");
		// Sets static state on Magnitude before any station magnitude is built further down.
		Magnitude.setEventDate(location._originMinute);

		// junk
		for (int i = 0; i < 8; i++) {
			short placeHolder = (short) din.readUnsignedByte();
		}

		// get the event lon, lat, depth and constraint character
		float eqLong = din.readFloat();
		float eqLat = din.readFloat();
		// These 12 bytes are where save writes a 2-byte pad, the grid zone short, easting and
		// northing.
		for (int i = 0; i < 12; i++) {
			short placeHolder = (short) din.readUnsignedByte();
		}

		float eqDepth = din.readFloat();
		// readChar consumes two bytes, which matches the constraint character plus the NUL byte
		// that save writes.
		char constraint = din.readChar();

		location.setPosition(eqLat, eqLong);
		location._param.depth = eqDepth;
		location._constraint = Location.getConstraint(constraint);

		// more junk
		for (int i = 0; i < 10; i++) {
			// These 10 bytes correspond to the short and the two floats that save writes after the
			// constraint.
			short placeHolder = (short) din.readUnsignedByte();
		}

		// The fields read here total 24+10+2+4+2+4+4+2+4+16 = 72 bytes, matching the 72-byte skip
		// used for older versions.
		if (version >= 8) {
			byte[] b = new byte[24];
			din.read(b, 0, 24);
			location._place = new String(b).trim();
			// junk and skip places
			for (int i = 0; i < 10; i++) {
				short placeHolder = (short) din.readUnsignedByte();
			}

			b = new byte[2];
			din.read(b, 0, 2);
			location._accuracyCode = new String(b).trim();
			location._stdDev = din.readFloat();
			location.numberSg = din.readShort();
			// not used
			din.readFloat();
			location._gapAngle = din.readFloat();
			// not used
			din.readShort();
			// not used
			din.readFloat();
			location._param.timeUnc = din.readFloat();
			location._param.longitudeUnc = din.readFloat();
			location._param.latitudeUnc = din.readFloat();
			location._param.depthUnc = din.readFloat();
		} else {
			// junk
			for (int i = 0; i < 72; i++) {
				short placeHolder = (short) din.readUnsignedByte();
			}
		}

		// junk (velMod)
		din.read(b4);

		// junk (type of depth)
		din.readShort();

		// get magnitude type and value
		din.read(b4);
		String locMagType = new String(b4).trim();
		din.read(b4);
		float locMagVal = din.readFloat();
		location._locationMag = locMagVal;
		location._locMagType = locMagType;

		// get macroseismic information
		char effect = (char) din.readUnsignedByte();
		// When the flag byte is 1, the 2 unconditional bytes plus the 42-byte block give 44 bytes
		// in all, the same total save writes in that case.
		byte effect1 = (byte) din.readUnsignedByte();

		short placeHolder = (short) din.readUnsignedByte();
		placeHolder = (short) din.readUnsignedByte();

		if (effect1 == 1) {
			for (int i = 0; i < 42; i++) {
				placeHolder = (short) din.readUnsignedByte();
			}
		}

		// junk
		if (version >= 7) {
			// Skips the 65-character velocity model name that save pads or truncates to exactly 65
			// bytes.
			for (int i = 0; i < 65; i++) {
				placeHolder = (short) din.readUnsignedByte();
			}
		}

		// get the number of times in this file. Number used to locate
		// event, and the number total read,
		int ntu = (int) din.readShort();
		// ntu is the number of arrivals used in the location and nt is the number stored. Each
		// arrival record takes 4+1+1+7+1+20 = 34 bytes.
		int nt = (int) din.readShort();
		int k = 0;
		// get the arrival times of the phases
		for (int i = 0; i < nt; i++) {
			String site = "";
			String phase = "";

			// site
			for (int j = 0; j < 4; j++)
				site += (char) din.readUnsignedByte();

			// onset and polarity
			char onset = (char) din.readUnsignedByte();
			char polarity = (char) din.readUnsignedByte();

			// phase name
			for (int j = 0; j < 7; j++)
				phase += (char) din.readUnsignedByte();

			// The fifth site character comes after the phase name, so site codes of up to five
			// characters are rebuilt here.
			site += (char) din.readUnsignedByte();

			// time, timeUnc, weight (not used), amplitude, frequency
			float theTime = din.readFloat();
			float timeUnc = din.readFloat();
			din.readFloat();
			float amplitude = din.readFloat();
			float freq = din.readFloat();

			// This call and k++ run for every record, including those whose site is unknown, so
			// active status depends only on file position.
			location.locationStarted();
			k++;

			// Add the arrival to the event
			try {
				Seismograph seismograph = (Seismograph) sites.get(site.trim());
				if (seismograph != null) {
					LocationArrival locationArrival = new LocationArrival(
							location, seismograph, amplitude, freq, polarity,
							onset, phase.trim(), theTime, timeUnc, 1.0f);
					// For example, with ntu = 3 and nt = 5, records 1–3 are active and records 4–5
					// are inactive.
					locationArrival.setActive(k <= ntu);
					location._arrivalList.add(locationArrival);
					location.updateArrivalData();
					location.addSeismograph(seismograph);
				}
			} catch (Exception e) {
				// skip arrivals that cannot be added
			}
		}

		// skip the list of phase files read, ended by a zero byte
		boolean ok = true;
		// Each entry is 24 bytes, a 4-byte head followed by 20 more bytes. A zero first byte ends
		// the list, and save writes only that 4-byte terminator.
		do {
			din.read(b4);

			if (b4[0] == 0)
				ok = false;
			else
				din.read(b20);
		} while (ok);

		// loop over station magnitudes
		short numMags = din.readShort();
		// Each record takes 42 bytes in version 8 and later: 4 authority, 6 date, 4 type, 4 site
		// and six floats. Earlier versions read 2 bytes in place of the date.
		for (int i = 0; i < numMags; i++) {
			// authority (not used)
			din.read(b4);

			if (version < 8)
				din.read(b20, 0, 2); // magsystem (ignored)
			else
				din.read(b20, 0, 6); // year, month and day for version 8

			// magnitude type
			din.read(b4);
			String magType = new String(b4).trim();

			// get code for this site mag
			din.read(b4);
			String magSite = new String(b4).trim();

			// get the value and the unc
			float magVal = din.readFloat();
			float magUnc = din.readFloat();

			float magAmp = din.readFloat();
			float magAmpUnc = din.readFloat();
			float magFreq = din.readFloat();
			float magFreqUnc = din.readFloat();

			// Only types beginning with "ml" in any letter case, and with a known site, become
			// magnitudes. All other records are read and discarded.
			if (magType.toLowerCase().startsWith("ml")) {
				if (magSite != null) {
					Seismograph magSeis = (Seismograph) sites.get(magSite);
					if (magSeis != null) {
						MagnitudeML ml = new MagnitudeML(magSeis, magVal, magUnc,
								MLEQUATION, magAmp, magAmpUnc, magFreq, magFreqUnc,
								" ");
						location.addMagnitude(ml);
					}
				}
			}
		}

		// For version 9 and later, this overwrites the save date that was set from the header for
		// version 8 and later.
		if (version >= 9) {
			location._locationDate = new SeisCalendar();
			location._locationDate.setYear(din.readShort());
			location._locationDate.setMonth(din.readShort());
			location._locationDate.setDay(din.readShort());
			location._locationDate.setHour(din.readShort());
			location._locationDate.setMinute(din.readShort());
			location._locationDate.setSecond(0.0);
			location._isLocationDateUTC = din.readBoolean();
		}
		} finally {
			fin.close();
		}
	}

	/**
	 * Closing the buffered stream flushes the remaining bytes, so the file is complete even when
	 * save throws partway through.
	 */
	public static void write(File f, Location loc) throws IOException {
		FileOutputStream fos = new FileOutputStream(f);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		try {
			save(bos, loc);
		} finally {
			bos.close();
			fos.close();
		}
	}

	public static void save(OutputStream os, Location loc) throws IOException {
		String str = null;
		DataOutputStream dos = new DataOutputStream(os);
		dos.writeBytes("EQLOCL  ");
		// Always writes version 9, and the field order below follows the order load reads for that
		// version.
		dos.writeShort(9);

		dos.writeBytes(forceToLength(loc._authority, 4));
		dos.writeShort((short) loc._revision);

		// Originator number of file for today
		dos.writeShort(0);

		// Today's date
		SeisCalendar now = new SeisCalendar();
		// After the version short, the header from authority through the velocity model takes
		// 4+2+2+6+14+1+1+8+4+4 = 46 bytes, which is the block load reads for version 8 and later.
		dos.writeShort(now.getYear());
		dos.writeShort(now.getMonth());
		dos.writeShort(now.getDay());

		// Not used
		dos.writeBytes(forceToLength("eqFocus", 14));

		// Deep or shallow focus
		dos.writeBytes("S");

		// Not used
		dos.writeBytes("\0");

		// Filename
		dos.writeBytes("filename");

		// Initials
		dos.writeBytes(forceToLength(loc._initials, 4));

		// Velocity Model
		dos.writeBytes("    ");

		// Origin time
		SeisCalendar evtTime = loc.getTime();
		dos.writeShort(evtTime.getYear());
		dos.writeShort(evtTime.getMonth());
		dos.writeShort(evtTime.getDay());
		dos.writeShort(evtTime.getHour());
		dos.writeShort(evtTime.getMinute());
		// Whole seconds and milliseconds are combined, so 12 s and 345 ms are written as 12.345.
		float secs = evtTime.getSecond() + evtTime.getMillisecOfSecond()
		/ 1000.f;
		dos.writeFloat(secs);

		// Unused
		dos.writeBytes("        ");

		// Coordinates
		GeoPosition pos = loc.getPosition();
		dos.writeFloat((float) pos.getLongitude());
		dos.writeFloat((float) pos.getLatitude());
		dos.writeBytes("  ");
		dos.writeShort(pos.getGridZone());
		dos.writeFloat((float) pos.getEasting());
		dos.writeFloat((float) pos.getNorthing());
		dos.writeFloat(loc._param.depth);
		// The constraint index picks its character, and with the NUL that follows it forms the 2
		// bytes load reads with readChar.
		dos.writeBytes(""+Location.CONSTRAINT_CHAR[loc._constraint]);
		dos.writeBytes("\0");
		dos.writeShort(0);
		// Corrections to Gravitational Instability Depth
		dos.writeFloat(-1.f);
		dos.writeFloat(-1.f);

		dos.writeBytes(forceToLength(loc._place,24));
		dos.writeBytes("  ");
		dos.writeBytes("        ");

		// Statistics
		dos.writeBytes(forceToLength(loc._accuracyCode,2));
		dos.writeFloat(loc._stdDev);
		dos.writeShort(loc.numberSg);
		// Apparent Velocity
		dos.writeFloat(0.f);
		// Gap
		dos.writeFloat(loc._gapAngle);
		// If false, do not do anything.
		dos.writeShort(0);
		// Distance Source to Remotest Regional Observations
		dos.writeFloat(0.05f);
		dos.writeFloat(loc._param.timeUnc);
		dos.writeFloat(loc._param.longitudeUnc);
		dos.writeFloat(loc._param.latitudeUnc);
		dos.writeFloat(loc._param.depthUnc);

		// Model used for calculating expected travel times
		dos.writeBytes("    ");

		// Depends on program used to find the depth.
		// S - Solid lines indicate pick weighting
		// V - Variable lines indicate Travel Time curves may have different
		// slopes over different depth ranges.
		dos.writeShort(0);

		// Preferred Macroseismic Magnitude
		dos.writeBytes(forceToLength(loc._locMagType, 4));
		// Geographic Region
		dos.writeBytes("    ");
		// Magnitude Value
		dos.writeFloat(loc._locationMag);

		// Observed effects interface
		char effectChar = ' ';
		// Only the first character of _effect is used. A null or empty value becomes a space,
		// which writes the "false" flag with no macroseismic block.
		if (loc._effect != null && loc._effect.length() > 0)
			effectChar = loc._effect.charAt(0);

		dos.writeByte((byte) effectChar);
		// For F, K, D and H, the block that follows is 4+2+12+24 = 42 bytes, the size load skips
		// when the flag is 1.
		switch (effectChar) {
		case 'F':
		case 'K':
		case 'D':
		case 'H':
			dos.writeByte(1); // true
			// Geographic Region
			dos.writeBytes("    ");
			// Maximum Intensity
			dos.writeShort((short) loc._maxIntensity);
			// Radius
			dos.writeFloat(0.f);
			// Number of intensities
			dos.writeFloat(0.f);
			// Summed Intensities
			dos.writeFloat(0.f);
			// Intensity Zone Data
			dos.writeBytes("                        ");
			break;
		default:
			// No macroseismic data
			dos.writeByte(0); // false
		}

		// X - Do nothing
		dos.writeShort(0);

		// Velocity Model
		dos.writeBytes(forceToLength(loc._localModel.getName(), 65));

		// Sorting a copy leaves the order of loc._arrivalList unchanged. load marks the first N
		// records as active, with N taken from the first count, so this sort order decides which
		// arrivals read back as active.
		ArrivalList arrivals = new ArrivalList();
		arrivals.addAll(loc._arrivalList);
		int numArrivals = arrivals.size();
		dos.writeShort(arrivals.getNumActiveArrivals());
		dos.writeShort(numArrivals);

		Collections.sort(arrivals, new LocationArrival.ActiveOrder());
		for (int i = 0; i < numArrivals; i++) {
			LocationArrival arrival = arrivals.get(i);
			String sitecode = arrival.getSiteCode();
			dos.writeBytes(forceToLength(sitecode, 4));
			dos.writeBytes(arrival.getOnset() + "");
			dos.writeBytes(arrival.getFirstMotion() + "");
			dos.writeBytes(forceToLength(arrival.getPhaseName(), 7));
			// A fifth site character is written after the phase name, where load appends it to the
			// site code.
			if (sitecode.length() > 4)
				dos.writeByte((byte) sitecode.charAt(4));
			else
				dos.writeByte((byte) ' ');
			dos.writeFloat(arrival.getObsTime());
			dos.writeFloat(arrival.getTimeUnc());
			dos.writeFloat(arrival.getWeight());
			dos.writeFloat(arrival.getAmplitude());
			dos.writeFloat(arrival.getFrequency());
			System.out.println(arrival.getSiteCode() + " "
					+ arrival.getPhaseName() + " "
					+ arrival.getObsTime() + " "
					+ arrival.getTime() + "  "
					+ arrival.getLocation().getTime());
		}

		// Phase Files read for current event.
		dos.writeBytes("\0\0\0\0");

		// Magnitudes are counted in a first pass because the record count must be written before
		// the records.
		LinkedList<Seismograph> seismographs = loc._seisList;
		int totalMags = 0;
		for (Seismograph seis : seismographs) {
			LinkedList mags = seis.getMagnitudeList();
			totalMags += mags.size();
		}
		// Number of station magnitudes
		dos.writeShort(totalMags);

		for (Seismograph seis : seismographs) {
			LinkedList<Magnitude> mags = seis.getMagnitudeList();
			for (Magnitude mag : mags) {
				dos.writeBytes(forceToLength(loc._authority, 4));
				dos.writeShort(loc.getTime().getYear());
				dos.writeShort(loc.getTime().getMonth());
				dos.writeShort(loc.getTime().getDay());
				dos.writeBytes(forceToLength(mag.getType(), 4));
				dos.writeBytes(forceToLength(mag.getSeismograph()
						.getSiteCode(), 4));
				dos.writeFloat(mag.getValue());
				dos.writeFloat(mag.getUnc());
				// Each record has four float slots. MD stores duration and its uncertainty in the
				// first two slots, and other types write zeros.
				if (mag instanceof MagnitudeML) {
					MagnitudeML ml = (MagnitudeML) mag;
					dos.writeFloat(ml.getAmplitude());
					dos.writeFloat(ml.getAmplitudeUnc());
					dos.writeFloat(ml.getFrequency());
					dos.writeFloat(ml.getFrequencyUnc());
				} else if (mag instanceof MagnitudeMD) {
					MagnitudeMD md = (MagnitudeMD) mag;
					dos.writeFloat(md.getDuration());
					dos.writeFloat(md.getDurationUnc());
					dos.writeFloat(0.f);
					dos.writeFloat(0.f);
				} else {
					// All other magnitudes.
					dos.writeFloat(0.f);
					dos.writeFloat(0.f);
					dos.writeFloat(0.f);
					dos.writeFloat(0.f);
				}
			}
		}

		// Written in the version 9 trailer fields that load reads into _locationDate and
		// _isLocationDateUTC.
		SeisCalendar ld = loc._locationDate;
		dos.writeShort(ld.getYear());
		dos.writeShort(ld.getMonth());
		dos.writeShort(ld.getDay());
		dos.writeShort(ld.getHour());
		dos.writeShort(ld.getMinute());
		dos.writeBoolean(loc._isLocationDateUTC);

		// unused
		dos.writeShort(0);

		// writeBytes keeps only the low byte of each character, so the byte count equals the
		// length written in front of it.
		dos.writeShort(loc._comment.length());
		dos.writeBytes(loc._comment);
	}

	// If null, returns "????"
	// If too large, truncates string
	protected static String forceToLength(String str, int len) {
		// For example, ("AB", 4) gives "AB  " and ("ABCDEF", 4) gives "ABCD".
		String result = str;

		if (result != null) {
			if (result.length() >= len) {
				result = result.substring(0, len);
			} else {
				while (result.length() < len)
					result += " ";
			}
		} else {
			result = "????";
		}

		return result;
	}

}
