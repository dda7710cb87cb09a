/*
 * Shows everything written to System.out and System.err in a scrolling text area while still
 * copying it to the original standard output. The constructor replaces both streams with one
 * PrintStream over a tee; the nested stream gathers bytes into lines and appends each finished
 * line on the Swing event thread, and showFrame builds a hide-on-close window once and reuses it.
 */
package com.garderel.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

import org.apache.commons.io.output.TeeOutputStream;

public class SystemOutPanel extends JPanel {

	public class TextAreaOutputStream extends OutputStream {


		private final JTextArea textArea;
		private final StringBuilder sb = new StringBuilder();

		public TextAreaOutputStream(JTextArea textArea) {
			this.textArea = textArea;
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}

		// redirects data to the text area
		@Override
		public void write(int b) throws IOException {
			// re-routes a byte to the buffer
			if (b == 13) {
				// Ignore carriage return.
				return;
			}
			// Carriage returns were dropped above, so CRLF and LF endings both give a single line.
			if (b == 10) {
				// Newline. Dump text to the text area.
				final String text = sb.toString() + "\n";
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						final int maxlen = 50000;
						textArea.append(text);
						String txt = textArea.getText();
						if (txt.length() > maxlen) {
							// Keeps the newer half: text of 50040 characters is cut to its last
							// 25040.
							String trimmed = txt.substring(maxlen / 2);
							textArea.setText(trimmed);
						}
					}

				});
				sb.setLength(0);
				return;
			}
			sb.append((char)b);
		}
	}

	private JFrame _frame = null;
	private final JTextArea textArea = new JTextArea(28, 120);
	private final TextAreaOutputStream _taos = new TextAreaOutputStream(textArea);
	/**
	 * Field initialisers run before the constructor replaces System.out, so the tee keeps the
	 * original stream and does not write back into itself.
	 */
	private final TeeOutputStream _tee = new TeeOutputStream(System.out, _taos);

	public SystemOutPanel() { // add the text area and redirect output to it
		this.setLayout(new BorderLayout());
		this.add(new JScrollPane(textArea,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		textArea.setFont(new Font("Monospaced", Font.PLAIN, 14));

		DefaultCaret caret = (DefaultCaret) textArea.getCaret();
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);        // Scroll to bottom automatically

		PrintStream ps = new PrintStream(_tee);
		System.setOut(ps);
		System.setErr(ps);
	}

	public void showFrame(Component parent) {
		if (_frame == null) {
			_frame = new JFrame("Output");
			_frame.addWindowListener(new WindowAdapter() {

				@Override
				public void windowClosing(WindowEvent we) {
					_frame.setVisible(false);						// just hide it
				}

			});
			_frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			_frame.getContentPane().add(this);
			_frame.pack();
			_frame.setLocationRelativeTo(parent);

		}

		_frame.setVisible(true);
		// Moves the caret to the end so the view opens on the latest output.
		textArea.setCaretPosition(Math.max(0, textArea.getDocument().getLength() - 1));
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				SystemOutPanel pan = new SystemOutPanel();
				pan.showFrame(null);
			}
		});
	}
}
