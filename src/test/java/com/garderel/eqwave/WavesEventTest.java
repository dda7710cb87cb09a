/*
 * Runs the event features of Waves on one synthetic quake built by quake. The quake has six
 * stations around a fixed epicentre, each with three channels of seeded noise plus a decaying P
 * wave and a stronger, slower S wave. P and S picks sit on HHZ at travel times taken from the
 * bundled Custom layer model, and quakeFile writes the set to a SUDS file. The tests check the
 * epicentre located in the event view, upload the event to a local eqServer and fetch events and
 * waves back, render reports with different page counts, and fetch a minute from a local hub into
 * a new window. Both servers are started on port 0 and stopped in finally blocks.
 */
package com.garderel.eqwave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderel.eqwave.events.EventUploadRequest;
import com.garderel.eqwave.events.ExistingEventsRequest;
import com.garderel.eqwave.kelunjihub.KHDialog;
import com.garderel.eqwave.kelunjihub.UrlNetPass;
import com.garderel.fileformat.sud.SUDS;
import com.garderel.geo.GeoPosition;
import com.garderel.gui.SwingUtils;
import com.garderel.seismology.hypocenter.LayerModel;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.WaveArrival;
import com.garderel.wave.Waveform;
import com.garderel.wavegui.EventStationButton;

import com.lowagie.text.pdf.PdfReader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eqserver.EqServer;
import khserver.KhServer;
import reportwaves.Report;

/**
 * The event work of Waves under a display (Xvfb in CI): the event view, eqServer, the report and
 * the Kelunji Hub, on a made-up quake of six stations picked at the bundled Custom model's times.
 */
class WavesEventTest {

	/**
	 * The epicentre the picks are timed from; the event-view test expects a located position
	 * within 0.02 degrees of it.
	 */
	static final double LAT = -41.50, LON = 174.60;
	static final String[] SITES = { "WEL", "KAP", "BLN", "NLS", "CHT", "MRT" };
	/**
	 * Station latitude and longitude, where row k belongs to SITES[k].
	 */
	static final double[][] POS = { { -41.29, 174.78 }, { -40.90, 175.00 }, { -41.52, 173.95 },
			{ -41.27, 173.28 }, { -42.40, 173.68 }, { -41.00, 175.60 } };
	/**
	 * The origin time: the waveforms start 10 s before it, and the picks are offsets from it.
	 */
	static final SeisCalendar ORIGIN = new SeisCalendar("2024-05-01 10:20:30");

	@TempDir
	Path tmp;

	/** 60 s at 50 samples/s from 10 s before the origin, with P and S picks at the model's times (10 km deep). */
	SiteDataSet quake() throws Exception {
		// The model is copied from the classpath into the temp folder, because loadModel is given
		// a file path.
		File model = tmp.resolve("Custom").toFile();
		try (InputStream is = getClass().getClassLoader().getResourceAsStream("com/garderel/seismology/hypocenter/Custom")) {
			Files.copy(is, model.toPath());
		}
		LayerModel m = new LayerModel(null, "CUSTOM");
		m.loadModel(model.getPath());
		new Location(m, null);   // the model measures through its location
		SeisCalendar start = new SeisCalendar(ORIGIN);
		start.addSeconds(-10);
		// A fixed seed of 7 makes the noise the same on every run.
		Random rnd = new Random(7);
		SiteDataSet sds = new SiteDataSet("NZ");
		for (int k = 0; k < SITES.length; k++) {
			// The distance from the epicentre to the station, used for both phases at 10 km depth.
			// t[0] becomes the P travel time and t[1] the S travel time, in seconds after the
			// origin.
			float dist = (float) new GeoPosition(LAT, LON).getDistance(new GeoPosition(POS[k][0], POS[k][1]));
			double[] t = new double[2];
			for (int p = 0; p < 2; p++) {
				m.travelTime(p == 0 ? "P" : "S", dist, 0, 0, 10f);
				t[p] = m.getTimeDetails().travelTime;
			}
			for (String name : new String[] { "HHZ", "HHN", "HHE" }) {
				Channel c = sds.makeChannel("NZ", SITES[k], "10", name);
				float[] s = new float[50 * 60];
				for (int i = 0; i < s.length; i++) {
					// The time of sample i in seconds after the origin: i = 0 is -10 s, i = 500 is
					// 0 s, and the last sample, i = 2999, is 49.98 s.
					double time = i / 50.0 - 10;
					s[i] = (float) (rnd.nextGaussian() * 20);
					// Each phase adds a sine that starts at zero at its arrival and then decays. P
					// is 6 Hz with factor 600 and decay 1.5 per second; S is 3 Hz with factor 1500
					// and decay 0.8 per second. The noise has a standard deviation of 20.
					if (time > t[0]) s[i] += 600 * Math.exp(-(time - t[0]) * 1.5) * Math.sin(12 * Math.PI * (time - t[0]));
					if (time > t[1]) s[i] += 1500 * Math.exp(-(time - t[1]) * 0.8) * Math.sin(6 * Math.PI * (time - t[1]));
				}
				Waveform w = new Waveform();
				w.insertWaveform(s, new SeisCalendar(start), s.length, 20000);
				c.getWaveforms().addWave(w);
				c.setCountConverter(1.0e6f, 100f, 1f, 2);
			}
			((SiteData) sds.getChild(SITES[k])).setLocation(POS[k][0], POS[k][1], 50);
			// Picks go on the vertical channel only, each one carrying its station code and that
			// channel.
			Channel z = sds.getChannel(SITES[k], "HHZ");
			for (int p = 0; p < 2; p++) {
				WaveArrival arr = new WaveArrival();
				arr.setSiteCode(SITES[k]);
				SeisCalendar at = new SeisCalendar(ORIGIN);
				// The travel time is cut to whole milliseconds; for example, 5.4327 s becomes 5432
				// ms after the origin.
				at.addMilliseconds((long) (t[p] * 1000));
				arr.setTime(at);
				arr.setPhase(p == 0 ? "P" : "S");
				arr.setChannel(z);
				z.addArrival(arr);
			}
		}
		return sds;
	}

