package com.garderel.streams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderel.gui.AdBanner;
import com.garderel.gui.SwingUtils;
import com.garderel.util.PropertyFile;

import com.sun.net.httpserver.HttpServer;

import edu.sc.seis.seisFile.mseed.Btime;

import seedlinkserver.SeedLinkServer;
import smtpsink.SmtpSink;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Streams as StreamsApp starts it (settings extracted, then the logic with its window), its files
 * under the home of its own test JVM (pom), with the SMTP stand-in as the mail server.
 */
public class StreamsTest
{
	static final File HOME = new File(System.getProperty("user.home"));
	static File mail;
	static int ftpPort;
	static StreamsLogic logic;
	/** the alert attachments make EqAlert's own props in the working folder */
	static final File EQALERT_PROPS = new File("eqalert.props");
	static final boolean HAD_EQALERT_PROPS = EQALERT_PROPS.exists();

	@AfterAll
	static void cleanUp()
	{
		if (!HAD_EQALERT_PROPS)
			EQALERT_PROPS.delete();
	}

	@BeforeAll
	static void start() throws Exception
	{
		FileUtils.deleteDirectory(new File(HOME, "eqsuitefiles"));
		mail = new File(HOME, "mail");
		FileUtils.deleteDirectory(mail);
		SmtpSink smtp = new SmtpSink(0, mail);
		smtp.start();
		try (ServerSocket s = new ServerSocket(0))
		{
			ftpPort = s.getLocalPort();
		}
		// the hub program: a process that stays up a while
		File hub = new File(HOME, "kelunjihub");
		Files.writeString(hub.toPath(), "#!/bin/sh\nexec sleep 30\n");
		hub.setExecutable(true);
		new File(Streams.SETTINGS_DIR).mkdirs();
		Files.writeString(new File(Streams.KH_PROPS_PATH).toPath(), "kelunjihub=" + hub + "\n");
		Files.writeString(new File(StreamsProps.PROP_PATH).toPath(), String.join("\n",
				"webmethod=1", "webport=0", "webpassword=secret", "ftpmethod=2", "ftpport=" + ftpPort,
				"emailserver=127.0.0.1", "emailport=" + smtp.getPort(), "emailsender=streams@example.org",
				"emailrecipients=ops@example.org", "singletrigenabled=true", "slink.host.0=", ""));
		Streams.HUB_PROPS.load();
		ExtractSettings.extract();
		logic = new StreamsLogic();
	}

	/** 10 s of a 2 Hz sine on HHZ, HHN and HHE, ending now, as miniSEED */
	static byte[] wave(String station, int amplitude) throws Exception
	{
		return wave(station, "00", amplitude, 0);
	}

