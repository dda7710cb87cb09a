package com.garderel.wavegui;

import com.garderel.gui.DecimalFormatNumField;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * The FilterRangePanel is a GUI widget for editing a frequency range. The widget can
 * show the text labels "Filter" and "to". If the "Filter" label is not shown, only the
 * two entry fields, the "to" label and the units label are shown.
 */
public class FilterRangePanel extends JPanel implements MouseListener {
	/**
	 * Label text doubles as the units state: isHz compares the units label against HZ, so these
	 * strings must match what toggleHzSec writes.
	 */
	static private final String HZ = "Hz", SEC = "sec";
	DecimalFormatNumField fHighPassField = new DecimalFormatNumField(3, 4);
	DecimalFormatNumField fLowPassField = new DecimalFormatNumField(3, 4);
	JLabel fHighPassLabel = new JLabel();
	JLabel fLowPassLabel = new JLabel();
	JLabel fFilterLabel = new JLabel("Filter ");
	JLabel fToLabel = new JLabel("to");
	JHzLabel fLowHzLabel = new JHzLabel("Hz");
	boolean fEditable = false;
	boolean fSecondsEnabled = false;
	Font _font = null;

	/**
	 * Instantiate a new FilterRangePanel. Use the background and foreground colours. If
	 * showDetails is true, then the 'Filter' label is drawn and the entry fields get a
	 * black outline. If false, then just the entry fields and labels are drawn.
	 * 
	 * @param background draw outline colour
	 * @param foreground text colour
	 * @param editable if true, then the entry fields are shown
	 * @param font font for the labels and fields; if null, a bold version of the default
	 *        label font is used
	 * @param showDetails if true, then the "Filter" label is shown
	 * @param secondsEnabled if true, then the user can click on the hertz label and get
	 *        seconds
	 */
	public FilterRangePanel(Color background, Color foreground, boolean editable, Font font,
			boolean showDetails, boolean secondsEnabled) {
		// No vertical gap, so the panel is only as tall as its tallest field or label.
		FlowLayout flow = new FlowLayout();
		flow.setHgap(4);
		flow.setVgap(0);
		setLayout(flow);

		setBackground(background);

		// Without details, a 5-pixel border in the panel colour pads the fields so they blend into
		// the panel. With details, a 1-pixel black outline plus a 4-pixel left inset is used.
		if (!showDetails) {
			fHighPassField.setBorder(BorderFactory.createLineBorder(background, 5));
			fLowPassField.setBorder(BorderFactory.createLineBorder(background, 5));
		} else {
			CompoundBorder cb = BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(Color.black, 1), BorderFactory
							.createEmptyBorder(0, 4, 0, 0));
			fHighPassField.setBorder(cb);
			fLowPassField.setBorder(cb);
		}

		_font = font;
		if (_font == null) {
			_font = fHighPassLabel.getFont().deriveFont(Font.BOLD);
		}

		fHighPassField.setBackground(foreground);
		fHighPassLabel.setForeground(foreground);
		fLowPassLabel.setForeground(foreground);
		fFilterLabel.setForeground(foreground);
		fToLabel.setForeground(foreground);
		fLowHzLabel.setForeground(foreground);
		fHighPassLabel.setFont(_font);
		fLowPassLabel.setFont(_font);
		fFilterLabel.setFont(_font);
		fToLabel.setFont(_font);
		fLowHzLabel.setFont(_font);
		fHighPassField.setFont(_font);
		fLowPassField.setFont(_font);

		if (showDetails) {
			add(fFilterLabel);
		}

