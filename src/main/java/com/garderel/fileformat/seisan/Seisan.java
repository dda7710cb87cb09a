package com.garderel.fileformat.seisan;

import com.garderel.seismology.Magnitude;
import com.garderel.seismology.Seismograph;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.seismology.hypocenter.LocationArrival;
import com.garderel.util.SeisCalendar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads and writes SEISAN phase files.
 */
public class Seisan extends SeisanWriter {

	/**
	 * load based on a file name
	 * 
	 * @param file
	 *            file to read
	 * @param l
	 *            location object to load into
	 * @throws IOException
	 *             error reading file
	 * @throws ParseException
	 *             error parsing
	 */
	public static void load(File file, Location l, HashMap sites) throws IOException, ParseException {

		BufferedReader br;

		br = new BufferedReader(new FileReader(file));
		try {
			load(br, l, sites);
		} finally {
			br.close();
		}
	}

	/**
	 * load from a string
	 * 
	 * @param string
	 *            string buffer
	 * @throws IOException
	 *             error reading
	 * @throws ParseException
	 *             error parsing
	 */
	public static void load(String string, Location l, HashMap sites) throws IOException, ParseException {

		BufferedReader br;

		br = new BufferedReader(new StringReader(string));
		load(br, l, sites);
	}

	/**
	 * load from buffered reader
	 * 
	 * @param br
	 *            buffered reader to load from
	 * @throws IOException
	 *             error reading
	 * @throws ParseException
	 *             parse error
	 */
	public static void load(BufferedReader br, Location location, HashMap sites) throws IOException, ParseException {
		String thisLine;
		SeisCalendar originMinute;
		int eqMin, eqYear, eqMonth, eqDay, eqHour;
		float eqSec;
		float eqLat, eqLong, eqDepth;
		Number myNumber;
		NumberFormat myFormat;
		boolean newLoc = false;
		NumberFormat twoIntegerDigits = NumberFormat.getInstance();

		// Get a NumberFormat for two integer digits.
		twoIntegerDigits.setMinimumIntegerDigits(2);
		myFormat = NumberFormat.getNumberInstance();

		// read header line
		thisLine = br.readLine();
		// The header must be exactly 80 characters long and end in "1".
		if (!thisLine.endsWith("1") || thisLine.length() != 80) {
			throw new IOException("Invalid header record.");
		}

		// Offsets are zero-based, so the year is in columns 2-5, month 7-8, day 9-10, hour 12-13,
		// minute 14-15 and seconds 17-20.
		myNumber = myFormat.parse(thisLine.substring(1, 5).trim());
		eqYear = myNumber.intValue();
		myNumber = myFormat.parse(thisLine.substring(6, 8).trim());
		eqMonth = myNumber.intValue();
		myNumber = myFormat.parse(thisLine.substring(8, 10).trim());
		eqDay = myNumber.intValue();
		myNumber = myFormat.parse(thisLine.substring(11, 13).trim());
		eqHour = myNumber.intValue();
		myNumber = myFormat.parse(thisLine.substring(13, 15).trim());
		eqMin = myNumber.intValue();
		myNumber = myFormat.parse(thisLine.substring(16, 20).trim());
		eqSec = myNumber.floatValue();
		// Seconds are left out so that arrival times are built from the start of the origin
		// minute, with month and day padded to two digits.
		originMinute = new SeisCalendar(eqYear + twoIntegerDigits.format(eqMonth) + twoIntegerDigits.format(eqDay) + " "
				+ twoIntegerDigits.format(eqHour) + ":" + twoIntegerDigits.format(eqMin) + ":" + "0.0");
		// Only a location with no origin minute takes the time, position and depth from this
		// header. Later loads only add arrivals, which are timed from this header.
		if (location._originMinute == null) {
			// only do this the first time...
			newLoc = true;
			location._originMinute = new SeisCalendar(originMinute);
			// tell class about origin minute so it can deal with arrivals if needed.
			Magnitude.setEventDate(location._originMinute);
		}

		// Latitude is in columns 24-30, longitude in 31-38 and depth in 39-43.
		myNumber = myFormat.parse(thisLine.substring(23, 30).trim());
		eqLat = myNumber.floatValue();
		myNumber = myFormat.parse(thisLine.substring(30, 38).trim());
		eqLong = myNumber.floatValue();
		myNumber = myFormat.parse(thisLine.substring(38, 43).trim());
		eqDepth = myNumber.floatValue();

		if (newLoc) {
			location._param.time = eqSec;
			location.setPosition(eqLat, eqLong);
			location._param.depth = eqDepth;
			location._constraint = 0;
		}

		while ((thisLine = br.readLine()) != null) {

			// arrival lines end in "4" or a blank
			if (thisLine.endsWith("4") || thisLine.endsWith(" ")) {
				processArrivalLine(thisLine, location, sites, originMinute);
			}
		}
		// If no arrival matched a station in sites, the location is cleared before the error is
		// thrown.
		if (location._arrivalList == null || location._arrivalList.size() == 0) {
			location.clear();
			throw new IOException("Failed to read any arrivals");
		}
		br.close();
	}

