/*
 * All tests share one SeisDB and connection, opened once before the tests and closed after them.
 * Rows persist in the database, so each test first deletes or clears the keys, sites or days it is
 * about to use, which keeps reruns repeatable. The helpers site(), status(), location() and put()
 * build fixed fixtures, and each test writes through one of the database classes and then reads
 * back through another.
 */
package com.garderel.database;

import static org.junit.jupiter.api.Assertions.*;

import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Area;
import com.garderel.seismology.Asset;
import com.garderel.seismology.Authority;
import com.garderel.seismology.Magnitude;
import com.garderel.seismology.MagnitudeML;
import com.garderel.seismology.Place;
import com.garderel.seismology.Seismograph;
import com.garderel.seismology.Trigger;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.seismology.hypocenter.LocationArrival;
import com.garderel.sitestatus.HistogramStatus;
import com.garderel.sitestatus.NamedSiteStatus;
import com.garderel.util.CalIntTuple;
import com.garderel.util.SeisCalendar;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The database layer on MariaDB with the schema that ships with the main code. */
class DatabaseTest {
	static SeisDB db;
	/**
	 * Reassigned by the schema test after forceUpdate, so later tests use that new connection.
	 */
	static Connection conn;

	@BeforeAll
	static void connect() throws SQLException {
		db = TestDatabase.open();
		conn = db.connect();
	}

	@AfterAll
	static void disconnect() {
		db.disconnect();
	}

	/**
	 * Runs one update statement on the shared connection and discards the row count.
	 */
	static void sql(String sql) throws SQLException {
		conn.createStatement().executeUpdate(sql);
	}

	@Test
	void schemaIsLoadedAndUpdateAddsMissingColumns() throws SQLException {
		for (String table : new String[] {"event", "location", "arrival", "locationmagnitudes", "site", "places", "authorities"}) {
			assertTrue(SeisDB.hasTable(conn, table), table);
		}
		assertFalse(SeisDB.hasTable(conn, "COLLATIONS"));   // information_schema's, not the connection's database
		// A column the schema has is dropped; forceUpdate must add it back, and hasColumn then
		// returns 1.
		sql("alter table arrival drop column network");
		db.forceUpdate();
		conn = db.connect();
		assertEquals(1, SeisDB.hasColumn("arrival", "network", conn));
		assertTrue(SeisDB.hasTable(conn, "eventNetwork"));
	}

	@Test
	void oldAddColumnAddsAColumnThatOnlyAnotherSchemaHas() throws SQLException {
		// information_schema, which every account can see, has ENGINES.ENGINE
		sql("drop table if exists ENGINES");
		// A table in the test database named like the information_schema one but without ENGINE,
		// so the column must still be added here.
		sql("create table ENGINES (support int)");
		OldSeisDB.addColumn("ENGINES", "ENGINE", "varchar(64)", conn);
		assertEquals(1, SeisDB.hasColumn("ENGINES", "ENGINE", conn));
		sql("drop table ENGINES");
	}

	/**
	 * Every site has the same network fields, opened at the start of 2000 and closing at the given
	 * time.
	 */
	static Seismograph site(String code, double lat, double lon, String closes) {
		return new Seismograph("OP", "OWN", code, (float)lat, (float)lon, 0.1f, 1f, 1f,
			new SeisCalendar("2000-01-01 00:00:00"), new SeisCalendar(closes), "test");
	}

	/**
	 * Received and recorded time are the same. The 12.5 V battery value is what the health tests
	 * read back.
	 */
	static NamedSiteStatus status(String site, String time) {
		NamedSiteStatus ss = new NamedSiteStatus();
		ss.fSitename = site;
		ss.fReceived = new SeisCalendar(time);
		ss.fTime = new SeisCalendar(time);
		ss.fBatteryVoltage = 12.5;
		return ss;
	}