		add(fHighPassField);
		add(fHighPassLabel);
		add(fToLabel);
		add(fLowPassField);
		add(fLowPassLabel);
		add(fLowHzLabel);
		// The value labels start hidden and only the entry fields show. setHighPass and setLowPass
		// still update these labels.
		fHighPassLabel.setVisible(false);
		fLowPassLabel.setVisible(false);
		// A minimum of zero keeps entries non-negative, so the seconds conversion never inverts a
		// negative number.
		fHighPassField.setMin(0.0);
		fHighPassField.setValue(0.);
		fLowPassField.setMin(0.0);
		fLowPassField.setValue(0.);
		fLowPassField.setHorizontalAlignment(DecimalFormatNumField.RIGHT);
		fHighPassField.setHorizontalAlignment(DecimalFormatNumField.RIGHT);
		fLowHzLabel.setBorder(new EmptyBorder(0, 1, 0, 0));
		// These calls run after every component is added, because setEditable toggles visibility
		// on the added fields and labels.
		setEditable(editable);
		setSecondsEnabled(secondsEnabled);
		setColumns(3);
	}

	/**
	 * Returns the on-screen y of the "Filter" label's top edge while that label is showing, and 0
	 * otherwise.
	 */
	public int textBaseline() {
		int yy = 0;
		if (fFilterLabel.isShowing()) {
			yy = (int) fFilterLabel.getLocationOnScreen().getY();
		}
		return yy;
	}

	protected void paintComponent(Graphics g) {
		int width = getWidth();
		int height = getHeight();

		Graphics2D graphics = (Graphics2D) g;
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setColor(getBackground());
		// Fills a rounded rectangle with 16-pixel corner arcs in the panel colour.
		graphics.fillRoundRect(0, 0, width - 1, height - 1, 16, 16);
		graphics.setStroke(new BasicStroke());
	}

	/**
	 * Clear the two labels attached to the entry fields, showing placeholder dashes.
	 */
	public void clear() {
		// Only the labels change. The entry field values are left as they are.
		fHighPassLabel.setText("  ---");
		fLowPassLabel.setText("  ---");
	}

	/** Store a new high pass filter frequency and write it out in the label. */
	public void setHighPass(float hz) {
		fHighPassField.setValue(isHz(fLowHzLabel) ? hz : 1.0 / hz);
		fHighPassLabel.setText(Float.toString(hz));
		fHighPassLabel.revalidate();
	}

	/**
	 * Set number of decimal places when entering a number. If only integers are expected,
	 * then you might specify "0". For incremental values like 0.5, 0.25, etc, you might
	 * specify 2.
	 */
	public void setDecPlaces(int places) {
		fHighPassField.setDecPlaces(places);
		fLowPassField.setDecPlaces(places);
	}

	/** Set the width of the text fields */
	final public void setColumns(int columns) {
		fHighPassField.setColumns(columns);
		fLowPassField.setColumns(columns);
	}

	/**
	 * Retrieve the current high pass frequency in hertz. If the units are seconds, the
	 * entered value is converted to hertz.
	 */
	public float getHighPass() {
		// Both fields share the single units label fLowHzLabel. For example, 0.5 entered in
		// seconds returns 2.0 Hz, and 0 entered in seconds returns Infinity.
		double val = fHighPassField.getValue();
		if (!isHz(fLowHzLabel)) {
			val = 1.0 / val;
		}
		return (float) val;
	}

	/** Store a new low pass filter frequency and write it out in the label. */
	public void setLowPass(float hz) {
		// The field value is stored as given. Before the units reset to HZ, a high-pass value
		// shown in seconds is converted back to hertz.
		if (!isHz(fLowHzLabel)) {
			fHighPassField.setValue(1.0 / fHighPassField.getValue());
		}
		fLowPassField.setValue(hz);
		// Update the label. The units label is reset to Hz
		fLowPassLabel.setText(Float.toString(hz));
		fLowPassLabel.revalidate();
		fLowHzLabel.setText(HZ);
	}

	/**
	 * Retrieve the current low pass frequency in hertz. If the units are seconds, the
	 * entered value is converted to hertz.
	 */
	public float getLowPass() {
		double val = fLowPassField.getValue();
		if (!isHz(fLowHzLabel)) {
			val = 1.0 / val;
		}
		return (float) val;
	}

	/**
	 * Set whether the entry fields, the "to" label and the units label should be visible.
	 */
	final public void setEditable(boolean editable) {
		fHighPassField.setVisible(editable);
		fLowPassField.setVisible(editable);
		fToLabel.setVisible(editable);
		fLowHzLabel.setVisible(editable);
		fEditable = editable;
	}

	/**
	 * Clicking the units label toggles units only when this is enabled. When disabled, isHz always
	 * reports hertz, whatever the label says.
	 */
	final public void setSecondsEnabled(boolean enabled) {
		fSecondsEnabled = enabled;
		if (enabled) {
			fLowHzLabel.removeMouseListener(this);
			fLowHzLabel.addMouseListener(this);
		}
	}

	/** Query whether the entry fields are shown or not. */
	public boolean getEditable() {
		return fEditable;
	}

	/** Set whether the "Filter" label should be shown. */
	public void showFilterLabel(boolean show) {
		fFilterLabel.setText(show ? "Filter" : "");
	}

	public void showHighHzLabel(boolean show) {

	}

	/**
	 * Query whether units are Hertz or seconds.
	 * 
	 * @return true if Hertz, false if seconds
	 */
	public boolean isHz(JLabel unitsLabel) {
		// With seconds disabled, the label text is ignored and hertz is assumed.
		if (!fSecondsEnabled) {
			return true;
		}
		return unitsLabel.getText().equals(HZ);
	}

	/** Toggle between hertz and seconds for the range fields. */
	public void toggleHzSec(JLabel unitsLabel, DecimalFormatNumField field1,
			DecimalFormatNumField field2) {
		if (fSecondsEnabled) {
			String newUnits = HZ;
			if (isHz(unitsLabel)) {
				newUnits = SEC;
			}

			unitsLabel.setText(newUnits);
			// Now update the entry fields with the inverses

			double val = field1.getValue();
			// A field holding 0 becomes Infinity here.
			field1.setValue(1.0 / val);
			val = field2.getValue();
			field2.setValue(1.0 / val);
		}
	}

	/** Called when the hertz label is clicked on. */
	public void mouseClicked(MouseEvent me) {
		Object source = me.getSource();
		if (source == fLowHzLabel) {
			toggleHzSec(fLowHzLabel, fLowPassField, fHighPassField);
		}
	}

	/** Required MouseListener interface */
	public void mousePressed(MouseEvent me) {
	}

	/** Required MouseListener interface */
	public void mouseReleased(MouseEvent me) {
	}

	/** Required MouseListener interface */
	public void mouseEntered(MouseEvent me) {
	}

	/** Required MouseListener interface */
	public void mouseExited(MouseEvent me) {
	}

	/**
	 * The JHzLabel is a JLabel whose preferred size is always that of the seconds text,
	 * so that the fields don't flitter as you click and the units change.
	 */
	private static class JHzLabel extends JLabel {
		public JHzLabel(String txt) {
			super(txt);
		}

		/**
		 * Replace the preferred size of the hertz label with the size that it will be when
		 * it shows seconds. This stops the GUI from flittering when clicking the units.
		 */
		public Dimension getPreferredSize() {
			String txt = getText();
			setText(SEC);
			Dimension preferred = super.getPreferredSize();
			setText(txt);
			return preferred;
		}
	}
}