	public static void write(File file, Location l) throws IOException {
		BufferedWriter bw;

		bw = new BufferedWriter(new FileWriter(file));

		writeLocation(bw, l.getCalcedEventDate(), l);

		// This column title line sits between the header and the arrivals and is skipped when the
		// file is read back.
		bw.write(" STAT SP IPHASW D HRMM SECON CODA AMPLIT PERI AZIMU VELO AIN AR TRES W  DIS CAZ7");
		bw.write(fn);

		writeArrivals(bw, l._arrivalList);

		bw.newLine();
		bw.flush();
		bw.close();
	}

	/**
	 * process a line representing an arrival. Allow for changed arrival status.
	 */
	private static void processArrivalLine(String thisLine, Location location, HashMap sites,
			SeisCalendar originMinute) throws ParseException {
		// Lines made only of blanks are ignored.
		if (thisLine.trim().length() == 0)
			return;
		Number myNumber;
		NumberFormat myFormat = NumberFormat.getNumberInstance();

		// The station code in columns 2-6 is upper-cased, so keys in sites have to be upper case.
		String stationName = thisLine.substring(1, 6).trim().toUpperCase();
		// TODO: Trim this 2 or 3 characters.
		String phaseId = thisLine.substring(10, 17).trim();

		myNumber = myFormat.parse(thisLine.substring(18, 20).trim());
		final int pickHour = myNumber.intValue();
		myNumber = myFormat.parse(thisLine.substring(20, 22).trim());
		final int pickMinutes = myNumber.intValue();
		myNumber = myFormat.parse(thisLine.substring(23, 28).trim());
		final double pickSeconds = myNumber.doubleValue();

		double amplitude = 0;
		double frequency = 0;
		// Other phases keep amplitude and frequency at 0. Unlike the copy-paste reader, this one
		// never reads an uncertainty column. The phase is matched in upper case, as the writer
		// writes it, and amplitudes go back from the writer's nanometres to the project's metres.
		switch (phaseId.toUpperCase()) {
		case "S-AMP":
		case "MAX":
			myNumber = myFormat.parse(thisLine.substring(32, 40).trim());
			amplitude = myNumber.doubleValue() / 1e9;
			myNumber = myFormat.parse(thisLine.substring(41, 45).trim());
			frequency = myNumber.doubleValue() > 0 ? 1 / myNumber.doubleValue() : 0;
			break;
		case "AML":
			// The AML amplitude spans columns 33-47, written scaled by 1e6, and is kept even when
			// it is negative.
			myNumber = myFormat.parse(thisLine.substring(32, 47).trim());
			amplitude = myNumber.doubleValue() / 1e6;
			break;
		case "IVMB_BB":
		case "IVMS_BB":
			myNumber = myFormat.parse(thisLine.substring(32, 40).trim());
			// The amplitude is read in nanometres, so 2000.0 becomes 2e-6.
			amplitude = myNumber.doubleValue() / 1e9;
			myNumber = myFormat.parse(thisLine.substring(41, 45).trim());
			frequency = myNumber.doubleValue() > 0 ? 1 / myNumber.doubleValue() : 0;
			break;
		}

		// The arrival keeps the origin's date, and only its hour, minute and second change.
		SeisCalendar oldDate = new SeisCalendar(originMinute);
		SeisCalendar arrivalDate = new SeisCalendar(oldDate);
		arrivalDate.setHour(pickHour);
		arrivalDate.setMinute(pickMinutes);
		arrivalDate.setSecond(pickSeconds);
		// TBD: hack to correct changes in date.
		if ((arrivalDate.getHour() == 0) && (oldDate.getHour() == 23)) {
			arrivalDate.addDays(1);
		}
		if ((arrivalDate.getHour() == 23) && (oldDate.getHour() == 0)) {
			arrivalDate.addDays(-1);
		}

		// First motion is taken from column 9 and onset from column 10.
		char motion = thisLine.charAt(8);
		char onset = thisLine.charAt(9);

		try {
			Seismograph seis = (Seismograph) sites.get(stationName);
			if (seis != null || seis != null) {

				seis.getMagnitudeList().clear(); // TBD if mag only for an arrival, clear it.

				// Every arrival gets a fixed time uncertainty of 0.01.
				LocationArrival locationArrival = new LocationArrival(location, seis, (float) amplitude, (float) frequency, motion, onset, phaseId,
						arrivalDate, 0.01f, 1.0f);

				// keep the previous active status if the arrival was already there
				boolean active = true;
				// remove this object from the location if already there...
				Iterator iter = location._arrivalList.iterator();
				LocationArrival arr;
				// A pick with the same site and phase replaces the earlier one and inherits its
				// active status.
				while (iter.hasNext()) {
					arr = (LocationArrival) iter.next();
					// See if a pick for this phase and station already exists.
					if (arr.getSiteCode().equals(locationArrival.getSiteCode())
							&& arr.getPhaseName().equals(locationArrival.getPhaseName())) {
						// one already exists. use it's old weight (active status).
						location._arrivalList.remove(arr);
						active = arr.isActive();
						// Iteration restarts from the head because the list changed underneath the
						// old iterator.
						iter = location._arrivalList.iterator();
					}
				}
				locationArrival.setActive(active);
				location._arrivalList.add(locationArrival);

				location.updateArrivalData();
				location.addSeismograph(seis);

				// Each accepted arrival triggers a new solution.
				location.doLeastSquares();

			}
		} catch (Exception e) {
		}
	}
}
