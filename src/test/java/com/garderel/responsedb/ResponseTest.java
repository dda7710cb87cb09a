package com.garderel.responsedb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderel.fileformat.seed.StationXmlWebFetcher;
import com.garderel.fileformat.stationxml.StationXml;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.Waveform;

import fdsnws.FdsnStationServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResponseTest
{
	static Channel channel(SiteDataSet sds, String site, String location)
	{
		SiteData sd = new SiteData(site);
		sds.addChild(sd);
		ChannelSet cs = new ChannelSet(location);
		sd.addChild(cs);
		Channel chan = new Channel("HHZ");
		cs.addChild(chan);
		Waveform w = new Waveform();
		w.insertWaveform(new float[100], new SeisCalendar(), 100, 10000);
		chan.getWaveforms().addWave(w);
		return chan;
	}

	@Test
	void fetchesAMissingResponseFromTheFdsnServiceSet(@TempDir Path dir) throws Exception
	{
		Path served = dir.resolve("served");
		Files.createDirectories(served);
		// 1,000,000 counts per m/s
		Files.writeString(served.resolve("TST.xml"), "<FDSNStationXML><Created>2024-01-01T00:00:00</Created>"
			+ "<Network code=\"XX\"><Station code=\"TST\"><Channel code=\"HHZ\" locationCode=\"\"><Response>"
			+ "<InstrumentSensitivity><Value>1000000</Value><InputUnits><Name>M/S</Name></InputUnits>"
			+ "</InstrumentSensitivity></Response></Channel></Station></Network></FDSNStationXML>");
		Path responses = dir.resolve("response");
		Files.createDirectories(responses);
		FdsnStationServer server = new FdsnStationServer(0, served.toFile());
		try
		{
			StationXmlWebFetcher.checkedInternet = false;
			SiteDataSet sds = new SiteDataSet("test");
			Channel known = channel(sds, "TST", "HH");
			Channel unknown = channel(sds, "NONE", "HH");
			Response.addResponseInfo(sds, responses.toString(), null, false, "http://127.0.0.1:" + server.getPort());

			assertEquals(1e6f, known.getCountConverter().getUnitsToCounts(), 1f);
			assertEquals(2, known.getUnits());
			assertTrue(Files.exists(responses.resolve("TST.xml")), "the fetched StationXML is kept in the response folder");
			assertFalse(unknown.hasCountConverter());
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	void aServiceIsAskedAfterAnotherWasFoundUnreachable(@TempDir Path dir) throws Exception
	{
		Files.writeString(dir.resolve("TST.xml"), "<FDSNStationXML><Network code=\"XX\"><Station code=\"TST\"/></Network></FDSNStationXML>");
		String out = dir.resolve("out").toString();
		FdsnStationServer server = new FdsnStationServer(0, dir.toFile());
		try
		{
			StationXmlWebFetcher.checkedInternet = false;
			// nothing listens on port 1
			assertFalse(StationXmlWebFetcher.writeFromFdsnws(out, "XX", "TST", "http://127.0.0.1:1"));
			assertTrue(StationXmlWebFetcher.writeFromFdsnws(out, "XX", "TST", "http://127.0.0.1:" + server.getPort()));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	void theResponseFolderMadeForTheStationFilesIsNotWritableByOthers(@TempDir Path dir) throws Exception
	{
		Field folder = StationXml.class.getDeclaredField("SERVERRESPONSEDIR");
		folder.setAccessible(true);
		Object server = folder.get(null);
		folder.set(null, dir.resolve("response").toFile());
		try
		{
			SiteDataSet sds = new SiteDataSet("test");
			channel(sds, "TST", "HH");
			StationXml.writeToResponseFolder(sds);

			assertTrue(Files.exists(dir.resolve("response/TST.xml")));
			assertEquals("rwxrwxr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve("response"))));
		}
		finally
		{
			folder.set(null, server);
		}
	}

	@Test
	void aDownloadedStationFileGivesTheEpochInForceAndItsOrientation(@TempDir Path dir) throws Exception
	{
		// as served: equipment without a description, decimal angles, a closed epoch before the open one
		String epoch = "<Channel code=\"HHZ\" locationCode=\"00\" startDate=\"%s\"%s><Azimuth>0.0</Azimuth>"
			+ "<Dip>-90.0</Dip><Response><InstrumentSensitivity><Value>%s</Value><InputUnits><Name>M/S</Name>"
			+ "</InputUnits></InstrumentSensitivity></Response></Channel>";
		Files.writeString(dir.resolve("TST.xml"), "<FDSNStationXML><Created>2024-01-01T00:00:00</Created>"
			+ "<Network code=\"XX\"><Station code=\"TST\"><Equipment><Type>Datalogger</Type></Equipment>"
			+ String.format(epoch, "2010-01-01T00:00:00", " endDate=\"2020-01-01T00:00:00\"", "1000000")
			+ String.format(epoch, "2020-01-01T00:00:00", "", "2000000")
			+ "</Station></Network></FDSNStationXML>");
		SiteDataSet sds = new SiteDataSet("test");
		Channel chan = channel(sds, "TST", "00");
		Response.addResponseInfo(sds, dir.toString(), null, false, null);

		assertEquals(2e6f, chan.getCountConverter().getUnitsToCounts(), 1f);
		assertEquals(-90, chan.fDip);
	}
}
