package com.garderel.seedlink;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.sc.seis.seisFile.mseed.Btime;

import com.garderel.seedlink.gui.SlinkHostsPanel;
import com.garderel.seedlink.gui.SlinktoolPanel;

import fdsnws.FdsnStationServer;
import seedlinkserver.SeedLinkServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SlinktoolTest
{
	@TempDir
	Path tmp;
	SeedLinkServer server;
	String host;

	@BeforeEach
	void startServer() throws Exception
	{
		// 5 records of XX.STA..HHZ and of XX.STA..HHN, and one of YY.OTH.00.BHZ
		File data = tmp.resolve("data").toFile();
		data.mkdirs();
		long t0 = System.currentTimeMillis() - 60000;
		try (FileOutputStream fos = new FileOutputStream(new File(data, "day.ms")))
		{
			for (String chan : new String[] {"HHZ", "HHN"})
				for (int r = 0; r < 5; r++)
					fos.write(record("XX", "STA", "", chan, t0 + r * 1000, 100));
			fos.write(record("YY", "OTH", "00", "BHZ", t0, 100));
		}
		server = new SeedLinkServer(0, data);
		server.start();
		host = "127.0.0.1:" + server.getPort();
	}

	@AfterEach
	void stopServer() throws Exception
	{
		server.close();
		new File(Slinktool.SEEDLINKHOSTS + host).delete();
	}

	static byte[] record(String net, String sta, String loc, String chan, long start, int n) throws Exception
	{
		ByteBuffer b = ByteBuffer.allocate(n * 4);
		for (int i = 0; i < n; i++)
			b.putInt((int) (1000 * Math.sin(i / 5.0)));
		return SeedLinkServer.record(net, sta, loc, chan, new Btime(new Date(start)), 100f, (byte) 3, b.array(), n);
	}

	@Test
	void listsTheServersStationsAndStreams() throws Exception
	{
		// Slinktool's host list asks the server for its stations the way it does when a host is picked
		Slinktool slink = new Slinktool(host, "");
		CompletableFuture<Stations> got = new CompletableFuture<>();
		// it is told "Retrieving from remote server..." first, then gets the stations
		slink.setReceiver((stations, error) -> {
			if (stations != null)
				got.complete(stations);
		});
		slink.requestStations(false, true);
		Stations stations = got.get(20, TimeUnit.SECONDS);

		Networks nets = stations.getNetworks();
		assertEquals(2, nets.size());
		assertEquals("XX", nets.get(0).getName());
		Station sta = nets.get(0).get(0);
		assertEquals("STA", sta.getName());
		assertEquals(2, sta.getStreams().size());
		assertEquals("00", nets.get(1).get(0).getStream("BHZ").getLocation());
		// the host file is written just after the receiver is told
		File hostFile = new File(Slinktool.SEEDLINKHOSTS + host);
		for (int i = 0; i < 50 && !hostFile.isFile(); i++)
			Thread.sleep(100);
		assertTrue(hostFile.isFile());
	}

	@Test
	void keepsTheTicksOfAHostWhenAnotherHostIsPicked() throws Exception
	{
		// Slinktool's host list: tick a channel of host 0, pick host 1, then host 0 again
		Slinktools slinks = new Slinktools();
		slinks.add(new Slinktool(host, ""));
		slinks.add(new Slinktool(host, ""));
		SlinkHostsPanel hosts = new SlinkHostsPanel();
		hosts.init(null, new SlinktoolPanel(), slinks);
		for (int i = 0; i < 100 && slinks.get(0)._receivingStations; i++)
			Thread.sleep(100);
		Stations ticked = slinks.get(0).getStations();
		ticked.getStream("XX", "STA", "HHZ").setUse(true);
		JComboBox<?> combo = (JComboBox<?>) hosts.getComponent(0);
		combo.setSelectedIndex(1);
		for (int i = 0; i < 100 && slinks.get(1)._receivingStations; i++)
			Thread.sleep(100);
		combo.setSelectedIndex(0);
		for (int i = 0; i < 100 && slinks.get(0).getStations() == ticked; i++)
			Thread.sleep(100);
		assertTrue(slinks.get(0).getStations().getStream("XX", "STA", "HHZ").isSelected());
	}

	@Test
	void streamsTheSelectedChannelAndFetchesItsStationXml() throws Exception
	{
		// Streams sets up its SeedLink ingest this way (StreamsLogic.init)
		String out = tmp.resolve("slink").toString();
		SlinkProps props = new SlinkProps(tmp.resolve("streams.props").toString());
		props.setHost(host, "", 0);
		props.setChannels("XX.STA..HHZ ", 0);
		props.setOutDir(out);
		Slinktools slinks = new Slinktools();
		slinks.setProps(props);
		slinks.load();
		// a store before any stations are loaded keeps the stored channels
		slinks.store();
		assertEquals("XX.STA..HHZ", props.getChannels(0));
		slinks.requestStationsAndStart();

		File dir = new File(out);
		for (int i = 0; i < 100 && (dir.list() == null || dir.list().length < 5); i++)
			Thread.sleep(200);
		String[] files = dir.list();
		assertEquals(5, files.length);
		for (String f : files)
			assertTrue(f.endsWith("_STA_HHZ.ms"), f);

		// the StationXML fetch of the station in use, from the FDSN station web service
		File xml = tmp.resolve("xml").toFile();
		xml.mkdirs();
		Files.writeString(new File(xml, "XX.STA.xml").toPath(),
				"<FDSNStationXML><Network code=\"XX\"><Station code=\"STA\"/></Network></FDSNStationXML>");
		FdsnStationServer fdsn = new FdsnStationServer(0, xml);
		slinks.get(0).setHost(host, "http://127.0.0.1:" + fdsn.getPort());
		File response = tmp.resolve("response").toFile();
		try
		{
			new StnXmlFetcher(slinks, response.getPath()).get();
			File sta = new File(response, "STA.xml");
			for (int i = 0; i < 100 && !(sta.exists() && Files.readString(sta.toPath()).contains("<Station code=\"STA\"/>")); i++)
				Thread.sleep(100);
			assertTrue(Files.readString(sta.toPath()).contains("<Station code=\"STA\"/>"));
			assertNull(new File(response, "OTH.xml").exists() ? "OTH.xml" : null);
		}
		finally
		{
			slinks.stop();
			fdsn.stop();
		}
	}

	@Test
	void restartsItsStreamAtOnceWhenNoDataComes() throws Exception
	{
		// the server has sent its records and sends nothing more; Save in the settings restarts the stream
		Slinktool slink = new Slinktool(host, "");
		slink.setOutDir(tmp.resolve("slink").toString());
		slink.setPropChans("XX.STA..HHZ ");
		CompletableFuture<Stations> got = new CompletableFuture<>();
		slink.setReceiver((stations, error) -> {
			if (stations != null)
				got.complete(stations);
		});
		slink.requestStations(false, true);
		got.get(20, TimeUnit.SECONDS);
		Stations inUse = slink.inUseStations();
		File dir = tmp.resolve("slink").toFile();
		try
		{
			// a start with no channels ticked leaves the next start free to go
			slink.startStreaming(new Stations());
			CompletableFuture.runAsync(() -> slink.startStreaming(inUse)).get(10, TimeUnit.SECONDS);
			for (int i = 0; i < 100 && (dir.list() == null || dir.list().length < 5); i++)
				Thread.sleep(100);
			assertEquals(5, dir.list().length);
			// a restart ends the waiting stream, so one stream runs
			CompletableFuture.runAsync(slink::startStreaming).get(10, TimeUnit.SECONDS);
			long streams = 0;
			for (int i = 0; i < 50 && (streams = Thread.getAllStackTraces().keySet().stream()
					.filter(t -> t.getName().equals("Slinktool stream:" + host)).count()) != 1; i++)
				Thread.sleep(100);
			assertEquals(1, streams);
		}
		finally
		{
			slink.stop();
		}
	}

	@Test
	void aProcessMadeFromTheHostAloneEndsWhenNoSlinktoolIsThere()
	{
		// as SeedlinkProcess.main makes it: no slinktool folder is here, so the run ends at once
		assertDoesNotThrow(new SeedlinkProcess(host)::run);
	}
}
