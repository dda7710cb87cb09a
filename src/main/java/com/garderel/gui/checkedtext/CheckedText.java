/*
 * Provides a text field that checks its contents on every edit and shows the result in its
 * colours. Its document passes each inserted chunk through filter, inserts the result, cuts the
 * text to the maximum length and then calls test(); removals also call test(). Subclasses override
 * filter and test(String), and may set fFailureReason when they reject text. Focus gain selects
 * the whole text.
 */
package com.garderel.gui.checkedtext;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class CheckedText extends JTextField implements KeyListener, FocusListener {
	
	boolean fIsOK = false;
	boolean fFirstTime = true;
	/**
	 * A negative value means no length limit; the default of -1 leaves the length unlimited.
	 */
	int fMaxChars = -1;
	String  fFailureReason = "";
	boolean fAllowNull = true;
	static Color GOODFORE, GOODBACK, BADFORE, BADBACK;
	
	static {
		GOODFORE = Color.black;
		GOODBACK = Color.white;
		BADFORE  = new Color(237,98,77);
		BADBACK  = Color.yellow.brighter().brighter();
	}

	public CheckedText(int cols) {
		super(cols);
		addKeyListener(this);
		addFocusListener(this);
		// This runs a subclass's test before that subclass's field initializers, so the first
		// colouring is based on default field values.
		test();
	}
	
	/**
	 * Called by the JTextField constructor, so every CheckedText edits through a CheckedDocument.
	 */
	protected Document createDefaultModel() {
		return new CheckedDocument(this);
	}

	/**
	 * Applies only from the next insert on, because trim runs only from insertString.
	 */
	public void setMaxChars(int num) {
		fMaxChars = num;
	}
	
	public void setAllowNull(boolean allow) {
		fAllowNull = allow;
		test();
	}
	
	/**
	 * The setText call re-enters insertString with the shortened text, which is then within the
	 * limit, so trim stops after one level.
	 */
	void trim() {
		if (fMaxChars >= 0) {
			String txt = getText();
			if (txt.length() > fMaxChars) {
				txt = txt.substring(0, fMaxChars);
				setText(txt);
			} 
		}
	}
	
	public String filter(String txt, int offset) {
		return txt;
	}

	public boolean test(String txt) {
		return true;
	}
	
	/**
	 * Combines the subclass check with the empty-text rule: when empty text is not allowed, ""
	 * fails whatever test(String) returned.
	 */
	public final void test() {
		String txt = super.getText();
		boolean ok = test(txt);
		if (fAllowNull == false && (txt == null || txt.length() == 0)) {
			ok = false;
		}
		drawNice(ok);
	}
	
	public String getFailureReason() {
		return fFailureReason;
	}
	
	public boolean isOK() {
		return fIsOK;
	}
	
	void drawNice(boolean ok) {
		// Skips repainting when the state is unchanged, except on the first call, so the colours
		// are always set once at construction.
		if ( (ok && fIsOK) || (!ok && !fIsOK) ) { 
			if (fFirstTime == false) {
				return;
			}
		}
		fFirstTime = false;
		fIsOK = ok;
		if (fIsOK) {
			// The failure reason is cleared only when the state turns good, not when it stays bad.
			fFailureReason = "";
			setForeground(GOODFORE);
			setBackground(GOODBACK);
		} else {
			setForeground(BADFORE);
			setBackground(BADBACK);
		}
	}

	class CheckedDocument extends PlainDocument {

		CheckedText fText = null;
		
		public CheckedDocument(CheckedText txt) {
			fText = txt;
		}
		

		/**
		 * A null string is ignored; otherwise the filtered text is inserted at the original
		 * offset, so filter gets the document position and can judge characters by where they
		 * land.
		 */
		public void insertString(int offs, String str, AttributeSet a) 
				       													throws BadLocationException {
			if (str == null) { 
				return;
			}
			String filtered = fText.filter(str, offs);
			super.insertString(offs, filtered, a);
			fText.trim();
			fText.test();
		}

		protected void postRemoveUpdate(AbstractDocument.DefaultDocumentEvent chng){
			super.postRemoveUpdate(chng);
			fText.test();
		}
	}
	
	/**
	 * Returns null rather than text that failed the last check.
	 */
	public String getTextIfOK() {
		if (isOK()) {
			return getText();
		} else {
			return null;
		}
	}
		

	// KeyListener methods
	public void    keyPressed(KeyEvent e) {
	}

	public void    keyTyped(KeyEvent e) {
		
	}

	public void    keyReleased(KeyEvent e) {
	}
	
	// FocusListener methods
	public void focusGained(FocusEvent e) {
		selectAll();
	}
	public void focusLost(FocusEvent e) {
	}

}