	@Test
	void sitesInRangeAreTheOpenReportingSitesWithinTheRadius() throws SQLException {
		HealthDB.createTable(conn);
		// Rows from earlier runs are cleared so that only the four sites below count.
		sql("delete from site where site like 'TR%'");
		sql("delete from latesthealth where site like 'TR%'");
		SiteDB.insert(site("TRA", -40.0, 170.0, "2099-01-01 00:00:00"), conn);
		SiteDB.insert(site("TRB", -40.1, 170.1, "2099-01-01 00:00:00"), conn);
		SiteDB.insert(site("TRC", -40.1, 170.0, "2001-01-01 00:00:00"), conn);
		SiteDB.insert(site("TRD", -45.0, 170.0, "2099-01-01 00:00:00"), conn);
		for (String s : new String[] {"TRA", "TRC", "TRD"}) {
			HealthDB.put(status(s, "2020-05-06 07:08:09"), conn);
		}
		Set<String> found = new HashSet<>();
		// The 50.0 km radius is centred 0.05 degrees of longitude east of TRA, about 4 km away at
		// 40 degrees south.
		for (Seismograph s : SiteDB.getSitesInRange(conn, -40.0, 170.05, 50.0)) {
			found.add(s.getCode());
		}
		// TRB has never reported, TRC closed in 2001, TRD is 550 km away.
		assertEquals(Set.of("TRA"), found);
	}

	@Test
	void nearestPlacesAreTheClosestOnes() throws SQLException {
		for (int km : new int[] {80, 10, 50, 20}) {
			// km / 111.2 degrees of latitude puts each place about km kilometres north of the
			// query point; for example, Near10 is at -59.91.
			PlacesDB.addPlace(new Place("Near" + km, "R", "C", 3, -60.0 + km / 111.2, -150.0), conn);
		}
		Place[] near = PlacesDB.nearestPlaces(-60.0, -150.0, 2, 0, 10, conn);
		Set<String> names = new HashSet<>();
		for (Place p : near) {
			names.add(p.getName());
		}
		assertEquals(Set.of("Near10", "Near20"), names);
	}

	@Test
	void healthRowsAndHistogramsAreStoredAndReadBack() throws SQLException {
		HealthDB.createTable(conn);
		sql("delete from health where site='TH'");
		HealthDB.put(status("TH", "2001-02-03 04:05:06"), conn);
		HistogramStatus hs = new HistogramStatus();
		hs.fSitename = "TH";
		hs.fReceived = new SeisCalendar("2001-02-03 04:06:06");
		hs.fLat = -41.25f;
		hs.fLong = 174.75f;
		hs.fSats = 9;
		hs.fVcxo = 321;
		hs.fSumValue = 2.5;
		hs.fOUnits = "mm/s";
		HealthDB.put(hs, conn);

		// The range spans both rows. They come back in the order of their received times, the
		// plain status first and the histogram second.
		LinkedList<NamedSiteStatus> rows = HealthDB.get(new SeisCalendar("2001-02-02 00:00:00"),
			new SeisCalendar("2001-02-04 12:00:00"), "TH", conn);
		assertEquals(2, rows.size());
		assertEquals(12.5, rows.get(0).fBatteryVoltage, 1e-9);
		HistogramStatus back = rows.get(1).fHisto;
		assertEquals(-41.25f, back.fLat);
		assertEquals(174.75f, back.fLong);
		assertEquals(9, back.fSats);
		assertEquals(321, back.fVcxo);
		assertEquals(2.5, back.fSumValue, 1e-9);
		assertEquals("mm/s", back.fOUnits);
		assertEquals(12.5, HealthDB.getMostRecent("TH", conn).fBatteryVoltage, 1e-9);
	}

