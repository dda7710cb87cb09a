/*
 * Edits a time as four digits, two for the hour and two for the minute, limited to 4 characters.
 */
package com.garderel.gui.checkedtext;

import com.garderel.util.SeisFormat;

public class HourMinuteTextField extends CheckedText {
	
	public HourMinuteTextField(int cols) {
		super(cols);
		setMaxChars(4);
	}

	public void setHourMinute(int hour, int minute) {
		SeisFormat f = new SeisFormat("%02d");
		// Concatenates the hour and the minute, each formatted with a two-digit pattern, into the
		// four-character form that test and the getters expect.
		String txt = f.form(hour) + f.form(minute);
		setText(txt);
	}
	
	/**
	 * Returns 0 when the field is not OK, so 0 cannot be told apart from midnight without calling
	 * isOK.
	 */
	public int getHour() {
		if (isOK()) {
			String s = getText().substring(0,2);
			return Integer.parseInt(s);
		}
		return 0;
	}

	public int getMinute() {
		if (isOK()) {
			String s = getText().substring(2,4);
			return Integer.parseInt(s);
		}
		return 0;
	}

	public boolean test(String txt) {
		if (txt.length() != 4) {
			return false;
		}
		
		String hourStr = txt.substring(0,2);
		String minuteStr = txt.substring(2,4);
		
		int hour = Integer.parseInt(hourStr);
		int minute = Integer.parseInt(minuteStr);
		if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
			return false;
		}
		return true;
	}
	
	/**
	 * Digits are checked by their position in the document: the hour's first digit must be 0 to 2
	 * and the minute's first digit 0 to 5. For example, "7" typed at the start is dropped, while
	 * "29" passes the filter and then fails test because 29 is above 23.
	 */
	public String filter(String txt, int offset) {
		String txt2 = "";
			
		for (int i=0; i<txt.length(); i++) {
			char c = txt.charAt(i);
			
			if (Character.isDigit(c)) {
				int n = Integer.parseInt("" + c);
				if (offset+i == 0) {
					if (n <= 2) {
						txt2 += c;
					} 
				} else if (offset + i == 2) {
					if (n <= 5) {
						txt2 += c;
					}
				} else {
					txt2 += c;
				}
				
			}
		}
		return txt2;
	}

}
