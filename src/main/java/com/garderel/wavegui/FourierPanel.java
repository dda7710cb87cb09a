package com.garderel.wavegui;

import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteDataSetUser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The spectrum pane below the waves: the Fourier spectrum (linear), the power spectral density
 * (log), or the PSD against the noise models, of the channel and time span selected in the wave
 * display, in the chosen units, up to the chosen frequency. A corner line can be dragged over it.
 * The drawing is done by FourierImage.
 */
public class FourierPanel extends JPanel implements ActionListener {

	public static final int LINEAR = 0;
	public static final int LOG = 1;
	public static final int MODEL = 2;
	static final String[] STATES = { "Linear", "Log", "Noise models" };
	static final String[] UNITS = { "Counts", "Displacement", "Velocity", "Acceleration" };

	final FourierImage fImage = new FourierImage();
	private FourierCornerLine fCornerLine = null;
	private final JComboBox<String> fStateCombo = new JComboBox<>(STATES);
	private final JComboBox<String> fUnitsCombo = new JComboBox<>(UNITS);
	private final FourierCombo fMaxHzCombo = new FourierCombo(0);
	private final JPanel fControls = new JPanel(new GridLayout(0, 1, 2, 2));

	private Channel fChannel = null;
	private SeisCalendar fStartCal = null;
	private SeisCalendar fStopCal = null;
	private SiteDataSetPanel fSdsPanel = null;
	private SiteDataSetUser fUser = null;
	private int fState = LINEAR;
	private boolean fDisplayed = false;
	private boolean fUpdating = false;

	public FourierPanel() {
		super(new BorderLayout());
		setBackground(Color.white);
		fControls.add(fStateCombo);
		fControls.add(new JLabel("Units"));
		fControls.add(fUnitsCombo);
		fControls.add(new JLabel("Max Hz"));
		fControls.add(fMaxHzCombo);
		JPanel east = new JPanel(new BorderLayout());
		east.add(fControls, BorderLayout.NORTH);
		add(east, BorderLayout.EAST);
		fStateCombo.addActionListener(this);
		fUnitsCombo.addActionListener(this);
		fMaxHzCombo.addActionListener(this);
	}

	/**
	 * Shows the spectrum of the channel between the times (the whole channel when they are null);
	 * a null channel clears the pane.
	 */
	public void setChannel(Channel chan, SeisCalendar start, SeisCalendar stop, SiteDataSetPanel sdsPanel) {
		boolean newChannel = chan != fChannel;
		fChannel = chan;
		fStartCal = start;
		fStopCal = stop;
		fSdsPanel = sdsPanel;
		fUpdating = true;
		if (chan != null && newChannel) {
			fUnitsCombo.setSelectedIndex(Math.max(0, Math.min(3, chan.getDisplayUnits())));
			fMaxHzCombo.setSamplesPerSec(chan.getIntSamplesPerSecond());
			fMaxHzCombo.setFrequency(chan.getIntSamplesPerSecond() / 2f);
		}
		fUpdating = false;
		transform();
	}

	private void transform() {
		fImage.setLog(fState != LINEAR);
		fImage.setHisto(fState == MODEL);
		fImage.setChannel(fChannel, fStartCal, fStopCal, getUnits());
		if (fChannel != null && (fDisplayed || isShowing())) {
			if (fStartCal == null) {
				fStartCal = fImage.fStartCal;
				fStopCal = fImage.fStopCal;
			}
			fImage.transform(getUnits());
			fImage.resetDisplayFrequencies();
			float maxHz = fMaxHzCombo.getFrequency();
			if (fState == LINEAR && maxHz > 0 && maxHz < fImage.fEndFrequency) {
				fImage.setFreqRangeHz(fImage.fStartFrequency, maxHz);
			}
		}
		repaint();
	}

	public Channel getChannel() {
		return fChannel;
	}

	public SeisCalendar getStartCal() {
		return fStartCal;
	}

	public SeisCalendar getStopCal() {
		return fStopCal;
	}

	/**
	 * The units of the spectrum: 0 counts, 1 displacement, 2 velocity, 3 acceleration.
	 */
	public int getUnits() {
		return fUnitsCombo.getSelectedIndex();
	}

	public void setDisplayed(boolean displayed) {
		fDisplayed = displayed;
		if (displayed) {
			transform();
		}
	}

	public void setSiteDataSetUser(SiteDataSetUser user) {
		fUser = user;
	}

	/**
	 * Linear (0), log (1) or noise models (2), as stored in the settings.
	 */
	public void setState(int state) {
		fState = Math.max(LINEAR, Math.min(MODEL, state));
		fUpdating = true;
		fStateCombo.setSelectedIndex(fState);
		fUpdating = false;
		transform();
	}

	public int getLinearLogOrModel() {
		return fState;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (fUpdating) {
			return;
		}
		if (e.getSource() == fStateCombo) {
			fState = fStateCombo.getSelectedIndex();
		}
		transform();
	}

	/**
	 * Draws the spectrum left of the controls; public, as a report paints it onto its page.
	 */
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		int w = getWidth() - (fControls.isShowing() ? fControls.getParent().getWidth() : 0);
		int h = getHeight();
		if (w < 60 || h < 50) {
			return;
		}
		if (fChannel == null) {
			g.setColor(Color.gray);
			g.drawString("Select a part of a wave with the right mouse button to see its spectrum", 10, 20);
			return;
		}
		BufferedImage img = fImage.makeImage(w, h);
		if (img != null) {
			g.drawImage(img, 0, 0, null);
			if (fState == LINEAR && fImage.getPeakAmp() > 0) {
				if (fCornerLine == null) {
					fCornerLine = new FourierCornerLine(this, fImage);
				}
				fCornerLine.init();
				fCornerLine.draw(g);
				fCornerLine.fPrevY = fCornerLine.fY;
				fCornerLine.fPrevX1 = fCornerLine.fX1;
				fCornerLine.fPrevX2 = fCornerLine.fX2;
			}
		}
	}
}
