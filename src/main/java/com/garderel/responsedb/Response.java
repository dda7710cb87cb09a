package com.garderel.responsedb;

import com.garderel.database.ResponseDB;
import com.garderel.fileformat.kelunjimeta.KelunjiMeta;
import com.garderel.fileformat.stationxml.StationXml;
import com.garderel.util.LogFile;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Applies instrument responses to the sites of a data set: from the response folder
 * (STATION.xml, then STATION.ss), else from an FDSN station service into that folder, else from
 * the response table of the database.
 */
public class Response {

	/**
	 * @param responseDir folder of the response files, or null
	 * @param conn database with the response table, or null
	 * @param overwrite also sites that already have a count converter
	 * @param fdsnUrl FDSN web service to fetch missing StationXML from, or null
	 */
	public static void addResponseInfo(SiteDataSet sds, String responseDir, Connection conn, boolean overwrite,
			String fdsnUrl) {
		if (sds == null) {
			return;
		}
		String dir = responseDir;
		if (dir != null && !dir.isEmpty() && !dir.endsWith("/") && !dir.endsWith(File.separator)) {
			dir += File.separator;
		}
		for (SiteData sd : sds.getSites()) {
			if (!overwrite && sd.hasCountConverter()) {
				continue;
			}
			try {
				if (dir != null && !dir.isEmpty() && addFromFolder(sd, dir, fdsnUrl)) {
					continue;
				}
				if (conn != null) {
					addFromTable(sd, sds, conn);
				}
			} catch (IOException | SQLException | RuntimeException e) {
				LogFile.add("Response for " + sd.getName(), e);
			}
		}
	}

	private static boolean addFromFolder(SiteData sd, String dir, String fdsnUrl) throws IOException {
		StationXml stationXml = new StationXml();
		if (new File(dir + sd.getName() + ".xml").exists()) {
			return stationXml.addResponse(dir, sd);
		}
		if (new KelunjiMeta().addResponse(dir, sd)) {
			return true;
		}
		if (fdsnUrl == null || fdsnUrl.isEmpty()) {
			return false;
		}
		stationXml.setFdsnUrl(fdsnUrl);
		return stationXml.addResponse(dir, sd);
	}

	private static void addFromTable(SiteData sd, SiteDataSet sds, Connection conn) throws SQLException {
		for (Channel chan : sd.getChannelsNoSort()) {
			float countsPerUnit = ResponseDB.getCountsPerUnit(sd.getName(), chan.getName(), sds.getStartCalendar(), conn);
			if (countsPerUnit != 1) {
				chan.setCountConverter(countsPerUnit, 1f, 1f, chan.getUnits());
			}
		}
	}
}
