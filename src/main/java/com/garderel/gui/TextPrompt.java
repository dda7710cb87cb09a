package com.garderel.gui;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * A prompt shown inside an empty text component, such as "File Filter". It is a label laid over
 * the component and hidden as soon as the component holds text (or, depending on Show, has or
 * lacks the focus).
 */
public class TextPrompt extends JLabel implements FocusListener, DocumentListener {

	public enum Show {
		ALWAYS, FOCUS_GAINED, FOCUS_LOST
	}

	private final JTextComponent _component;
	private Show _show = Show.ALWAYS;

	public TextPrompt(String prompt, JTextComponent comp) {
		super(prompt);
		_component = comp;
		setFont(comp.getFont());
		setForeground(comp.getForeground());
		setBorder(new EmptyBorder(comp.getInsets()));
		setHorizontalAlignment(JLabel.LEADING);
		comp.addFocusListener(this);
		comp.getDocument().addDocumentListener(this);
		comp.setLayout(new BorderLayout());
		comp.add(this);
		checkForPrompt();
	}

	public void setShow(Show show) {
		_show = show;
		checkForPrompt();
	}

	private void checkForPrompt() {
		if (_component.getDocument().getLength() > 0) {
			setVisible(false);
		} else if (_component.hasFocus()) {
			setVisible(_show != Show.FOCUS_LOST);
		} else {
			setVisible(_show != Show.FOCUS_GAINED);
		}
	}

	@Override
	public void focusGained(FocusEvent e) {
		checkForPrompt();
	}

	@Override
	public void focusLost(FocusEvent e) {
		checkForPrompt();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		checkForPrompt();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		checkForPrompt();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
	}
}
