/*
 * Drives the wave viewer from end to end on synthetic data. `sine` builds two sites of three sine
 * channels, and `write` saves them as a SUDS file in the JUnit temp folder. Each test then either
 * calls the app's batch and merge entry points, opens the file in a `WaveFrame` through `show` and
 * works the window with Swing events, or uses a bare `SiteDataSetPanel`. Swing work runs inside
 * `invokeAndWait`; results that arrive later are polled with `waitFor` and then asserted. Modal
 * prompts are answered by the timer from `answering`, which clicks buttons that `findButton`
 * finds. Tests that change the default locale or the shared unit-shift mode set them back
 * afterwards.
 */
package com.garderel.eqwave;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderel.eqwave.settings.WavesSettingsDialog;
import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.csv.CsvResponseSpectra;
import com.garderel.fileformat.csv.CsvWaveFormat;
import com.garderel.fileformat.json.wave.JsonWaveFormat;
import com.garderel.fileformat.seed.MiniSeed;
import com.garderel.fileformat.seed.MiniSeedZip;
import com.garderel.fileformat.seg2.Seg2;
import com.garderel.fileformat.sud.SUDS;
import com.garderel.fileformat.textwave.TextWaveFormat;
import com.garderel.seismology.Arrival;
import com.garderel.sitestatus.SiteStatus;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.Waveform;
import com.garderel.wavegui.ChannelPanel;
import com.garderel.wavegui.SiteDataSetPanel;
import com.garderel.wavegui.WaveTitlePanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Waves from its own start and window, under a display (Xvfb in CI): batch conversion, merge,
 * the wave display, its filter and zero correction, and picking.
 */
class WavesTest {

	/**
	 * Every synthetic channel is moved to start here, so picks and spans are measured as offsets
	 * from this instant.
	 */
	static final SeisCalendar START = new SeisCalendar("2024-03-01 10:00:00");