	@Test
	void geckoReconnectsAreStoredAndReadBackByHour() throws SQLException {
		GeckoHealthDB.createTable(conn);
		sql("delete from " + GeckoHealthDB.fTable + " where site='TG'");
		GeckoHealthDB.put("TG", new CalIntTuple(new SeisCalendar("2001-02-03 05:00:00"), 4), conn);
		// Inserted out of order; the read-back is expected in hour order, 04:00 with 7 before
		// 05:00 with 4.
		GeckoHealthDB.put("TG", new CalIntTuple(new SeisCalendar("2001-02-03 04:00:00"), 7), conn);
		LinkedList<CalIntTuple> hours = GeckoHealthDB.getReconnects(new SeisCalendar("2001-02-02 00:00:00"),
			new SeisCalendar("2001-02-04 12:00:00"), "TG", conn);
		assertEquals(Arrays.asList(7, 4), Arrays.asList(hours.get(0).getCount(), hours.get(1).getCount()));
		assertEquals(new SeisCalendar("2001-02-03 04:00:00").getMillisec(), hours.get(0).getCalMillisec());
	}

	@Test
	void anAuthorityIsAddedOnceAndReadBack() throws SQLException {
		sql("delete from authorities where shortName='TSTA'");
		Authority a = new Authority("Test Authority", "TSTA", "0400111222", "ops@authority.example", "Pacific/Auckland");
		assertTrue(AuthoritiesDB.addAuthority(a, conn));
		// A second add with the same short name returns false.
		assertFalse(AuthoritiesDB.addAuthority(a, conn));
		Authority back = AuthoritiesDB.getAuthority("TSTA", conn);
		assertEquals("Test Authority", back.getName());
		assertEquals("Pacific/Auckland", back.getTimezone());
	}

	@Test
	void aFlagIsAddedThenChangedInPlace() throws SQLException {
		FlagsDB.create(conn);
		sql("delete from flags where flag='testflag'");
		FlagsDB.setFlag("testflag", true, conn);
		// The same flag is set twice, so reading false shows the row was changed rather than a
		// second row added.
		FlagsDB.setFlag("testflag", false, conn);
		assertFalse(FlagsDB.getFlagBoolean("testflag", conn));
		assertNotNull(FlagsDB.getDate("testflag", conn));
	}

	/** A location by AB of TST at Cook Strait in the origin minute, whose day is cleared first. */
	static Location location(String minute) throws SQLException {
		// The first ten characters give the day, for example "1999-03-14".
		TestDatabase.clearDay(minute.substring(0, 10), conn);
		Location loc = new Location(null, null);
		loc._originMinute = new SeisCalendar(minute);
		loc._authority = "TST";
		loc._initials = "AB";
		loc._place = "Cook Strait";
		return loc;
	}

