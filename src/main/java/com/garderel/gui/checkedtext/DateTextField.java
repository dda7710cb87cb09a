/*
 * Checks date or date-time text against an optional inclusive day range. Letters are dropped on
 * input; test parses with a reused calendar and records why text failed.
 */
package com.garderel.gui.checkedtext;

import com.garderel.util.SeisCalendar;

public class DateTextField extends CheckedText {
	
	SeisCalendar fStartCal = null;
	SeisCalendar fEndCal = null;
	SeisCalendar fTestingCal = null;
	boolean fAlreadyTesting = false;
	boolean fMustHaveMinutes = false; 
	
	public DateTextField(int cols) {
		super(cols);
	}

	public DateTextField(int cols, boolean mustHaveMinutes) {
		super(cols);
		fMustHaveMinutes = mustHaveMinutes;
	}

	public void setDate(SeisCalendar cal) {
		// The length limit is set after the text, so it does not trim this text and only limits
		// later inserts.
		String txt = cal.getDateText("-");
		setText(txt);
		setMaxChars(11);
	}

	public void setDateTime(SeisCalendar cal, boolean secs, int decPlaces) {
		String txt = cal.getDateTimeText("-", secs, decPlaces);
		setText(txt);
		setMaxChars(26);
	}

	public SeisCalendar getDate() {
		SeisCalendar cal = new SeisCalendar();
		String txt = getText();
		boolean ok = cal.parseDateTimeText(txt);
		if (ok) {
			return cal;
		}
		return null;
	}

	/**
	 * Moves the bound to the start of its day, so the whole start day is allowed.
	 */
	public void setStart(SeisCalendar cal) {
		fStartCal = new SeisCalendar(cal);
		fStartCal.setHour(0);
		fStartCal.setMinute(0);
		fStartCal.setSecond(0);
		fStartCal.setMillisecOfSecond(0);
	}
	
	/**
	 * Moves the bound to the last millisecond of its day, so the whole end day is allowed.
	 */
	public void setEnd(SeisCalendar cal) {
		fEndCal = new SeisCalendar(cal);
		fEndCal.setHour(23);
		fEndCal.setMinute(59);
		fEndCal.setSecond(59);
		fEndCal.setMillisecOfSecond(999);
	}
	
	/**
	 * Text shorter than 8 characters, or shorter than 13 when minutes are required, fails before
	 * parsing. The end bound is checked before the start bound, so text outside both ranges
	 * reports the end bound.
	 */
	public boolean test(String txt) {
		if (txt != null && txt.length() >= 8) {
			if (fMustHaveMinutes && txt.length() < 13) {
				return false;
			}
			// Created lazily and reused for every check, so it holds the most recently parsed
			// value.
			if (fTestingCal == null) {
				fTestingCal = new SeisCalendar();
			}
			boolean ok = fTestingCal.parseDateTimeText(txt, fMustHaveMinutes);
			if (ok == false) {
				fFailureReason = "Not a Date";
				return false;
			}
			if (fEndCal != null ) {
				if (fTestingCal.after(fEndCal)) {
					fFailureReason = "Date not allowed after " + fEndCal.getDateText("-");
					return false;
				}
			} 
			if (fStartCal != null ) {
				if (fTestingCal.before(fStartCal)) {
					fFailureReason = "Date not allowed before " + fStartCal.getDateText("-");
					return false;
				}
			}
			
			return true;
		}
		return false;
	}
	
	public String filter(String txt, int offset) {
		String txt2 = "";
		
		for (int i=0; i<txt.length(); i++) {
			char c = txt.charAt(i);
			int pos = i + offset;
			
			if (Character.isLetter(c)) {
				continue;
			}
			
			txt2 += c;
		}
		return txt2;
	}
}