	File quakeFile() throws Exception {
		File f = tmp.resolve("quake.dmx").toFile();
		new SUDS().write(quake(), f);
		return f;
	}

	/**
	 * Gathers every component under c that is an instance of type, in the order getAllComponents
	 * returns them.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> list = new ArrayList<>();
		for (Component k : SwingUtils.getAllComponents(c)) {
			if (type.isInstance(k)) list.add(type.cast(k));
		}
		return list;
	}

	@Test
	void theEventViewLocatesThePicksAndAStationGoesBackToItsWaves() throws Exception {
		File f = quakeFile();
		EqWaveApp app = new EqWaveApp(false, new String[0]);
		WaveFrame[] frame = new WaveFrame[1];
		// The frame is built, opened and switched to the event view in one event-thread task, so
		// the checks below run after all of it has happened.
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = WaveFrame.get(null, false, new EqWaveProps(), app);
			frame[0].setSize(1400, 800);
			frame[0].setVisible(true);
			frame[0].open(f);
			frame[0].toggleEventView(true);
		});
		try {
			// The epicentre located from the picks must come back within 0.02 degrees of where the
			// waves were timed from.
			GeoPosition epicentre = frame[0]._event.getLocation().getPosition();
			assertEquals(LAT, epicentre.getLatitude(), 0.02);
			assertEquals(LON, epicentre.getLongitude(), 0.02);
			assertTrue(frame[0]._eventPanel.isVisible());
			List<EventStationButton> stations = find(frame[0]._eventPanel, EventStationButton.class);
			assertEquals(SITES.length, stations.size());

			// Clicking a station button leaves the event view and shows the wave panel.
			SwingUtilities.invokeAndWait(() -> stations.get(0).doClick());
			assertFalse(frame[0]._eventPanel.isVisible());
			assertTrue(frame[0].getWavePanel().isVisible());
		} finally {
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}

	@Test
	void eqServerKeepsTheUploadAndServesTheWaves() throws Exception {
		File folder = tmp.resolve("eqserver").toFile();
		folder.mkdirs();
		new SUDS().write(quake(), new File(folder, "quake.dmx"));
		// Two places the server can describe an event against. The epicentre lies about 28 km
		// south-west of Wellington, which is much nearer than Nelson, so the upload reply names
		// Wellington.
		Files.writeString(new File(folder, "places.csv").toPath(), "name,lat,lon\nWellington,-41.29,174.78\nNelson,-41.27,173.28\n");
		EqServer server = new EqServer(folder, "eq", "secret");
		// start(0) returns the port in use, and the requests below address it.
		String url = "127.0.0.1:" + server.start(0);
		try {
			// A location built by hand to match the quake, with depth 10 and magnitude 3.2.
			Location loc = new Location();
			loc.setTime(ORIGIN);
			loc.setPosition((float) LAT, (float) LON);
			loc._param.depth = 10;
			loc._locationMag = 3.2f;
			assertEquals("28 km SW of Wellington",
					new EventUploadRequest(url, "eq", "secret").requestFromWaves(loc, "Waves_V4.6", true));

			// Asking for events near the same location returns only the upload, which gets event
			// code 1 in this new folder. The same request with a wrong password throws
			// IOException.
			ArrayList<Location> near = new ExistingEventsRequest(url, "eq", "secret").request(loc);
			assertEquals(1, near.size());
			assertEquals(1, near.get(0)._eventCode);
			assertEquals(LAT, near.get(0).getPosition().getLatitude(), 0.001);
			assertThrows(IOException.class, () -> new ExistingEventsRequest(url, "eq", "wrong").request(loc));

			// Although KAP is named, the frame shows wave panels for all three channels of all six
			// stations, 18 in all.
			SiteDataSet sds = new WavefinderRequest(url, "eq", "secret").request("KAP", ORIGIN, 3, 300);
			WaveFrame[] frame = new WaveFrame[1];
			SwingUtilities.invokeAndWait(() -> frame[0] = WaveFrame.get(sds, false, new EqWaveProps(), null));
			assertEquals(SITES.length * 3, WavesTest.panels(frame[0].getWavePanel()).size());
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		} finally {
			server.stop();
		}
	}

	@Test
	void theReportHasTheAskedPages() throws Exception {
		SiteDataSet sds = quake();
		File all = tmp.resolve("all.pdf").toFile();
		// With all three page flags true the report has 4 pages; with only the first one true it
		// has 2.
		Report.makeReport(sds, "BLN", all, true, true, true, "School", "Blenheim", "Quake", "Felt.", "", 20, 1, 1);
		assertEquals(4, new PdfReader(all.getPath()).getNumberOfPages());
		File waves = tmp.resolve("waves.pdf").toFile();
		Report.makeReport(sds, "BLN", waves, true, false, false, "", "", "Quake", "", "", 20, 1, 1);
		assertEquals(2, new PdfReader(waves.getPath()).getNumberOfPages());
	}

	@Test
	void aMinuteFetchedFromTheHubOpensInANewWindow() throws Exception {
		File folder = tmp.resolve("hub").toFile();
		folder.mkdirs();
		// The file name carries the minute 2024-05-01 10:20 and the station WEL that the request
		// below asks for.
		new SUDS().write(quake(), new File(folder, "2024-05-01 1020 WEL.dmx"));
		// The hub starts on port 0 and runs on its own thread. Its real port and its UrlNetPass
		// props text then go into the props the dialog reads.
		KhServer hub = new KhServer(0, folder, "NZ", "hubpw");
		new Thread(hub).start();
		EqWaveProps props = new EqWaveProps();
		props.putWithQuotes("kelunjihub.server", new UrlNetPass("127.0.0.1", "NZ", "hubpw").toPropsString());
		props.put("kelunjihub.port", "" + hub.getPort());
		WaveFrame[] frame = new WaveFrame[1];
		KHDialog[] dialog = new KHDialog[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				frame[0] = WaveFrame.get(null, false, props, null);
				dialog[0] = new KHDialog(frame[0], props);
				dialog[0].setVisible(true);
				// Get Statuses only starts the fetch, and the result arrives later, so the next
				// line polls for it.
				WavesTest.findButton(dialog[0].getContentPane(), "Get Statuses").doClick();
			});
			// the statuses end with the minute of the file, in the last box
			WavesTest.waitFor(150, () -> dialog[0].getDate().getDateTimeText("-", false, 0).equals("2024-05-01 1011"));
			SeisCalendar minute = new SeisCalendar(dialog[0].getDate());
			// Nine minutes after 10:11 is 10:20, the minute in the file's name.
			minute.addMinutes(9);
			dialog[0].requestMinute("WEL", minute);
			WaveFrame[] opened = new WaveFrame[1];
			// Polls for any showing WaveFrame whose data holds WEL, because the fetched minute
			// opens in a new window and not in frame[0].
			WavesTest.waitFor(150, () -> {
				for (Window w : Window.getWindows())
					if (w instanceof WaveFrame && w.isShowing() && ((WaveFrame) w).getWavePanel() != null
							&& ((WaveFrame) w).getWavePanel().getSiteDataSet() != null
							&& ((WaveFrame) w).getWavePanel().getSiteDataSet().getSite("WEL") != null) opened[0] = (WaveFrame) w;
				return opened[0] != null;
			});
			assertTrue(opened[0] != null, "no window with the hub's minute");
			SwingUtilities.invokeAndWait(() -> opened[0].dispose());
		} finally {
			// The hub is closed and the dialog and first frame are disposed even when a wait or a
			// check fails.
			hub.close();
			SwingUtilities.invokeAndWait(() -> {
				dialog[0].dispose();
				frame[0].dispose();
			});
		}
	}
}