	/**
	 * JUnit fills this with a fresh folder for each test and removes it afterwards, so the written
	 * files never collide between tests.
	 */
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
				// Adds the offset to every sample so the wave's mean sits at `dc`; the
				// zero-correction tests pass 800 to lift it well off the zero line.
				for (int i = 0; i < w.getNumSamples(); i++) {
					w.setSample(i, w.getSample(i) + dc);
				}
				// `moveTime` takes a shift in milliseconds, so the shift is the target start minus
				// the current start. With `startSecond` 20 the channel begins 20 s after START,
				// just where a set built with 0 ends, which is what the merge tests rely on.
				c.moveTime(START.getMillisec() + startSecond * 1000L - c.getStartCalendar().getMillisec());
			}
			sds.addChild(sd);
		}
		return sds;
	}

	/**
	 * Builds, sizes, shows and opens the frame on the event thread. The one-element array carries
	 * the frame out of the lambda, because a lambda can only capture effectively final locals.
	 */
	static WaveFrame show(File f) throws Exception {
		WaveFrame[] frame = new WaveFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = WaveFrame.get(null, false, new EqWaveProps(), null);
			frame[0].setSize(1200, 700);
			frame[0].setVisible(true);
			frame[0].open(f);
		});
		return frame[0];
	}

	/** The button or menu item with this text, menus included. */
	static AbstractButton findButton(Container c, String text) {
		// A JMenu keeps its items in its popup menu rather than among its components, so
		// `getMenuComponents` is needed for menu items to be searched at all.
		Component[] kids = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
		for (Component k : kids) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) {
				return (AbstractButton) k;
			}
			// The search is depth-first, so the first match in component order wins; the result is
			// null when no button or item has exactly this text.
			AbstractButton b = k instanceof Container ? findButton((Container) k, text) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	File write(SiteDataSet sds, String name) throws Exception {
		File f = tmp.resolve(name).toFile();
		// Creates the folders in names such as "in/a.dmx" or "f/a.dmx" before SUDS writes the
		// file.
		f.getParentFile().mkdirs();
		new SUDS().write(sds, f);
		return f;
	}

	static List<ChannelPanel> panels(SiteDataSetPanel p) {
		List<ChannelPanel> list = new ArrayList<>();
		// The panel's array can hold null slots; the list keeps only the real panels, in their
		// order.
		for (ChannelPanel c : p.getChannelPanels()) {
			if (c != null) {
				list.add(c);
			}
		}
		return list;
	}

	static void waitFor(int tries, BooleanSupplier done) throws InterruptedException {
		// Polls every 100 ms for up to `tries` checks, so 100 tries wait about 10 s at most. A
		// timeout is not a failure here; the caller's assertion that follows reports it.
		for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	void batchConversionWritesTheNamedFormat() throws Exception {
		SiteDataSet sds = sine(0, 0);
		File in = write(sds, "in/a.dmx");
		File out = tmp.resolve("out").toFile();
		out.mkdirs();
		// Arguments are the input file, the output folder, the format name "seed" and "src"; the
		// test expects exactly one file with the ".ms" extension.
		new EqWaveApp(true, new String[] { in.getPath(), out.getPath(), "seed", "src" }).run();
		File[] written = out.listFiles();
		assertEquals(1, written.length);
		assertTrue(written[0].getName().endsWith(".ms"), written[0].getName());
		SiteDataSet back = WaveFormat.findSiteDataSet(written[0]);
		SiteDataSet orig = WaveFormat.findSiteDataSet(in);
		// Compares the channel count and the first channel's sample count of the converted file
		// with those read from the source.
		assertEquals(orig.getChannelsNoSort().size(), back.getChannelsNoSort().size());
		assertEquals(orig.getChannelsNoSort().get(0).getNumSamples(), back.getChannelsNoSort().get(0).getNumSamples());
	}

	@Test
	void mergeJoinsTwoFilesIntoOne() throws Exception {
		File a = write(sine(0, 0), "a.dmx");
		File b = write(sine(0, 20), "b.dmx");
		EqWaveApp app = new EqWaveApp(false, null);
		// The app's own merge of a then b is run here only to learn the name that `doMerge` gives
		// its output. That output is the merged name plus ".dmx", and it is deleted in the finally
		// block whatever the outcome.
		SiteDataSet merged = app.merge(app.merge(null, a), b);
		File out = new File(merged.getFilename() + ".dmx");
		try {
			app.doMerge(new String[] { a.getPath(), b.getPath() });
			assertTrue(out.exists());
			SiteDataSet back = WaveFormat.findSiteDataSet(out);
			Channel c = back.getChannelsNoSort().get(0);
			// File a covers 0–20 s and b covers 20–40 s after START, so the joined channel spans
			// 40 s. The span is computed in microseconds, divided by 1e6 and allowed 0.1 s.
			assertEquals(40.0, (c.getStopCalendar().getMicrosec() - c.getStartCalendar().getMicrosec()) / 1e6, 0.1);
		} finally {
			out.delete();
		}
	}

	@Test
	void windowShowsOnePanelPerChannelAndPicksArrivals() throws Exception {
		SiteDataSet sds = sine(0, 0);
		File f = write(sds, "w.dmx");
		WaveFrame[] frame = { show(f) };
		// Waits up to about 10 s for focus, because the key event posted below only reaches a
		// focused window.
		waitFor(100, () -> frame[0].isFocused());
		SiteDataSetPanel p = frame[0].getWavePanel();
		List<ChannelPanel> pans = panels(p);
		// One panel per channel: 2 sites × 3 channels = 6.
		assertEquals(sds.getChannelsNoSort().size(), pans.size());

		// A click on the wave places the cursor and gives the keys the focus; the P key picks there.
		SwingUtilities.invokeAndWait(() -> {
			ChannelPanel pan = pans.get(0);
			// Finds the x of 5 s after START, then presses and releases button 1 there at y 20.
			int x = (int) pan.timeToX(new SeisCalendar("2024-03-01 10:00:05"));
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
				pan.dispatchEvent(new MouseEvent(pan, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
						x, 20, 1, false, MouseEvent.BUTTON1));
			}
		});
		// The key is posted to the system queue rather than dispatched directly, so focus handling
		// delivers it to whatever took the keys after the click.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(frame[0], KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), 0, KeyEvent.VK_P, 'p'));
		waitFor(100, () -> !pans.get(0).getChannel().getSite().getArrivals().isEmpty());
		// An empty `invokeAndWait` returns only after every event queued before it has run, so all
		// work following the pick is done before the arrivals are read.
		SwingUtilities.invokeAndWait(() -> { });
		// Takes a copy of the site's arrivals before the size, phase and time are checked.
		List<Arrival> arrs = new ArrayList<>(pans.get(0).getChannel().getSite().getArrivals());
		assertEquals(1, arrs.size());
		assertEquals("P", arrs.get(0).getPhaseName());
		// Pick time minus START, in seconds, must be 5 within 0.2 s.
		assertEquals(5.0, (arrs.get(0).getTime().getMicrosec()
				- START.getMicrosec()) / 1e6, 0.2);
		SwingUtilities.invokeAndWait(() -> frame[0].dispose());
	}

	@Test
	void aFolderOpenedFirstMergesIntoTheEmptyWindow() throws Exception {
		write(sine(0, 0), "f/a.dmx");
		write(sine(0, 20), "f/b.dmx");
		WaveFrame frame = show(tmp.resolve("f").toFile());
		// Each file holds the same 6 channel names, so 6 panels means the second file was joined
		// to the first file's channels rather than shown as 6 more.
		waitFor(100, () -> panels(frame.getWavePanel()).size() >= 6);
		assertEquals(6, panels(frame.getWavePanel()).size());
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	@Test
	void saveAsEachWritableFormatReadsBackAndKeepsTheDisplay() throws Exception {
		WaveFrame frame = show(write(sine(0, 0), "s.dmx"));
		// Each of these seven writers is used in turn to save the shown data, and its file is read
		// back.
		for (WaveFormat format : new WaveFormat[] { new SUDS(), new TextWaveFormat(), new CsvWaveFormat(),
				new JsonWaveFormat(), new MiniSeed(), new MiniSeedZip(), new Seg2() }) {
			File f = tmp.resolve("saved." + format.getExtension()).toFile();
			// `save` runs on the event thread; it must neither throw nor return false.
			SwingUtilities.invokeAndWait(() -> assertTrue(assertDoesNotThrow(() -> frame.save(f, format))));
			SiteDataSet back = WaveFormat.findSiteDataSet(f);
			assertEquals(6, back.getChannelsNoSort().size(), f.getName());
			// JSON keeps whole seconds of samples.
			assertEquals(2001, back.getChannelsNoSort().get(0).getNumSamples(), 100, f.getName());
		}
		// Writing (JSON takes a displacement peak) leaves the shown channels in their own units.
		for (ChannelPanel pan : panels(frame.getWavePanel())) {
			// Each shown channel must still report units 2, as the synthetic channels do, after
			// all seven saves.
			assertEquals(2, pan.getChannel().getDisplayUnits());
		}
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	/** A started timer that, every 300 ms, clicks on each showing dialog the first of the buttons it has. */
	static javax.swing.Timer answering(String... buttons) {
		// A Swing timer fires on the event thread, and a modal dialog's event loop keeps
		// dispatching it. Tests can therefore call a prompting method inside `invokeAndWait` and
		// still have the dialog answered.
		javax.swing.Timer answer = new javax.swing.Timer(300, e -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof javax.swing.JDialog && w.isShowing()) {
					for (String text : buttons) {
						AbstractButton b = findButton(w, text);
						if (b != null) {
							// Only the first label in the given order that a dialog has is
							// clicked, once per tick.
							b.doClick();
							break;
						}
					}
				}
			}
		});
		// Started before it is returned; each caller stops it once the prompting call has
		// returned.
		answer.start();
		return answer;
	}

	@Test
	void cancellingTheDampingPromptLeavesTheOldFile() throws Exception {
		WaveFrame frame = show(write(sine(0, 0), "d.dmx"));
		File f = tmp.resolve("spectra.csv").toFile();
		// An existing file is needed so that the overwrite prompt appears and its content can be
		// checked afterwards.
		java.nio.file.Files.writeString(f.toPath(), "kept");
		boolean[] saved = { true };
		SwingUtilities.invokeAndWait(() -> {
			// overwrite: Yes, damping prompt: Cancel, then OK on the message
			javax.swing.Timer answer = answering("Yes", "Cancel", "OK");
			saved[0] = assertDoesNotThrow(() -> frame.save(f, new CsvResponseSpectra()));
			answer.stop();
		});
		assertFalse(saved[0]);
		// The cancelled save must leave the file's earlier content in place.
		assertEquals("kept", java.nio.file.Files.readString(f.toPath()));
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	@Test
	void autoSaveOfWavesWithNoFileAsksForOne() throws Exception {
		EqWaveProps props = new EqWaveProps();
		// A defined quick-save folder is set and switched on, while the data given to the frame
		// below has no file.
		props.setQuickSaveFolder(tmp.toString(), true);
		props.setUseDefinedQuickSaveFolder(true);
		WaveFrame[] frame = new WaveFrame[1];
		boolean[] saved = { true };
		SwingUtilities.invokeAndWait(() -> {
			// The frame is made straight from data with no file and is never shown.
			frame[0] = WaveFrame.get(sine(0, 0), false, props, null);
			// the Save As chooser: Cancel
			javax.swing.Timer answer = answering("Cancel");
			saved[0] = assertDoesNotThrow(() -> frame[0].autoSave());
			answer.stop();
		});
		assertFalse(saved[0]);
		// Switches the defined folder off again once the autosave has run.
		props.setUseDefinedQuickSaveFolder(false);
		SwingUtilities.invokeAndWait(() -> frame[0].dispose());
	}

	@Test
	void quitInTheAppAsksFirst() throws Exception {
		boolean[] quit = { true };
		SwingUtilities.invokeAndWait(() -> {
			WaveFrame frame = WaveFrame.get(sine(0, 0), true, new EqWaveProps(), null);
			javax.swing.Timer answer = answering("No");
			// `askQuit` puts up a prompt; the timer's No must make it return false.
			quit[0] = frame.askQuit();
			answer.stop();
			frame.dispose();
		});
		assertFalse(quit[0]);
	}

	@Test
	void redisplayAndSelectionKeepTheirValues() throws Exception {
		// A DC offset of 800 puts the wave's mean well away from zero.
		WaveFrame frame = show(write(sine(800, 0), "r.dmx"));
		SiteDataSetPanel p = frame.getWavePanel();
		// The same data shown again (as after Improve P) is centred on its own mean, as at first.
		SwingUtilities.invokeAndWait(() -> {
			// Mode 2 is set, then the same sites are set again. The zero correction must then
			// equal the wave's own zero offset within 1 count.
			frame.setZeroCorrectionMode(2, false);
			frame.setSiteDataSet(p.getSites());
		});
		ChannelPanel pan = panels(p).get(0);
		Waveform w = pan.getMainWave().fWave;
		assertEquals(w.getZeroOffset(), pan.getZeroCorrection(), 1f);

		// The readout of a selection shows its start and its stop.
		String[] msg = new String[1];
		// The subclass captures the text that `setMessage` is given, so the readout can be checked
		// without a window.
		WaveTitlePanel title = new WaveTitlePanel() {
			@Override
			public void setMessage(String txt) {
				msg[0] = txt;
			}
		};
		// The selection runs from 3.7 s to 7.3 s after START; the message must hold both values to
		// the millisecond.
		title.setCursor(new SeisCalendar("2024-03-01 10:00:03.7"), new SeisCalendar("2024-03-01 10:00:07.3"),
				pan.getChannel());
		assertTrue(msg[0].contains("03.700") && msg[0].contains("07.300"), msg[0]);
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	@Test
	void theSyncFieldKeepsItsValueWhereTheDecimalMarkIsAComma() throws Exception {
		java.util.Locale before = java.util.Locale.getDefault();
		// The default locale is JVM-wide, so it is restored in finally. Germany's comma decimal
		// mark is what the field must cope with.
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		try {
			WaveTitlePanel title = new WaveTitlePanel(e -> { });
			// The field must still read 60.0 under a comma locale.
			assertEquals(60.0, title.fSyncField.getDouble());
		} finally {
			java.util.Locale.setDefault(before);
		}
	}

	@Test
	void settingsAndUnitShiftAreKeptAndApplied() throws Exception {
		WaveFrame frame = show(write(sine(0, 0), "u.dmx"));
		EqWaveProps props = new EqWaveProps();
		// A value set in this session (as Save As sets its folder) survives the Settings dialog.
		String folder = tmp.toString();
		SwingUtilities.invokeAndWait(() -> {
			EqWaveProps frameProps = frame.getWaveProps();
			frameProps.setSaveAsFolder(folder, true);
			// The timer stops itself at the first showing settings dialog. It clicks OK through
			// `invokeLater`, so the click runs after the queued WINDOW_OPENED that fills the
			// dialog's fields.
			new javax.swing.Timer(300, e -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof WavesSettingsDialog && w.isShowing()) {
						((javax.swing.Timer) e.getSource()).stop();
						// after the dialog's queued WINDOW_OPENED, which fills its fields
						SwingUtilities.invokeLater(() -> findButton(w, "OK").doClick());
					}
				}
			}).start();
			findButton(frame, "Settings...").doClick();
		});
		// A fresh props object loaded from storage must hold the folder, so the dialog's OK kept
		// the session value.
		props.load();
		assertEquals(folder, props.getSaveAsFolder());

		// The unit shift method chosen is applied to the shown waves and kept in the props.
		ChannelPanel pan = panels(frame.getWavePanel()).get(0);
		// Keeps the shown wave's identity; applying the shift must replace it with a new object.
		Object before = pan.getMainWave().fWave;
		SwingUtilities.invokeAndWait(() -> {
			UnitShiftFrame shift = new UnitShiftFrame();
			shift.init(frame.getWavePanel(), frame.getWaveProps());
			findButton(shift, "Simple (differentiate / integrate sample by sample)").doClick();
			findButton(shift, "Apply").doClick();
		});
		assertTrue(pan.getMainWave().fWave != before);
		assertEquals(Channel.SIMPLE_SHIFT, frame.getWaveProps().getUnitShiftMethod());
		// Puts the shared static mode and the frame's props back to the Fourier method, so later
		// tests do not inherit the simple method.
		Channel._unitShiftMode = Channel.FOURIER_SHIFT;
		frame.getWaveProps().setUnitShiftMethod(Channel.FOURIER_SHIFT);

		// Channel Info moves a channel by more than 24 days (beyond int milliseconds).
		Channel c = pan.getChannel();
		// This is about 40 days after START. A signed int of milliseconds holds at most
		// 2,147,483,647 ms, about 24.9 days, so an int shift would overflow here.
		SeisCalendar later = new SeisCalendar("2024-04-10 10:00:00");
		c.setStartCalendar(later);
		assertEquals(later.getMillisec(), c.getStartCalendar().getMillisec());
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	@Test
	void zeroCorrectionAndFilterChangeTheDrawnWave() throws Exception {
		SiteDataSet sds = sine(800, 0);
		// The panel is used without any window; the STA/LTA props and sizes it needs are set by
		// hand.
		SiteDataSetPanel p = new SiteDataSetPanel();
		p.setStaLtaProps(new com.garderel.wave.SiteProps(new EqWaveProps()));
		// Per the comments below, mode 1 applies no correction and mode 3 corrects over all the
		// data.
		p.setZeroCorrectionMode(1);
		p.setSiteDataSet(sds, SiteDataSetPanel.BY_LOCATION, false);
		p.setSize(1000, 400);
		ChannelPanel pan = panels(p).get(0);

		// No correction: the mean of the wave (its offset) lies above the zero line.
		float offset = pan.getMainWave().fWave.getZeroOffset();
		// Screen y grows downward, so zero-line y minus offset y above 5 means the offset is drawn
		// more than 5 px above zero.
		assertTrue(pan.getYZero() - pan.ampToY(offset) > 5, "offset drawn above zero");

		// Correction over all the data: the wave is centred on the zero line.
		sds.clearFilteredWaves();
		p.setZeroCorrectionMode(3);
		p.setWaveDisplayParams();
		// The drawn mean is the offset minus the correction; it must map onto the zero line within
		// 2 px.
		float mean = pan.getMainWave().fWave.getZeroOffset() - pan.getZeroCorrection();
		assertEquals(pan.getYZero(), pan.ampToY(mean), 2f);

		// A low pass below the higher harmonics lowers the peak that is drawn, in the filter's colour.
		float before = pan.getWavePeakCounts();
		p.filter(0f, 1.5f, 4, 1);
		assertNotNull(pan.getMainWave());
		// The filtered peak must fall below 70% of the unfiltered one; the message shows both
		// values.
		assertTrue(pan.getWavePeakCounts() < 0.7f * before, before + " -> " + pan.getWavePeakCounts());
		assertEquals(pan.getMainWaveColor(), pan.getMainWave().getColor());
	}

	@Test
	void picksAtOneCursorOnAnOffsetChannelShareTheirTime() throws Exception {
		SiteDataSetPanel p = new SiteDataSetPanel();
		p.setSiteDataSet(sine(0, 0), SiteDataSetPanel.BY_LOCATION, false);
		p.setSize(1000, 400);
		ChannelPanel pan = panels(p).get(0);
		// A sync of 1.5 offsets this channel. P and S made at one cursor must still share their
		// time to the millisecond.
		pan.getChannel().setSync(1.5);
		int x = (int) pan.timeToX(new SeisCalendar("2024-03-01 10:00:05"));
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
			pan.dispatchEvent(new MouseEvent(pan, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
					x, 20, 1, false, MouseEvent.BUTTON1));
		}
		SeisCalendar pTime = p.makeArrival("P", 'i', ' ').getTime();
		assertEquals(pTime.getMillisec(), p.makeArrival("S", 'i', ' ').getTime().getMillisec());
	}

	@Test
	void oneWheelStepZoomsOnceAfterTheDataIsSetAgain() throws Exception {
		SiteDataSet sds = sine(0, 0);
		SiteDataSetPanel p = new SiteDataSetPanel();
		p.setSiteDataSet(sds, SiteDataSetPanel.BY_LOCATION, false);
		// The same data is set twice on purpose before the zoom is tried.
		p.setSiteDataSet(sds, SiteDataSetPanel.BY_LOCATION, false);
		p.setSize(1000, 400);
		long before = p.getDurationMicrosecs();
		// One Ctrl wheel step of rotation -1 at (500, 100) must halve the shown duration within
		// 1%. A step applied twice would leave a quarter and fail.
		p.dispatchEvent(new java.awt.event.MouseWheelEvent(p, java.awt.event.MouseWheelEvent.MOUSE_WHEEL,
				System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, 500, 100, 0, false,
				java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
		assertEquals(before / 2.0, p.getDurationMicrosecs(), before / 100.0);
	}

	@Test
	void aSmallPanelAndTheTimelineStayInsideThePanel() throws Exception {
		SiteDataSetPanel p = new SiteDataSetPanel();
		p.setSiteDataSet(sine(0, 0), SiteDataSetPanel.BY_LOCATION, false);
		p.setSize(1000, 400);
		List<ChannelPanel> pans = panels(p);
		// Shrinks the last channel panel, then lays the children out again at width 1000.
		pans.get(pans.size() - 1).setSizeState(ChannelPanel.MIN);
		p.setSizeChildren(1000, p.getHeight());
		for (Component c : p.getComponents()) {
			// Only visible components are checked; each one's bottom edge must lie within the
			// panel's height.
			if (c.isVisible()) {
				assertTrue(c.getY() + c.getHeight() <= p.getHeight(), c.getClass().getSimpleName() + " ends at "
						+ (c.getY() + c.getHeight()) + " in " + p.getHeight());
			}
		}
	}

	@Test
	void spectralShadingFollowsTheWaveInTime() throws Exception {
		SiteDataSet sds = sine(0, 0);
		for (Channel c : sds.getChannelsNoSort()) {
			// The first 1000 samples at 100 per second are the first 10 s.
			for (int i = 0; i < 1000; i++) {
				c.getWaveform().setSample(i, 0); // quiet for the first 10 s
			}
		}
		SiteDataSetPanel p = new SiteDataSetPanel();
		p.setSiteDataSet(sds, SiteDataSetPanel.BY_LOCATION, false);
		p.setSize(1000, 400);
		p.toggleAllSpectrograms(true);
		ChannelPanel pan = panels(p).get(0);
		pan.setSize(1000, 100);
		// Painting into an off-screen image builds the shading without needing a screen.
		pan.paintComponent(new BufferedImage(1000, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
		BufferedImage img = pan._shading.getCroppedFourierShading();
		// A quarter and three quarters of the width fall at 5 s and 15 s of the 20 s span.
		int x5 = img.getWidth() / 4, x15 = img.getWidth() * 3 / 4;
		// At 5 s every row has the coldest colour (no energy), at 15 s the sines warm some rows.
		boolean quiet = true, warm = false;
		for (int y = 0; y < img.getHeight(); y++) {
			// Quiet needs every row at 5 s to match this colour; warm needs only one row at 15 s
			// to differ.
			quiet &= img.getRGB(x5, y) == 0xFF00007F;
			warm |= img.getRGB(x15, y) != 0xFF00007F;
		}
		assertTrue(quiet && warm, "quiet " + quiet + ", warm " + warm);
	}

	@Test
	void thePeakParticlePlotShowsItsFilterInADecimalCommaLocale() throws Exception {
		WaveFrame frame = show(write(sine(0, 0), "v.dmx"));
		java.util.Locale saved = java.util.Locale.getDefault();
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		try {
			// Opens the peak particle plot. The plot window is then found by its title, and within
			// it the label that starts with "MMI:".
			SwingUtilities.invokeAndWait(() -> frame.makeVectorSum(3));
			String text = null;
			for (Window w : Window.getWindows()) {
				if (w instanceof WaveFrame && w.isShowing() && ((WaveFrame) w).getTitle().endsWith("Peak Particle Plot")) {
					for (Component c : com.garderel.gui.SwingUtils.getAllComponents((WaveFrame) w)) {
						if (c instanceof javax.swing.JLabel && ((javax.swing.JLabel) c).getText().startsWith("MMI:")) {
							text = ((javax.swing.JLabel) c).getText();
						}
					}
					// Each plot window found is disposed once its label has been read.
					SwingUtilities.invokeAndWait(() -> w.dispose());
				}
			}
			assertNotNull(text);
			// The pattern allows only digits and dots in the two frequencies, so a comma from the
			// locale fails it.
			assertTrue(text.matches("MMI: .* - Filtered from [0-9.]+ to [0-9.]+ Hz\\s*"), text);
		} finally {
			java.util.Locale.setDefault(saved);
			SwingUtilities.invokeAndWait(() -> frame.dispose());
		}
	}

	@Test
	void aTextWaveFileKeepsTheFractionOfItsStartSecond() throws Exception {
		SiteDataSet sds = sine(0, 0);
		for (Channel c : sds.getChannelsNoSort()) {
			// Moves each channel 50 ms, so its start falls 50 ms past a whole second.
			c.moveTime(50); // starts 50 ms past the second
		}
		File f = tmp.resolve("t.txt").toFile();
		new TextWaveFormat().write(sds, f);
		Channel back = WaveFormat.findSiteDataSet(f).getChannelsNoSort().get(0);
		assertEquals(START.getMillisec() + 50, back.getStartCalendar().getMillisec());
	}

	@Test
	void aSudsFileKeepsTheRemarkAndTheTimeStatus() throws Exception {
		SiteDataSet sds = sine(0, 0);
		Channel c = sds.getChannelsNoSort().get(0);
		c.setRemark("felt in town");
		SiteStatus ss = c.getSite().getSiteStatus();
		// Sets the remark and status values on the first channel's site; the remark, `fTimeOK` and
		// `fTcxoVolts` are compared after the SUDS write and read.
		ss.fBatteryVoltage = 12.5;
		ss.fTimeOK = 1;
		ss.fTcxoVolts = 1.25;
		Channel back = WaveFormat.findSiteDataSet(write(sds, "k.dmx")).getChannelsNoSort().get(0);
		assertEquals("felt in town", back.getRemark());
		assertEquals(1, back.getSite().getSiteStatus().fTimeOK);
		assertEquals(1.25, back.getSite().getSiteStatus().fTcxoVolts, 1e-6);
	}
}
