/*
 * Reads an existing station file and a comma-separated list of sites, and writes only the sites
 * not already named in the station file to a separate output file. convert drives the flow: it
 * loads the station text into the shared stations buffer, then reformats each site's latitude,
 * longitude and elevation. addStation then checks the padded name against that buffer and appends
 * new entries to newStations, which is written out once at the end.
 */
package com.garderel.fileformat.seisan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

public class SeisanStationFormat {
    private StringBuilder stations;
    private StringBuilder newStations = new StringBuilder();
    private File outFile = new File("/home/analyst/testing/seisan/STATION0new.HYP");

    public static void main(String[] args) {
        String stationFile = "/home/analyst/testing/seisan/STATION0.HYP";
        String inFile = "/home/analyst/testing/seisan/siteList.csv";
        SeisanStationFormat ssf = new SeisanStationFormat();
        ssf.convert(inFile, stationFile);
    }

    /**
     * The station file must be loaded into stations before any addStation call, because addStation
     * searches it. Each input line is expected as name,lat,lon,elevation. A line that fails to
     * parse or has too few fields prints a stack trace and is skipped, so a blank line is ignored.
     * The output holds only the added entries, not the original stations.
     */
    private void convert(String inFile, String stationFile) {
        stations = readFile(stationFile);
        StringBuilder sb = readFile(inFile);
        String[] stationsToAdd = sb.toString().split("\n");
        for (String s : stationsToAdd) {
            try {
                String[] station = s.split(",");
                String name = station[0];
                String lat = getLatitude(Double.valueOf(station[1]));
                String lon = getLongitude(Double.valueOf(station[2]));
                String ele = getElevation(Double.valueOf(station[3]));
                addStation(name, lat, lon, ele);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                System.out.println(Arrays.toString(e.getStackTrace()));
            }
        }
        try {
            outFile.createNewFile();
            PrintWriter out = new PrintWriter(outFile);
            out.print(newStations.toString());
            out.flush();
            out.close();
        } catch (IOException ex) {
            System.out.println(Arrays.toString(ex.getStackTrace()));
        }
    }

    /**
     * Each line is stored with a trailing newline. If reading fails, the text read so far is
     * returned, so a missing file yields an empty buffer rather than an exception.
     */
    private StringBuilder readFile(String filename) {
        StringBuilder sb = new StringBuilder();
        String line;
        try (BufferedReader br = new BufferedReader(new FileReader(filename))) {

            // read line by line
            line = br.readLine();

            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
        } catch (IOException e) {
            System.out.println(Arrays.toString(e.getStackTrace()));
        }
        return sb;
    }

    private String getLatitude(double lat) {
        String dir = "S";
        // Zero is not greater than zero, so a latitude of exactly 0 is marked S. Likewise a
        // longitude of 0 is marked W.
        if (lat > 0d) {
            dir = "N";
        }
        lat = Math.abs(lat);
        lat = decimalDegreesToDegsMinSec(lat);
        return String.format("%4.2f%s", lat, dir);
    }

    private String getLongitude(double longitude) {
        String dir = "W";
        if (longitude > 0d) {
            dir = "E";
        }
        longitude = Math.abs(longitude);
        longitude = decimalDegreesToDegsMinSec(longitude);
        return String.format("%5.2f%s", longitude, dir);
    }

    private String getElevation(double elevation) {
        // The value is scaled by 1000, so 0.125 becomes " 125", right-aligned in four columns.
        elevation *= 1000d;
        return String.format("%4.0f", elevation);
    }

    // packs degrees, minutes and seconds into one number as DDDMM.SS
    private double decimalDegreesToDegsMinSec(double dd) {
        // Worked example: 12.5 gives d=12, m=30, s=0, so the result is 1230.0, which getLatitude
        // prints as "1230.00".
        int d = (int) (dd);
        int m = (int) (((dd - d) * 60));
        double s = (dd - d - (m / 60.0)) * 3600;
        return d * 100 + m + (s / 100);
    }

    private void addStation(String name, String lat, String lon, String ele) {
        if (name == null) {
            return;
        }
        // Names are cut to 5 characters, and shorter names get one leading space before
        // right-padding. For example "AB" becomes " AB  " and "ABCDEFG" becomes "ABCDE".
        if (name.length() > 5) {
            name = name.substring(0, 5);
        }
        if (name.length() < 5) {
            name = " " + name;
        }
        name = String.format("%-5s", name);
        // This is a plain substring search over the whole station text, so a match anywhere in the
        // file counts as already present.
        if (stations.indexOf(name) < 0) {
            String entry = " " +  name + lat + lon + ele;
            newStations.append(entry);
            newStations.append("\n");
        }
    }
}