	@Test
	void aLocationWithArrivalsAndMagnitudesIsStoredAndReadBack() throws SQLException {
		Location loc = location("1999-03-14 10:20:00");
		loc._param.time = 12.5f;
		loc._param.latitude = -41.5f;
		loc._param.longitude = 174.25f;
		loc._param.depth = 12f;
		loc.eventName = "Cook Strait";
		loc._locMagType = "ML";
		loc._locationMag = 3.4f;
		loc._comment = "felt in town";
		for (String code : new String[] {"TLA", "TLB"}) {
			SiteDB.delete(code, conn);
			SiteDB.insert(site(code, -41.0, 174.0, "2099-01-01 00:00:00"), conn);
		}
		Seismograph a = SiteDB.getSite("TLA", conn);
		Seismograph b = SiteDB.getSite("TLB", conn);
		loc.addSeismograph(a);
		loc.addSeismograph(b);
		// P at TLA is active and S at TLB is not; the loop below tells them apart by site code.
		LocationArrival p = new LocationArrival(loc, a, 0f, 0f, 'U', 'I', "P", new SeisCalendar("1999-03-14 10:20:15.250"), 0.05f, 1f);
		p.setActive(true);
		LocationArrival s = new LocationArrival(loc, b, 0f, 0f, ' ', 'E', "S", new SeisCalendar("1999-03-14 10:20:19.500"), 0.1f, 1f);
		s.setActive(false);
		loc._arrivalList.add(p);
		loc._arrivalList.add(s);
		a.setMagnitude(new MagnitudeML(a, 3.4f, 0.2f, "ml", 1.5f, 0.1f, 2f, 0.3f, "clear"));

		int code = LocationDB.addLocation(loc, LocationDB.NO_EVENT, LocationDB.NO_NETWORK, conn);
		Location back = LocationDB.getLocation(code, true, true, conn);

		// addLocation must have set the event code on loc, since it has to equal the code read
		// back.
		assertEquals(loc._eventCode, back._eventCode);
		assertEquals(code, EventDB.getBestLocationCode(back._eventCode, conn));
		assertEquals("Cook Strait", back.eventName);
		assertEquals("Cook Strait", back._place);
		assertEquals("felt in town", back._comment);
		assertEquals(loc.getCalcedEventDate().getMillisec(), back.getCalcedEventDate().getMillisec());
		assertEquals(-41.5f, back._param.latitude);
		assertEquals(3.4f, back._locationMag);
		assertEquals(2, back._arrivalList.size());
		for (LocationArrival arr : back._arrivalList) {
			boolean isP = arr.getSeismograph().getCode().equals("TLA");
			assertEquals(isP, arr.isActive());
			assertEquals((isP ? p : s).getAbsoluteTime().getMillisec(), arr.getAbsoluteTime().getMillisec());
			// trim() before comparing, so padding in the stored phase name does not matter.
			assertEquals(isP ? "P" : "S", arr.getPhaseName().trim());
		}
		LinkedList<Magnitude> mags = back.getMagnitudes("ML");
		assertEquals(1, mags.size());
		assertEquals(3.4f, mags.get(0).getValue(), 1e-6);
		assertEquals(1.5f, ((MagnitudeML)mags.get(0)).getAmplitude(), 1e-6);
	}

	static int put(int event, String time, String place) throws SQLException {
		// Fixed position, depth and magnitude. Passing event 0 makes a location that starts its
		// own event, as getEventCode below then reads.
		return LocationDB.put(event, new SeisCalendar(time), -41.0, 174.0, 10.0, 3.0, "ML", "AB", "TST", "test", "I", place, null, conn);
	}

	@Test
	void bestLocationsOfADayAreThoseOfItsEvents() throws SQLException {
		TestDatabase.clearDay("1999-03-15", conn);
		TestDatabase.clearDay("1999-03-16", conn);
		int first = put(0, "1999-03-15 01:02:03", "First");
		int event = LocationDB.getEventCode(first, conn);
		int revised = put(event, "1999-03-15 01:02:04", "First");
		// The revised location becomes the best one, so first must not be returned.
		EventDB.setBestLocation(event, revised, conn);
		int second = put(0, "1999-03-15 22:00:00", "Second");
		// The next day's location lies outside the range and is not expected.
		put(0, "1999-03-16 00:30:00", "Next day");

		Set<Integer> codes = new HashSet<>();
		for (Location l : LocationDB.getBestLocations(new SeisCalendar("1999-03-15 00:00:00"),
				new SeisCalendar("1999-03-15 23:59:59"), false, conn)) {
			codes.add(l._locationCode);
		}
		assertEquals(Set.of(revised, second), codes);
	}

	@Test
	void anImpulsiveArrivalWithoutFirstMotionKeepsItsOnset() throws SQLException {
		sql("delete from arrival where site='TON'");
		LocationArrival arr = new LocationArrival();
		arr.setSiteCode("TON");
		arr.setTime(new SeisCalendar("1999-03-17 10:20:15.250"));
		// A blank first motion with an impulsive 'i' onset.
		arr.setPhase(' ', 'i', "P");
		LocationArrival back = ArrivalDB.getArrival(conn, ArrivalDB.addArrival(arr, conn));
		assertEquals('i', back.getOnset());
		assertEquals(' ', back.getFirstMotion());
	}

