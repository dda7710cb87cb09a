package com.garderel.gui;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A document filter that keeps a text field to a maximum number of characters.
 */
public class LimitDocumentFilter extends DocumentFilter {

	private final int _limit;

	public LimitDocumentFilter(int limit) {
		_limit = limit;
	}

	/**
	 * Installs a filter of the given length on the field's document.
	 */
	public static void setLimit(JTextField field, int maxChars) {
		((AbstractDocument) field.getDocument()).setDocumentFilter(new LimitDocumentFilter(maxChars));
	}

	@Override
	public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
		replace(fb, offset, 0, text, attr);
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		if (text == null) {
			text = "";
		}
		int room = _limit - (fb.getDocument().getLength() - length);
		if (room < text.length()) {
			text = text.substring(0, Math.max(0, room));
		}
		super.replace(fb, offset, length, text, attrs);
	}
}
