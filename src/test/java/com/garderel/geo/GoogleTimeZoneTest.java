/*
 * Starts a local TimeZoneServer on a free port, points the static GoogleTimeZone.SERVICE_URL at
 * it, and runs main for a position and instant. It then checks the printed zone name, local time
 * and status. The finally block restores the shared static URL and stops the server even if main
 * throws.
 */
package com.garderel.geo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderel.fileformat.BulkFileTest;
import com.sun.net.httpserver.HttpServer;

import googletimezone.TimeZoneServer;

import org.junit.jupiter.api.Test;

class GoogleTimeZoneTest
{
	@Test
	void printsTheZoneOfAPositionFromTheServiceSet() throws Exception
	{
		HttpServer server = TimeZoneServer.start(0);
		String url = GoogleTimeZone.SERVICE_URL;
		String printed;
		try
		{
			GoogleTimeZone.SERVICE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/timezone/json";
			printed = BulkFileTest.runMain(() -> GoogleTimeZone.main(new String[] {"-35.3", "149.1", "2024-01-01T00:00:00.000"}));
		}
		finally
		{
			GoogleTimeZone.SERVICE_URL = url;
			server.stop(0);
		}
		assertTrue(printed.contains("Etc/GMT-10 - Kilo Time Zone - K"), printed);
		assertTrue(printed.contains("2024-01-01T10:00:00.000+10:00"), printed);
		assertTrue(printed.contains("Status:OK"), printed);
	}
}