	@Test
	void anAreaKeepsItsMinimumIntensity() throws SQLException {
		sql("delete from assets where authShortName='TSTM'");
		ArrayList<GeoPosition> ring = new ArrayList<>(List.of(new GeoPosition(-41.0, 174.0),
			new GeoPosition(-41.1, 174.0), new GeoPosition(-41.1, 174.1)));
		// The last argument, 5.0, is the minimum intensity read back below.
		assertTrue(AssetsDB.addAsset(new Area("Test Area M", ring, "TSTM", 0, 1, 1f, "A", 0, true, 5.0), conn));
		ArrayList<Asset> back = AssetsDB.getAssetsBelongingTo("TSTM", conn);
		assertEquals(1, back.size());
		assertEquals(5.0, back.get(0).getMinMmi(), 1e-9);
	}

	@Test
	void aLocationWithAnMbMagnitudeIsStored() throws SQLException {
		Location loc = location("1999-03-18 06:00:00");
		loc._param.time = 5f;
		loc._param.latitude = -41.5f;
		loc._param.longitude = 174.25f;
		loc._locMagType = "mb";
		loc._locationMag = 4.1f;
		int code = LocationDB.addLocation(loc, LocationDB.NO_EVENT, LocationDB.NO_NETWORK, conn);
		assertEquals(-41.5f, LocationDB.getLocation(code, true, true, conn)._param.latitude);
	}

	@Test
	void aHealthRowWithoutARecordedTimeIsStored() throws SQLException {
		HealthDB.createTable(conn);
		sql("delete from health where site='TNR'");
		NamedSiteStatus ss = status("TNR", "2001-02-05 04:05:06");
		// With no recorded time, the read-back time is expected to be the received time.
		ss.fTime = null;
		HealthDB.put(ss, conn);
		NamedSiteStatus back = HealthDB.getMostRecent("TNR", conn);
		assertEquals(new SeisCalendar("2001-02-05 04:05:06").getMillisec(), back.fTime.getMillisec());
	}

	@Test
	void aMergedLocationKeepsItsDepthConstraint() throws SQLException {
		Location loc = location("1999-03-19 06:00:00");
		loc._param.time = 5f;
		loc._constraint = 2;
		loc._eventCode = EventDB.addEvent(0, "Cook Strait", conn);
		// The location code is cleared and a new one is taken from getNextLocationCode.
		loc._locationCode = 0;
		int code = LocationDB.getNextLocationCode(conn);
		LocationDB.put(loc, code, 0, conn);
		assertEquals(2, LocationDB.getLocation(code, true, true, conn)._constraint);
	}

	@Test
	void aTriggerWhoseSiteRowIsGoneKeepsItsCode() throws Exception {
		sql("delete from site where site='TQX'");
		// A trigger under id 901 for a site whose row was just deleted.
		TriggersDB.addTrigger(new Trigger("TQX"), 901, conn);
		LinkedList<Trigger> triggers = TriggersDB.getTriggers(901, conn);
		assertEquals(1, triggers.size());
		assertEquals("TQX", triggers.get(0).getCode());
	}

	@Test
	void aTemplateWithNoPeakSitesGetsNoBlankSite() throws SQLException {
		// Two sites with a trailing space, then an empty list saved for the same template.
		PeaksDB.addPeakSites("TEM1 TEM2 ", 901, conn);
		// a template with no sites reads back as "", which is then saved again
		PeaksDB.addPeakSites("", 901, conn);
		assertEquals("", PeaksDB.getPeakSitesForTemplate(901, conn));
	}

	@Test
	void withoutSubnetworksTheMainNetworkCoversTheGlobe() throws SQLException {
		NetworksDB.getSubNetworks(conn);
		// Every network row is removed before the main network is asked for.
		sql("delete from networks");
		Rectangle2D.Double bounds = NetworksDB.getNetwork(NetworksDB.MAIN_NETWORK_NAME, conn).getBounds();
		// x is longitude and y is latitude, so these two points test opposite hemispheres.
		assertTrue(bounds.contains(174.0, -41.0));
		assertTrue(bounds.contains(-120.0, 35.0));
	}
}
