package com.garderel.eqwave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.sud.SUDS;
import com.garderel.seismology.Arrival;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.Waveform;
import com.garderel.wavegui.ChannelPanel;
import com.garderel.wavegui.SiteDataSetPanel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Waves from its own start and window, under a display (Xvfb in CI): batch conversion, merge,
 * the wave display, its filter and zero correction, and picking.
 */
class WavesTest {

	static final SeisCalendar START = new SeisCalendar("2024-03-01 10:00:00");

	@TempDir
	Path tmp;

	/** Two sites of three 20 s, 100 samples/s velocity channels (sums of sines), with a DC offset. */
	static SiteDataSet sine(float dc, int startSecond) {
		SiteDataSet sds = new SiteDataSet("");
		for (String site : new String[] { "AAA", "BBB" }) {
			SiteData sd = new SiteData(site);
			ChannelSet cs = new ChannelSet("");
			sd.addChild(cs);
			for (String name : new String[] { "HHZ", "HHN", "HHE" }) {
				Channel c = Channel.makeSine(1000, 1, 100, 20, 2);
				c.setName(name);
				cs.addChild(c);
				Waveform w = c.getWaveform();
				for (int i = 0; i < w.getNumSamples(); i++) {
					w.setSample(i, w.getSample(i) + dc);
				}
				c.moveTime(START.getMillisec() + startSecond * 1000L - c.getStartCalendar().getMillisec());
			}
			sds.addChild(sd);
		}
		return sds;
	}

	File write(SiteDataSet sds, String name) throws Exception {
		File f = tmp.resolve(name).toFile();
		f.getParentFile().mkdirs();
		new SUDS().write(sds, f);
		return f;
	}

	static List<ChannelPanel> panels(SiteDataSetPanel p) {
		List<ChannelPanel> list = new ArrayList<>();
		for (ChannelPanel c : p.getChannelPanels()) {
			if (c != null) {
				list.add(c);
			}
		}
		return list;
	}

	@Test
	void batchConversionWritesTheNamedFormat() throws Exception {
		SiteDataSet sds = sine(0, 0);
		File in = write(sds, "in/a.dmx");
		File out = tmp.resolve("out").toFile();
		out.mkdirs();
		new EqWaveApp(true, new String[] { in.getPath(), out.getPath(), "seed", "src" }).run();
		File[] written = out.listFiles();
		assertEquals(1, written.length);
		assertTrue(written[0].getName().endsWith(".ms"), written[0].getName());
		SiteDataSet back = WaveFormat.findSiteDataSet(written[0]);
		SiteDataSet orig = WaveFormat.findSiteDataSet(in);
		assertEquals(orig.getChannelsNoSort().size(), back.getChannelsNoSort().size());
		assertEquals(orig.getChannelsNoSort().get(0).getNumSamples(), back.getChannelsNoSort().get(0).getNumSamples());
	}

	@Test
	void mergeJoinsTwoFilesIntoOne() throws Exception {
		File a = write(sine(0, 0), "a.dmx");
		File b = write(sine(0, 20), "b.dmx");
		EqWaveApp app = new EqWaveApp(false, null);
		SiteDataSet merged = app.merge(app.merge(null, a), b);
		File out = new File(merged.getFilename() + ".dmx");
		try {
			app.doMerge(new String[] { a.getPath(), b.getPath() });
			assertTrue(out.exists());
			SiteDataSet back = WaveFormat.findSiteDataSet(out);
			Channel c = back.getChannelsNoSort().get(0);
			assertEquals(40.0, (c.getStopCalendar().getMicrosec() - c.getStartCalendar().getMicrosec()) / 1e6, 0.1);
		} finally {
			out.delete();
		}
	}

	@Test
	void windowShowsOnePanelPerChannelAndPicksArrivals() throws Exception {
		SiteDataSet sds = sine(0, 0);
		File f = write(sds, "w.dmx");
		WaveFrame[] frame = new WaveFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = WaveFrame.get(null, false, new EqWaveProps(), null);
			frame[0].setSize(1200, 700);
			frame[0].setVisible(true);
			frame[0].open(f);
		});
		SiteDataSetPanel p = frame[0].getWavePanel();
		List<ChannelPanel> pans = panels(p);
		assertEquals(sds.getChannelsNoSort().size(), pans.size());

		// A click on the wave places the cursor; the P key picks there.
		SwingUtilities.invokeAndWait(() -> {
			ChannelPanel pan = pans.get(0);
			int x = (int) pan.timeToX(new SeisCalendar("2024-03-01 10:00:05"));
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
				pan.dispatchEvent(new MouseEvent(pan, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
						x, 20, 1, false, MouseEvent.BUTTON1));
			}
			frame[0].getRootPane().getActionMap().get("P")
					.actionPerformed(new ActionEvent(frame[0], ActionEvent.ACTION_PERFORMED, "P"));
		});
		List<Arrival> arrs = new ArrayList<>(pans.get(0).getChannel().getSite().getArrivals());
		assertEquals(1, arrs.size());
		assertEquals("P", arrs.get(0).getPhaseName());
		assertEquals(5.0, (arrs.get(0).getTime().getMicrosec()
				- START.getMicrosec()) / 1e6, 0.2);
		SwingUtilities.invokeAndWait(() -> frame[0].dispose());
	}

	@Test
	void zeroCorrectionAndFilterChangeTheDrawnWave() throws Exception {
		SiteDataSet sds = sine(800, 0);
		SiteDataSetPanel p = new SiteDataSetPanel();
		p.setStaLtaProps(new com.garderel.wave.SiteProps(new EqWaveProps()));
		p.setZeroCorrectionMode(1);
		p.setSiteDataSet(sds, SiteDataSetPanel.BY_LOCATION, false);
		p.setSize(1000, 400);
		ChannelPanel pan = panels(p).get(0);

		// No correction: the mean of the wave (its offset) lies above the zero line.
		float offset = pan.getMainWave().fWave.getZeroOffset();
		assertTrue(pan.getYZero() - pan.ampToY(offset) > 5, "offset drawn above zero");

		// Correction over all the data: the wave is centred on the zero line.
		sds.clearFilteredWaves();
		p.setZeroCorrectionMode(3);
		p.setWaveDisplayParams();
		float mean = pan.getMainWave().fWave.getZeroOffset() - pan.getZeroCorrection();
		assertEquals(pan.getYZero(), pan.ampToY(mean), 2f);

		// A low pass below the higher harmonics lowers the peak that is drawn, in the filter's colour.
		float before = pan.getWavePeakCounts();
		p.filter(0f, 1.5f, 4, 1);
		assertNotNull(pan.getMainWave());
		assertTrue(pan.getWavePeakCounts() < 0.7f * before, before + " -> " + pan.getWavePeakCounts());
		assertEquals(pan.getMainWaveColor(), pan.getMainWave().getColor());
	}
}
