/*
 * Shows two 0–100 sliders, one for zoom speed and one for horizontal scroll speed, each with an
 * italic hint naming its modifier key. The constructor creates the sliders before buildDialog
 * configures them and places them in the inherited grid. setFields loads the stored values into
 * the sliders, and updatePrefs writes the slider positions back.
 */
package com.garderel.eqwave.settings;

import com.garderel.eqwave.EqWaveProps;
import com.garderel.wave.SiteProps;

import java.awt.Dimension;
import java.awt.Font;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JSlider;

public class ControlsSettingsPanel extends SettingsPanel {
	private static final String SCROLLING = "Vertical Scroll Function:";
	private static final String ZOOM = "Zoom Speed:";
	private static final String SCROLLSPEED = "Horizontal Scroll Speed:";

	private JLabel fZoomLabel = new JLabel(ZOOM);
	private JLabel fScrollLabel = new JLabel(SCROLLSPEED);
	private JLabel fZoomHelpLabel = new JLabel("Hold the CONTROL key while scrolling to zoom");
	private JLabel fScrollHelpLabel = new JLabel("Hold the ALT key while scrolling to move the timeline");
	private JSlider fZoomSlider;
	private JSlider fScrollSlider;

	public ControlsSettingsPanel(EqWaveProps prefs, SiteProps siteProps) {
		super(prefs, siteProps);
		fZoomSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 0);
		fScrollSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 0);
		buildDialog();
	}

	private void buildDialog() {
		Font f = fScrollLabel.getFont();
		f = new Font(f.getName(), Font.BOLD, f.getSize());
		// The hint font is the bold font's face in italic, two points smaller, so a size of 12
		// becomes 10.
		Font h = new Font(f.getName(), Font.ITALIC, f.getSize() - 2);
		fScrollLabel.setFont(f);
		fZoomLabel.setFont(f);
		
		fZoomHelpLabel.setFont(h);
		fScrollHelpLabel.setFont(h);

		int row = 0;
		// Only the ends are labelled: 0 reads Slow and 100 reads Fast, in place of numeric labels.
		Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
		JLabel slow = new JLabel("Slow");
		JLabel fast = new JLabel("Fast");
		slow.setFont(h);
		fast.setFont(h);
		labelTable.put(0, slow);
		labelTable.put(100, fast);
		fZoomSlider.setMinorTickSpacing(10);
		// With a 0–100 range, a major spacing of 100 puts major ticks only at the two ends, while
		// minor ticks fall every 10, eleven in all.
		fZoomSlider.setMajorTickSpacing(100);
		fZoomSlider.setPaintTicks(true);
		fZoomSlider.setPaintLabels(true);
		fZoomSlider.setLabelTable(labelTable);
		// Fixes the width at 280 pixels but keeps the slider's own preferred height.
		fZoomSlider.setPreferredSize(new Dimension(280, (int) fZoomSlider.getPreferredSize().getHeight()));

		fScrollSlider.setMinorTickSpacing(10);
		fScrollSlider.setMajorTickSpacing(100);
		fScrollSlider.setPaintTicks(true);
		fScrollSlider.setPaintLabels(true);
		fScrollSlider.setLabelTable(labelTable);
		fScrollSlider.setPreferredSize(new Dimension(280, (int) fScrollSlider.getPreferredSize().getHeight()));
		// The zoom label and slider share row 0 and its hint takes row 1; the scroll group then
		// fills rows 2 and 3.
		addLeft(row, fZoomLabel);
		addRight(row++, fZoomSlider);
		addRight(row++, fZoomHelpLabel);
		// The negative top inset pulls the scroll rows up toward the zoom hint, and it stays in
		// effect for each add that follows.
		constraints.insets.top = -10;
		addLeft(row, fScrollLabel);
		addRight(row++, fScrollSlider);
		addRight(row++, fScrollHelpLabel);
		
	}

	@Override
	public void setFields() {
		fZoomSlider.setValue(fPrefs.getZoomSpeedSetting());
		fScrollSlider.setValue(fPrefs.getScrollSpeedSetting());
	}

	@Override
	public void updatePrefs() {
		fPrefs.setZoomSpeed(fZoomSlider.getValue());
		fPrefs.setHorizontalScrollSpeed(fScrollSlider.getValue());
	}

}
