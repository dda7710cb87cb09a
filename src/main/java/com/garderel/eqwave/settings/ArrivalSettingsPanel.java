/*
 * Lets the user edit the arrival phase options as free text: the constructor places a bold heading
 * over a 20-row text area, setFields copies the stored text into it, and updatePrefs writes the
 * edited text back to the shared prefs object.
 */
package com.garderel.eqwave.settings;

import com.garderel.eqwave.EqWaveProps;
import com.garderel.wave.SiteProps;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class ArrivalSettingsPanel extends SettingsPanel {
	private final JLabel titleLable = new JLabel(TITLE);
	private final JTextArea arrivalText = new JTextArea(20, 20);

	private static final String TITLE = "Include the following arrival phase options:";

	private void buildDialog() {
		Font f = titleLable.getFont();
		// Keeps the label's own font face and size, only switching it to bold.
		f = new Font(f.getName(), Font.BOLD, f.getSize());
		titleLable.setFont(f);
		titleLable.setBorder(new EmptyBorder(5, 5, 10, 0));
		outer.add(titleLable);
		outer.add(arrivalText);
	}

	@Override
	void setFields() {
		arrivalText.setText(fPrefs.getArrivalPhaseText());
	}

	@Override
	void updatePrefs() {
		fPrefs.setArrivalPhaseList(arrivalText.getText());
	}

	public ArrivalSettingsPanel(EqWaveProps prefs, SiteProps siteProps) {
		super(prefs, siteProps);
		buildDialog();
	}
}
