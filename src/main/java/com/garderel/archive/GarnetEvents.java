/*
 * Reads a list of event times from a text file and, for each event, extracts waveform data from a
 * local archive and saves it as a SUDS .dmx file. read and parseLine fill fDates, and lines that
 * do not hold all six date fields are silently skipped. write(path, op, displayer) stores the
 * destination, archive and displayer in fields and starts a thread whose run calls write(), which
 * goes through the events one by one and reports progress and elapsed time to the displayer.
 * askRead and askWrite wrap these steps in file choosers.
 */
package com.garderel.archive;

import com.garderel.fileformat.sud.SUDS;
import com.garderel.util.EndsWithFilter;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;
import com.garderel.util.TextDisplayer;
import com.garderel.wave.SiteDataSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;

public class GarnetEvents implements Runnable {

	ArrayList<SeisCalendar> fDates = new ArrayList<SeisCalendar>();
	/**
	 * Selects files ending in ".g" in the open dialog.
	 */
	EndsWithFilter fGarnetFilter = new EndsWithFilter(".g", true, "Garnet Event List", true);
	/**
	 * Length of data in minutes requested from the archive for each event.
	 */
	int fMinutes = 30;
	String fPath;
	OutputPath fArchive;
	TextDisplayer fDisplayer;
	/**
	 * Platform line separator used by toString to put one event per line.
	 */
	static final String fn = System.getProperty("line.separator");

	public void setMinutes(int m) {
		fMinutes = m;
	}

	public int getMinutes() {
		return fMinutes;
	}

	public void GarnetEvents() {
	}

	/**
	 * Clears the list before the dialog, so cancelling leaves it empty and returns false.
	 */
	public boolean askRead(String rootDir) throws IOException {
		clear();
		JFileChooser chooser = new JFileChooser(rootDir);
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setApproveButtonText("Select");
		chooser.setDialogTitle("Select Garnet Event List");
		chooser.setFileFilter(fGarnetFilter);
		int returnVal = chooser.showOpenDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			read(chooser.getSelectedFile().getPath());
			return true;
		} else {
			return false;
		}
	}

	public void clear() {
		fDates.clear();
	}

	public void read(String filename) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(filename));
		try {
			String line;
			do {
				line = in.readLine();
				if (line != null) {
					parseLine(line);
				}
			} while (line != null);
		} finally {
			in.close();
		}
	}

	public void parseLine(String line) {
		// Space, tab, '-', '_', '/' and ':' all separate fields, so "2000-02-05 14:00:12.5" gives
		// year 2000, month 2, day 5, hour 14, minute 0 and second 12.5.
		StringTokenizer st = new StringTokenizer(line, " \t-_/:");
		SeisCalendar cal = new SeisCalendar();
		int num;
		double second;

		// Every field is required; a missing or non-numeric token returns early without adding the
		// partial date.
		try {
			num = intToken(st);
		} catch (Exception e) {
			return;
		}
		cal.setYear(num);

		try {
			num = intToken(st);
		} catch (Exception e) {
			return;
		}
		cal.setMonth(num);

		try {
			num = intToken(st);
		} catch (Exception e) {
			return;
		}
		cal.setDay(num);

		try {
			num = intToken(st);
		} catch (Exception e) {
			return;
		}
		cal.setHour(num);

		try {
			num = intToken(st);
		} catch (Exception e) {
			return;
		}
		cal.setMinute(num);

		try {
			second = doubleToken(st);
		} catch (Exception e) {
			return;
		}
		cal.setSecond(second);

		fDates.add(cal);
	}

	/**
	 * Returns true as soon as the worker thread starts, not when writing finishes.
	 */
	public boolean askWrite(String rootDir, OutputPath op, TextDisplayer displayer) throws IOException {
		JFileChooser chooser = new JFileChooser(rootDir);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Select Place To Write Files");
		int returnVal = chooser.showSaveDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			write(chooser.getSelectedFile().getPath(), op, displayer);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fields must be set before the thread starts, because run reads fPath, fArchive and
	 * fDisplayer through write().
	 */
	public void write(String path, OutputPath op, TextDisplayer displayer) {
		fPath = path;
		fArchive = op;
		fDisplayer = displayer;
		Thread t = new Thread(this);
		t.start();
	}

	public void write() {
		SeisCalendar start = new SeisCalendar();
		fDisplayer.displayAlert("Started at", start.getDateTimeText("-", true, 0));
		for (SeisCalendar cal : fDates) {
			write(fPath, fArchive, cal, fDisplayer);
		}
		SeisCalendar stopCal = new SeisCalendar();
		// Splits elapsed seconds into minutes and remainder, so 135 seconds reports "2 minutes, 15
		// seconds".
		int secs = (int) start.deltaSeconds(stopCal);
		int minutes = secs / 60;
		secs = secs - minutes * 60;
		fDisplayer.displayAlert("Finished at", stopCal.getDateTimeText("-", true, 0));
		fDisplayer.displayAlert("Elapsed Time:", minutes + " minutes, " + secs + " seconds.");
	}

	public void write(String path, OutputPath op, SeisCalendar cal, TextDisplayer displayer) {
		displayer.displayText("*** Extracting data for event at " + cal.getDateTimeText("-", true, 3));
		// Asks the local archive for fMinutes of data at the event time, with 20 passed as the
		// last argument.
		SiteDataSet sds = LocalArchiveExtractor.extract(cal, fMinutes, op, 20);
		try {
			Thread.sleep(500);
		} catch (InterruptedException ie) {
			return;
		}
		if (sds != null) {
			SeisFormat frm = new SeisFormat("%02d");
			// The file is named from zero-padded fields as yyyymmddhh.mm.dmx, for example
			// "2000020514.00.dmx"; a second event in the same minute writes to the same name.
			String filename = frm.form(cal.getYear()) + frm.form(cal.getMonth()) + frm.form(cal.getDay()) + frm.form(cal.getHour()) + "." + frm.form(cal.getMinute()) + ".dmx";
			File outFile = new File(path, filename);
			displayer.displayText("Start writing file " + outFile.getAbsolutePath());
			SUDS fileFormat = new SUDS();
			try {
				outFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(outFile);
				try {
					fileFormat.write(sds, fos);
				} finally {
					fos.close();
				}
				displayer.displayText("Finish writing file " + outFile.getAbsolutePath());
			} catch (OutOfMemoryError oome) {
				displayer.displayAlert("OUT OF MEMORY!", oome.getMessage());
			} catch (IOException ioe) {
				displayer.displayAlert("ERROR Writing.", ioe.getMessage());
			}
		} else {
			displayer.displayText("No data available.");
		}
		// Requests garbage collection and pauses one second before the next event, since each
		// event's data set is held in memory while it is written.
		System.gc();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ie) {
		}
	}

	public String toString() {
		String str = "";
		for (SeisCalendar cal : fDates) {
			str += cal.getDateTimeText("-", true, 3);
			str += fn;
		}
		return str;
	}

	public void run() {
		write();
	}

	/**
	 * Signals running out of tokens with NullPointerException; parseLine catches every exception
	 * and treats both that and a bad number as a line to skip.
	 */
	int intToken(StringTokenizer st) throws NullPointerException, NumberFormatException {
		if (st.hasMoreTokens()) {
			String token = st.nextToken();
			return Integer.parseInt(token);
		} else {
			throw new NullPointerException();
		}
	}

	double doubleToken(StringTokenizer st) throws NullPointerException, NumberFormatException {
		if (st.hasMoreTokens()) {
			String token = st.nextToken();
			return Double.parseDouble(token);
		} else {
			throw new NullPointerException();
		}
	}
}
