package com.garderel.geo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import googletimezone.TimeZoneServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class GoogleTimeZoneTest
{
	@Test
	void printsTheZoneOfAPositionFromTheServiceSet() throws Exception
	{
		HttpServer server = TimeZoneServer.start(0);
		String url = GoogleTimeZone.SERVICE_URL;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try
		{
			GoogleTimeZone.SERVICE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/timezone/json";
			System.setOut(new PrintStream(buf));
			GoogleTimeZone.main(new String[] {"-35.3", "149.1", "2024-01-01T00:00:00.000"});
		}
		finally
		{
			System.setOut(out);
			GoogleTimeZone.SERVICE_URL = url;
			server.stop(0);
		}
		String printed = buf.toString();
		assertTrue(printed.contains("Etc/GMT-10 - Kilo Time Zone - K"), printed);
		assertTrue(printed.contains("2024-01-01T10:00:00.000+10:00"), printed);
		assertTrue(printed.contains("Status:OK"), printed);
	}
}
