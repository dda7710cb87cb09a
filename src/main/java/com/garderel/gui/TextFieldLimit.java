package com.garderel.gui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document that holds at most a given number of characters; text typed or pasted past the
 * limit is cut off.
 */
public class TextFieldLimit extends PlainDocument {

	private final int _limit;

	public TextFieldLimit(int limit) {
		_limit = limit;
	}

	@Override
	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
		if (str == null) {
			return;
		}
		int room = _limit - getLength();
		if (room > 0) {
			super.insertString(offset, str.length() > room ? str.substring(0, room) : str, attr);
		}
	}
}
