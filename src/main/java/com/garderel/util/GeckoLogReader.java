/*
 * Scans a site's per-day log files under the log directory to either count restart lines per hour
 * or collect backfill completion and failure lines as status objects. Both public methods walk
 * forward one day at a time, from midnight of the start day to the hour after the end. For each
 * day they find that day's file with getLogFile, read it line by line, and stamp each matching
 * line with getCalendar. They return early once a line's timestamp passes the stop bound. An
 * exception while reading a day's file is logged, and the rest of that file is skipped.
 */
package com.garderel.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeckoLogReader {
	
	/**
	 * Markers are matched as case-sensitive substrings anywhere in a line.
	 */
	private static final String RESTART_KEYWORD = "loop end";
	private static final String BACKFILL_COMPLETE_KEYWORD  = "Start storeFile";
	private static final String BACKFILL_FAILED_KEYWORD = "backfill fail";
	private static final String LOGS_DIR = "log/";
	
	private String logPath;

	public GeckoLogReader(String geckoPath) {
		// The log directory is the given path plus a separator plus "log/", so "/x" gives
		// "/x/log/".
		logPath = geckoPath + File.separator + LOGS_DIR;
	}
	
	/**
	 * Returns one tuple per run of restart lines in the same clock hour, in file order. A later
	 * match in the same hour as the last tuple increments it; an hour that recurs after a
	 * different hour starts a new tuple.
	 */
	public LinkedList<CalIntTuple> getReconnectsPerHour(String site, SeisCalendar start, SeisCalendar end) {
		LinkedList<CalIntTuple> tallies = new LinkedList<CalIntTuple>();
		CalIntTuple tally = null;
		
		//Starts at the beginning of the day
		SeisCalendar day = new SeisCalendar(start);
		// The scan starts at midnight so the whole first day's file is read; lines before start
		// are filtered out further down.
		day.setHour(0);
		day.setMinute(0);
		
		SeisCalendar stop = new SeisCalendar(end);
		// The bound is end moved up one hour with minutes zeroed, so an end of 14:25 gives a stop
		// in the 15:00 minute and the end's own hour is fully counted.
		stop.addHours(1);
		stop.setMinute(0);
		


		// Because day sits at midnight and stop is later, the end's day is always visited.
		while (day.before(stop) ) {

			File logFile = getLogFile(site, day);
			if (logFile != null) {
				try {
					try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
						String line = br.readLine();
						while (line != null) {
							if (line.contains(RESTART_KEYWORD)) {
								SeisCalendar cal = getCalendar(line, day);
								// Returning here skips all later days, which relies on timestamps
								// rising through each file and across days.
								if (cal != null && cal.after(stop)) {
									return tallies;
								} else if (cal != null && cal.after(start)) {
									// The tally survives across days, so a run in the same hour
									// that spans files keeps counting into one tuple.
									if (tally != null && tally.isSameHour(cal)) {
										tally.inc();
									} else {
										tally = new CalIntTuple(cal);
										// Zeroing minute and second turns the tuple's calendar
										// into an hour bucket, which later lines compare against
										// with isSameHour.
										tally.cal.setMinute(0);
										tally.cal.setSecond(0);
										tally.inc();
										tallies.add(tally);
									}
								}
							}
							line = br.readLine();
						}
					}
				} catch (Exception ex) {
					// The exception ends only the current day's file; the loop still moves on to
					// the next day.
					Logger.getLogger(GeckoLogReader.class.getName()).log(Level.SEVERE, null, ex);
				}
			
			}
			day.addDays(1);
		}
		return tallies;
	}

	/**
	 * Collects a status for every complete or failed line up to stop. Unlike getReconnectsPerHour,
	 * lines on the first day earlier than start are kept.
	 */
	public ArrayList<KelunjiBackfillStatus> getCompletedBackfills(String site, String serial, SeisCalendar start, SeisCalendar end) {
		System.out.println("Start getCompletedBackfills " + site + "." + serial + " " + start + "  " + end);
		ArrayList<KelunjiBackfillStatus> completed = new ArrayList<KelunjiBackfillStatus>();
		SeisCalendar day = new SeisCalendar(start);
		day.setHour(0);
		day.setMinute(0);
		
		SeisCalendar stop = new SeisCalendar(end);
		stop.addHours(1);
		stop.setMinute(0);
		
		while (day.before(stop) ) {
			File logFile = getLogFile(site, day);
			if (logFile != null) {
				System.out.println("Daily LogFile=" + logFile.getPath());
				try {
					try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
						String line = br.readLine();
						while (line != null) {
							if (line.contains(BACKFILL_COMPLETE_KEYWORD) || line.contains(BACKFILL_FAILED_KEYWORD)) {
								SeisCalendar cal = getCalendar(line, day);
								String calstr = "nulll";
								if (cal != null) calstr = cal.getDateTimeText(0);
								if (cal != null) {
									if (cal.after(stop)) {
										return completed;
									} else {
										// Finds the first "yyyy-MM-dd HHmm" text in the line, such
										// as "2019-04-15 0130", and uses it as the backfilled
										// minute. The line's own leading timestamp is used only
										// for the stop check.
										String regexDate = "\\d\\d\\d\\d-\\d\\d-\\d\\d\\s\\d\\d\\d\\d";
										Pattern pattern = Pattern.compile(regexDate);
										Matcher matcher = pattern.matcher(line);
										String date = null;
										if (matcher.find()) {
											date = matcher.group(0);
										}
										if (date != null) {
											System.out.println("Completed Date found:" + date + "  From:" + line);
											SeisCalendar reqMinute = new SeisCalendar(date);
											// Each status starts as a request and is then marked.
											// If a line holds both markers, failed wins because it
											// is set last.
											KelunjiBackfillStatus status = new KelunjiBackfillStatus(site, serial, reqMinute);
											if (line.contains(BACKFILL_COMPLETE_KEYWORD)) {
												System.out.println("completed");
												status.setCompleted();
											}
											if (line.contains(BACKFILL_FAILED_KEYWORD)) {
												System.out.println("failed");
												status.setFailed();
											}
											completed.add(status);
										} else {
											System.out.println("ugh date is NULL");
										}
										
									}
								}
							}
							line = br.readLine();
						}
					}
				} catch (Exception ex) {
					Logger.getLogger(GeckoLogReader.class.getName()).log(Level.SEVERE, null, ex);
				}
			
			}
			day.addDays(1);
		}
		return completed;
	}

	/**
	 * Parses a line's leading timestamp, returning null when SeisCalendar rejects the text with
	 * NumberFormatException. Callers skip lines that give null.
	 */
	private SeisCalendar getCalendar(String line, SeisCalendar day) {
		SeisCalendar cal = null;
		String time = line.substring(0, 15 );
		
		// A line starting with "20" carries a full stamp in its first 15 characters, such as
		// "20190415 010101". Otherwise the first 6 characters are a time, prefixed by the day's
		// date text with no separator.
		if (line.startsWith("20") == false) {
			time = day.getDateText("") + " " + line.substring(0,  6);
		}
		
		try {
			cal = new SeisCalendar(time);
		} catch (java.lang.NumberFormatException e) {
			return null;
		}
		return cal;
	}

	
	/**
	 * Returns the first file in the log directory whose name starts with "log.YYYYMMDD.SITE.". It
	 * returns null when the directory is missing or no name matches.
	 */
	private File getLogFile(String site, SeisCalendar day) {
	
		// Month and day are zero-padded, so day 5 of month 4 for site ERING gives
		// "log.20190405.ERING.".
		String start = String.format("log.%d%02d%02d.%s.", day.getYear(),day.getMonth(),day.getDay(), site);
		File dir = new File(logPath);
		System.out.println("logPath=" + logPath + "  start=" + start);
		
		if (dir.exists() ==  true ) {
			File [] allFiles = dir.listFiles();
		
			for (File f : allFiles) {
				String name = f.getName();
				if (name.startsWith(start)) {
					// Names containing "minu" or "trig" share the prefix but are passed over. The
					// first remaining match in listFiles order wins, and that order is unsorted.
					if (name.contains("minu") || name.contains("trig")) continue;
					System.out.println("Found logfile:" + f.getPath());
					return f;
				}
			}
		}
		System.out.println("Logfile NOT found");
		return null;
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		String l = "20190415 010101.249 00000000 LOOP START   203.0.113.138.37985_to_58772";
		// Counts reconnects for the past seven days for one site and prints each hour with its
		// count.
		GeckoLogReader r = new GeckoLogReader("/home/user/gecko/");
		SeisCalendar s = new SeisCalendar();
		s.addDays(-7);
		SeisCalendar e = new SeisCalendar();
		LinkedList<CalIntTuple> restartsPerHour = r.getReconnectsPerHour("ERING", s, e);
		for (CalIntTuple pair : restartsPerHour) {
			System.out.println(pair.cal + ": " + pair.count);
		}
	}

	
}
