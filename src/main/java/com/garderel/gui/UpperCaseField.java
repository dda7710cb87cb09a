package com.garderel.gui;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A text field that turns whatever is typed or set into upper case.
 */
public class UpperCaseField extends JTextField {

	public UpperCaseField(int columns) {
		super(columns);
	}

	@Override
	protected Document createDefaultModel() {
		return new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				super.insertString(offs, str == null ? null : str.toUpperCase(), a);
			}
		};
	}
}