	/** the same of XX.station.location, ending endsMillisAgo before now (EqAlertTest's too) */
	public static byte[] wave(String station, String location, int amplitude, long endsMillisAgo) throws Exception
	{
		long t0 = System.currentTimeMillis() - endsMillisAgo - 10000;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String chan : new String[] { "HHZ", "HHN", "HHE" })
			for (int s = 0; s < 1000; s += 100)
			{
				ByteBuffer b = ByteBuffer.allocate(400);
				for (int i = 0; i < 100; i++)
					b.putInt((int) (amplitude * Math.sin(2 * Math.PI * 2 * (s + i) / 100.0)));
				out.write(SeedLinkServer.record("XX", station, location, chan, new Btime(new Date(t0 + s * 10L)), 100f, (byte) 3, b.array(), 100));
			}
		return out.toByteArray();
	}

	/** written beside, then moved in, as the hub does */
	static void drop(byte[] bytes, String folder, String name) throws IOException
	{
		File tmp = new File(HOME, name + ".part");
		Files.write(tmp.toPath(), bytes);
		Files.move(tmp.toPath(), new File(folder, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	/** a condition waited for; one that cannot be read (IOException) does not hold yet */
	interface Check
	{
		boolean test() throws IOException;

		default boolean holds()
		{
			try
			{
				return test();
			}
			catch (IOException e)
			{
				return false;
			}
		}
	}

	static void waitFor(String what, Check done) throws InterruptedException
	{
		for (int i = 0; i < 120 && !done.holds(); i++)
			Thread.sleep(500);
		assertTrue(done.holds(), what);
	}

	static boolean shown(String station)
	{
		return java.util.Arrays.stream(logic._frame.getWavePanel().getChannelPanels())
				.anyMatch(p -> p.getChannel() != null && p.getChannel().getSiteCode().equals(station));
	}

	static String mailTo(String recipient) throws IOException
	{
		File[] files = mail.listFiles((d, n) -> n.endsWith(".eml"));
		if (files != null)
			for (File f : files)
			{
				String m = Files.readString(f.toPath());
				if (m.contains("To: " + recipient))
					return m;
			}
		return null;
	}

	static String get(String path, int[] status) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + logic.getHttp().getPort() + path).openConnection();
		status[0] = c.getResponseCode();
		try (InputStream in = status[0] < 300 ? c.getInputStream() : c.getErrorStream())
		{
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	void aMiniSeedFileInTheMonitorFolderIsShown() throws Exception
	{
		drop(wave("MON1", 2000), Streams.MONITOR_DIR, "MON1.ms");
		waitFor("MON1 on the display", () -> shown("MON1"));
		assertEquals(3, logic.data().getChild("MON1").getChannelsNoSort().size());
	}

	@Test
	void theWebServerLogsInThenServesTheWavesAndTheStatus() throws Exception
	{
		drop(wave("WEB1", 2000), Streams.MONITOR_DIR, "WEB1.ms");
		waitFor("WEB1 on the display", () -> shown("WEB1"));
		int[] status = new int[1];
		assertTrue(get("/status.json", status).contains("pwd="), "the login page before the password");
		assertEquals("0", get("/?pwd=wrong", status));
		assertEquals("1", get("/?pwd=secret", status));
		assertTrue(get("/", status).contains("wave.png"));
		waitFor("status.json lists WEB1", () -> get("/status.json", status).contains("\"code\":\"WEB1\""));
		waitFor("wave.png", () -> get("/wave.png", status).startsWith("\u0089PNG"));
		// an FDSN station query: the station ends at the next parameter
		new File(Streams.RESPONSE_DIR).mkdirs();
		Files.writeString(new File(Streams.RESPONSE_DIR, "WEB1.xml").toPath(), "<FDSNStationXML/>");
		assertEquals("<FDSNStationXML/>", get("/fdsnws/station/1/query?sta=WEB1&level=channel", status));
		get("/stationxml?sta=NONE", status);
		assertEquals(404, status[0]);
	}

	@Test
	void theShownChannelsAreStoredInTheProps() throws Exception
	{
		drop(wave("CHP1", 2000), Streams.MONITOR_DIR, "CHP1.ms");
		waitFor("CHP1 on the display", () -> shown("CHP1"));
		SwingUtilities.invokeAndWait(() -> ((LSSiteDataSetPanel) logic._frame.getWavePanel()).storeProps());
		PropertyFile stored = new PropertyFile(StreamsProps.PROP_PATH);
		stored.load();
		ChannelPropsList chans = new ChannelPropsList(stored);
		chans.loadChannels();
		assertTrue(chans.getChannels("CHP1").containsAll(List.of("HHZ", "HHN", "HHE")));
	}

	@Test
	void theBannersLoginGoesToNoOtherServer() throws Exception
	{
		String[] login = new String[1];
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", x -> {
			login[0] = x.getRequestHeaders().getFirst("Authorization");
			x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"other\"");
			x.sendResponseHeaders(401, -1);
			x.close();
		});
		other.start();
		// an https banner host that is not up: the packaged banner is shown
		AdBanner.fetchImage("https://127.0.0.1:1/banner.gif", new File(HOME, "banner.gif").getPath(), AdBanner.BANNER_DEFAULT_PACKAGE_URL);
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + other.getAddress().getPort() + "/").openConnection();
		int status = c.getResponseCode();
		other.stop(0);
		assertEquals(401, status);
		assertNull(login[0]);
	}

	@Test
	void aFilePutThroughTheFtpServerIsShown() throws Exception
	{
		URL url = new URL("ftp://kelunji:kelunji@127.0.0.1:" + ftpPort + "/FTP1.ms;type=i");
		try (OutputStream out = url.openConnection().getOutputStream())
		{
			out.write(wave("FTP1", 2000));
		}
		waitFor("FTP1 on the display", () -> shown("FTP1"));
	}

	@Test
	void aTriggerMailsTheEvent() throws Exception
	{
		drop(wave("TRG1", 2000), Streams.MONITOR_DIR, "TRG1.ms");
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HHmm ss.SSS");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = utc.format(new Date(System.currentTimeMillis() - 5000));
		String trigger = "<trigger>\n<station>TRG1</station>\n<network>XX</network>\n<location>00</location>\n<channel>HHZ</channel>\n"
				+ "<triggertype>4</triggertype>\n<time>" + time + "</time>\n<value>P</value>\n</trigger>\n";
		drop(trigger.getBytes(StandardCharsets.UTF_8), Streams.MONITOR_DIR, "TRG1.trig.xml");
		waitFor("the event mail", () -> {
			String m = mailTo("ops@example.org");
			return m != null && m.contains("STALTA TRG1");
		});
		assertTrue(logic._frame._msgHistory.contains("STALTA TRG1"), "the alert history");
	}

	@Test
	void aPeakOverThePgmTriggerMailsTheStationsRecipients() throws Exception
	{
		eqAlertSettingsProps pgm = new eqAlertSettingsProps(StreamsLogic.LIVEPROPS);
		eqAlertSettings e = new eqAlertSettings();
		e.station = "PGM1";
		e.emailRecipients = "pgm@example.org";
		e.tests[0].setEnabled(true);
		e.tests[0].units = 'v';
		e.tests[0].trigger = 1f; // mm/s
		e.setUID(pgm.getNewUID());
		pgm.put(e);
		// the recorder's response, as the hub sends it: 20 V/(m/s), 2^23 counts per 20 V
		String ss = "\"format\"=\"kelunjimeta\"\n\"serial\"=\"12345\"\n\"sitename\"=\"PGM1\"\n\"network_code\"=\"XX\"\n"
				+ "\"cpv\"=419430.4\n\"sens\"=20\n\"unit\"=\"m/s\"\n\"gain\"=0\n";
		// a station whose data ends before the alerts' 45 s, which the attachment leaves out
		drop(wave("OLD9", "00", 2000, 120000), Streams.MONITOR_DIR, "OLD9.ms");
		waitFor("OLD9 on the display", () -> shown("OLD9"));
		drop(wave("PGM1", 100000), Streams.MONITOR_DIR, "PGM1.ms"); // about 12 mm/s
		waitFor("PGM1 on the display", () -> shown("PGM1"));
		drop(ss.getBytes(StandardCharsets.UTF_8), Streams.MONITOR_DIR, "PGM1.ss");
		waitFor("the PGM mail", () -> {
			String m = mailTo("pgm@example.org");
			return m != null && m.contains("Peak Ground Motion Alert") && m.contains("PGV");
		});
		// the alert's waveforms are attached
		assertTrue(mailTo("pgm@example.org").contains(".ms.zip"));
	}

	static <T> T find(Container c, Class<T> type)
	{
		for (Component k : SwingUtils.getAllComponents(c))
			if (type.isInstance(k))
				return type.cast(k);
		return null;
	}

	@Test
	void pgmSettingsSavedInTheSettingsTabsAreReadBackByTheProps() throws Exception
	{
		eqAlertSettingsProps props = new eqAlertSettingsProps(StreamsLogic.LIVEPROPS);
		for (String stn : new String[] { "OLD1", "OLD2" })
		{
			eqAlertSettings e = new eqAlertSettings();
			e.station = stn;
			e.emailRecipients = "old@example.org";
			e.tests[0].setEnabled(true);
			e.tests[1].setEnabled(true);
			e.setUID(props.getNewUID());
			props.put(e);
		}
		waitFor("the settings dialog", () -> logic._frame._settingsDialog != null);
		LSSettingsDialog dialog = logic._frame._settingsDialog;
		SwingUtilities.invokeAndWait(() -> {
			dialog.refresh();
			ArrayList<String> active = new ArrayList<>(List.of("NEW1"));
			dialog.setActiveStations(active);
			SettingsTabs tabs = find(dialog.getContentPane(), SettingsTabs.class);
			Container pgmTab = (Container) tabs.getComponentAt(tabs.indexOfTab("PGM Alerts"));
			@SuppressWarnings("unchecked")
			JComboBox<String> station = find(pgmTab, JComboBox.class);
			JTextField recipients = find(pgmTab, JTextField.class);
			TableModel table = find(pgmTab, JTable.class).getModel();
			station.setSelectedItem("NEW1");
			table.setValueAt(true, 0, 0);
			table.setValueAt("v", 0, 1);
			table.setValueAt(2.5f, 0, 4);
			recipients.setText("new@example.org");
			for (String old : new String[] { "OLD1", "OLD2" })
			{
				station.setSelectedItem(old);
				for (int row = 0; row < 3; row++)
					table.setValueAt(false, row, 0);
				recipients.setText("");
			}
			dialog.store();
		});
		PropertyFile stored = new PropertyFile(StreamsProps.PROP_PATH);
		stored.load();
		eqAlertSettingsProps read = new eqAlertSettingsProps(stored);
		assertNull(read.getSite("OLD1"));
		assertNull(read.getSite("OLD2"));
		List<eqAlertSettingsProps.UnitTestPOJO> tests = read.getUnitTestsForSite("NEW1");
		assertEquals(1, tests.size());
		assertEquals('v', tests.get(0).units.getUnits());
		assertEquals(2.5, tests.get(0).test.getMin(), 1e-6);
		assertEquals("new@example.org", read.getEmailRecipients("NEW1"));
		// nothing is left of the stations taken out: each kept station has its 2 + 3 x 7 keys
		long pgmKeys = stored.keySet().stream().filter(k -> k.toString().startsWith("pgm.")).count();
		assertEquals(23 * read.getUIDs().size(), pgmKeys);
	}
}
