/*
 * Tests earthquake alerting on synthetic three-channel waves of station XX.TST, whose response
 * comes from a small StationXML written next to them. The end-to-end test sets up EqAlertRpd with
 * an SQLite database, a local SMTP sink and temporary in and out folders. It stores one site's
 * alert rules, then feeds in a strong file and a weak file. The other two tests build an AlertSite
 * or an AlertSiteMonitor directly from rule objects and check the message it creates. A class-wide
 * cleanup resets state that the tests change for the whole JVM.
 */
package com.garderel.eqalert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderel.database.SeisDB;
import com.garderel.database.eqalert.AlertSiteDB;
import com.garderel.database.eqalert.AlertTestDB;
import com.garderel.database.eqalert.AlertUnitsDB;
import com.garderel.database.eqalert.PrioritiesDB;
import com.garderel.database.eqalert.SitePOJO;
import com.garderel.database.eqalert.TestPOJO;
import com.garderel.database.eqalert.UnitsPOJO;
import com.garderel.fileformat.WaveFormat;
import com.garderel.props.EqAlertProps;
import com.garderel.responsedb.Response;
import com.garderel.streams.StreamsTest;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;

import smtpsink.SmtpSink;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EqAlertTest
{
	@TempDir
	Path tmp;

	/** EqAlert's own props, which it makes in the working folder when they are missing */
	static final File OWN_PROPS = new File("eqalert.props");
	/**
	 * Checked once, when the class loads and before any test can cause the file to be made, so the
	 * cleanup deletes the file only if this run created it.
	 */
	static final boolean HAD_OWN_PROPS = OWN_PROPS.exists();

	@AfterAll
	static void cleanUp()
	{
		// building an SQLite SeisDB switches the shared CREATE dialect for the whole JVM
		SeisDB.AUTOINC = "AUTO_INCREMENT";
		if (!HAD_OWN_PROPS)
			OWN_PROPS.delete();
	}

	/** 10 s of a 2 Hz sine on HHZ, HHN and HHE of XX.TST, in counts */
	static void wave(File f, int amplitude) throws Exception
	{
		Files.write(f.toPath(), StreamsTest.wave("TST", "", amplitude, 110000));
	}

	/** XX.TST's StationXML in dir: 1,000,000 counts per m/s on HHZ, HHN and HHE */
	static void stationXml(Path dir) throws Exception
	{
		// A Channel element that is filled in three times with a channel code. It gives only an
		// instrument sensitivity and input units, with no other response stages.
		String chan = "<Channel code=\"%s\" locationCode=\"\"><Response><InstrumentSensitivity><Value>1000000</Value>"
				+ "<InputUnits><Name>M/S</Name></InputUnits></InstrumentSensitivity></Response></Channel>";
		// mkdirs lets the same helper write into the temp folder itself or into a subfolder that
		// does not exist yet.
		dir.toFile().mkdirs();
		Files.writeString(dir.resolve("TST.xml"), "<FDSNStationXML><Created>2024-01-01T00:00:00</Created>"
				+ "<Network code=\"XX\"><Station code=\"TST\">" + String.format(chan, "HHZ") + String.format(chan, "HHN")
				+ String.format(chan, "HHE") + "</Station></Network></FDSNStationXML>");
	}

	@Test
	void alertsAndMailsOnlyAFileOverItsThreshold() throws Exception
	{
		// The sink is created with port 0, and its real port is read back after start for the
		// props. Its messages land in tmp/mail.
		SmtpSink smtp = new SmtpSink(0, tmp.resolve("mail").toFile());
		smtp.start();
		EqAlertProps props = new EqAlertProps(tmp.resolve("eqalert.props").toString());
		props.put("indir", tmp.resolve("in").toString());
		props.put("outdir", tmp.resolve("out").toString());
		tmp.resolve("out").toFile().mkdirs();
		props.put("responsedir", tmp.resolve("response").toString());
		props.put("dburl", "jdbc:sqlite:" + tmp.resolve("alert.db"));
		props.setEmailServer("127.0.0.1");
		props.setEmailPort("" + smtp.getPort());
		props.setEmailSender("eqalert@example.org");

		// the site's alert: peak ground velocity from 0.5 to 1000 mm/s, mailed to duty@example.org
		SeisDB db = new SeisDB(props.getDbDriver(), props.getDbUrl(), props.getDbUser(), props.getDbPassword());
		Connection conn = db.connect();
		AlertSiteDB.addSitesWithDelete(new ArrayList<>(List.of(new SitePOJO("TST", "duty@example.org", 1, "test"))), conn);
		int units = AlertUnitsDB.update(new UnitsPOJO("TST", 1, 'v', ' ', 0f, 0f, 0), "TST", conn);
		AlertTestDB.update(new ArrayList<>(List.of(new TestPOJO(1, units, 0.5, 1000))), units, "TST", conn);
		PrioritiesDB.savePriorities(new HashMap<>(Map.of(1, "Felt shaking")), "TST", 1, conn);
		db.disconnect();

		stationXml(tmp.resolve("response"));

		EqAlertRpd rpd = new EqAlertRpd(props);
		File in = tmp.resolve("in").toFile();
		in.mkdirs();
		File strong = new File(in, "strong.ms"), weak = new File(in, "weak.ms");
		// Worked numbers at 1,000,000 counts per m/s: the 1000-count wave is on the order of 1
		// mm/s, above the 0.5 lower bound, while the 10-count wave is about 0.01 mm/s and stays
		// below it.
		wave(strong, 1000);
		wave(weak, 10);
		// The files are handed over one at a time, strong first and weak second.
		rpd.receiveFile(strong);
		rpd.receiveFile(weak);

		String[] attachments = tmp.resolve("out/attachments").toFile().list();
		// Only the strong file produces an attachment, and its name ends with the site code and
		// .dmx.
		assertEquals(1, attachments.length);
		assertTrue(attachments[0].endsWith(" TST.dmx"), attachments[0]);
		// the sink writes a message beside (.part) and then moves it in as .eml
		File mail = tmp.resolve("mail").toFile();
		java.io.FilenameFilter sent = (dir, name) -> name.endsWith(".eml");
		// Polls up to 100 times at 100 ms, about 10 s in all, for the first .eml to appear.
		for (int i = 0; i < 100 && mail.list(sent).length == 0; i++)
			Thread.sleep(100);
		Thread.sleep(500);   // time for a wrong second mail to come
		// Counting every name, not just the .eml files, also catches a second message that is
		// still at its .part stage.
		assertEquals(1, mail.list().length);
		String eml = Files.readString(new File(mail, mail.list(sent)[0]).toPath());
		assertTrue(eml.contains("To: duty@example.org"));
		assertTrue(eml.contains("TST") && eml.contains("Felt shaking") && eml.contains("PGV"), eml);
		assertTrue(eml.contains("filename=\"" + attachments[0] + "\""));
		// both files leave the in-folder for the archive
		assertEquals(0, in.list().length);
		// Both .ms inputs must turn up somewhere under out, at any depth.
		assertEquals(2, Files.walk(tmp.resolve("out")).filter(p -> p.toString().endsWith(".ms")).count());
		smtp.close();
	}

	/** XX.TST read back with its response, from a wave of the given amplitude in counts */
	SiteData site(int amplitude) throws Exception
	{
		// Writes TST.xml straight into tmp, which is the folder the response is read from below.
		stationXml(tmp);
		File f = tmp.resolve("site.ms").toFile();
		wave(f, amplitude);
		SiteDataSet sds = WaveFormat.findSiteDataSet(f);
		Response.addResponseInfo(sds, tmp.toString(), null, true, null);
		return (SiteData) sds.getFirstChild();
	}

	@Test
	void theMessageNamesTheLowestPriorityNumberMet() throws Exception
	{
		// a peak of about 1.1 mm/s: priorities 3 and 2 are met, 1 is not
		AlertSite site = new AlertSite("TST", "duty@example.org", 1,
				new ArrayList<>(List.of(new UnitsPOJO("TST", 1, 'v', ' ', 0f, 0f, 7))),
				new ArrayList<>(List.of(new AlertTest(3, 7, 0.5, 1000), new AlertTest(1, 7, 500, 1000), new AlertTest(2, 7, 0.9, 1000))),
				new HashMap<>(Map.of(1, "Damage", 2, "Strong shaking", 3, "Felt shaking")), site(1000),
				new EqAlertProps(tmp.resolve("eqalert.props").toString()));
		// The tests are given out of order (3, 1, 2), so picking the lowest number met cannot rely
		// on list order. They are run before the message is built from their results.
		site.doTests();
		String msg = site.createMessage();
		assertTrue(msg.contains("Strong shaking") && !msg.contains("Felt shaking"), msg);
	}

	@Test
	void aFineTimeMessageShowsUtcOnAMachineOutsideUtc() throws Exception
	{
		TimeZone zone = TimeZone.getDefault();
		// Asia/Kolkata is five and a half hours from UTC, so a time shown in the machine's zone
		// would differ from UTC even in its minutes.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			AlertSiteMonitor site = new AlertSiteMonitor("TST", "", new ArrayList<>(List.of(new UnitsPOJO("TST", 1, 'v', ' ', 0f, 0f, 7))),
					new ArrayList<>(List.of(new AlertTest(1, 7, 0.5, 1000))), new HashMap<>(Map.of(1, "Felt shaking")), site(1000),
					new EqAlertProps(tmp.resolve("eqalert.props").toString()), null);
			site.run();
			// The expected prefix uses a 12-hour pattern with milliseconds, fixed to UTC and
			// applied to the monitor's alert time.
			SimpleDateFormat utc = new SimpleDateFormat("hh:mm:ss:SSS aa");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			String msg = site.createMessage(true);
			assertTrue(msg.startsWith("TST " + utc.format(site.getAlertTime().getTimeInMillis())), msg);
		} finally {
			// The default zone is shared by the whole JVM, so it is put back even when an
			// assertion fails.
			TimeZone.setDefault(zone);
		}
	}
}
