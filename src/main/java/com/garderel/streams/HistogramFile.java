/*
 * Turns one histogram record into one row of a CSV file kept per site and per day. addRowsData
 * reads the record's timestamp from the first comma field, shifts it to local time if that is set,
 * stores it on the status object and passes on to add. add chooses the file from the site name and
 * that date, writes a comment header and column names only when the file is new, then appends one
 * row of the kept columns. Both methods lock the same instance, so the zone flag set in
 * addRowsData is the one add reads for the header.
 */
package com.garderel.streams;

import com.garderel.fileformat.FileFormat;
import com.garderel.fileformat.HistogramFormat;
import com.garderel.fileformat.histogram.Histogram;
import com.garderel.seismology.MotionUnits;
import com.garderel.sitestatus.HistogramStatus;
import com.garderel.util.SeisCalendar;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public class HistogramFile {

    /**
     * Set for each stamped row: true for UTC, false when local time is shown. While false, headers
     * this instance writes name the zone offset instead of UTC.
     */
    private boolean utc_time = true;

    synchronized void addRowsData(HistogramStatus hs, HistogramFormat hf) throws IOException
    {
 
        // The record needs at least SOH_KEY_COL comma fields; a shorter record is dropped and
        // nothing is written.
        String [] row = hf._histogram.rows.toString().split(",", 0);
        final int SOH_KEY_COL = 15;

        if ( row.length >= SOH_KEY_COL )
        {
            // SeisCalendar is set to UTC
            SeisCalendar time = new SeisCalendar(row[0].substring(1));
            utc_time = true;

            // The live properties decide on each call whether the row time is shifted to local
            // time.
            StreamsProps lp = StreamsFrame.getLiveProps();        
            if (lp.getShowLocalTime()) 
            {
                // Show Local Time, if set
                utc_time = false;
                SeisCalendar cal = new SeisCalendar();
                // The zone offset in hours becomes whole minutes: an offset of 19800000 ms gives
                // 5.5 hours and addMinutes(330).
                double hours = (cal.getZoneMillisecs()) / (60*60*1000.);
                time.addMinutes ((int) (hours*60.));
            }

            // add builds the file name from this date, so a local shift can move a row into
            // another day's file.
            hs.dateTime = time;
            add(hs, hf);
        }
        
    }

    synchronized void add(HistogramStatus hs, HistogramFormat hf) throws FileNotFoundException, IOException
    {
        boolean addHeader = false;
 
        // The line terminator used for every header line and data line.
        String fn = FileFormat.fn;
        Histogram histo = hf.getHistogram();

        /* FILE_HEADER:
		 *  # Histogram & SOH
         *  # Site=XKK
         *  # Serial=XKK
         *  # Timezone=UTC
		 *  # sensor:
		 *  #   "sens"=0.08
		 *  #   "unit"="m/s"
		 *  # recorder:
		 *  #   "cpv"=52222
		 *  #   "gain"=3200*/  

        StringBuilder file_header = new StringBuilder();
        StringBuilder rows_header = new StringBuilder();
        StringBuilder row         = new StringBuilder();

        File dir = new File (Streams.HISTOGRAM_DIR, hs.fSitename);
        dir.mkdirs();
 
        // One file per site per calendar date: the date text, an underscore, the site name and
        // .csv.
        String filename = hs.dateTime.getDateText("") +"_"+ hs.fSitename + ".csv";
        File file = new File(dir, filename);

        // Create to save in histogram folder
        if ( !file.isFile() )
        {
            // Only a file created by this call gets the comment header and, further down, the row
            // of column names.
            addHeader = true;

            String timeStr = hs.dateTime.getTimeZoneOffsetStr();
            // For local time the offset text is used with its first and last characters removed.
            timeStr = "Timezone=" + (utc_time ? "UTC" : timeStr.substring(1,timeStr.length()-1));

            file_header.append("# Histogram & SOH").append(fn);
            file_header.append("# Site=").append(hs.fSitename).append(fn);
            file_header.append("# Serial=").append(histo.serial).append(fn);
            file_header.append("# ").append(timeStr).append(fn);

            file_header.append("# sensor:").append(fn);
            file_header.append("#   \"sens\"=").append(histo.cc.getVoltsPerUnit()).append(fn);
            String units = MotionUnits.UNIT_SUFFIX_NOUNICODE[histo.cc.getUnits()];
            file_header.append("#   \"unit\"=\""+units+"\"").append(fn);

            file_header.append("# recorder:").append(fn);
            file_header.append("#   \"cpv\"=").append(histo.cc.getCountsPerVolt()).append(fn);
            file_header.append("#   \"gain\"=").append(histo.cc.getFlatGain()).append(fn);


            // The header goes through a fresh writer that truncates the file. The data row is
            // appended later through a second writer opened in append mode.
            FileWriter fw   = new FileWriter(file);
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(file_header.toString());
                bw.close();
            }
        }


        // Keys and cells are read side by side by index, so rows must hold at least as many cells
        // as there are keys. Keys keep their quote marks, which the case labels below include.
        String [] keys = histo.keys.toString().split(",");

        // Remove leading and trailing [ ]
        String rowsStr = histo.rows.toString();
        // The rows text loses its first and last characters before it is split into cells.
        String [] cell = rowsStr.substring(1, rowsStr.length()-1).split(",");

        for (int i=0; i < keys.length; i++) 
        {
            System.out.println (i);

            // These five columns are left out of both the column names and the data row, so the
            // two stay in step.
            switch (keys[i]) 
            {
                case "\"sum raw\"":
                case "\"chO raw\"":
                case "\"hAcc\"":
                case "\"vAcc\"":
                case "\"vcxo\"":
                    // Ignore keys
                    break;

                default:
                    System.out.println (keys[i].strip());
                    if (addHeader) 
                    {
                        // Collect column names for the header row
                        rows_header.append(keys[i]).append(",");
                    }
                    row.append(cell[i]).append(",");        
                    break;
            }            
        }

        // Remove ',' at end of row and add line end
        row.deleteCharAt(row.length()-1).append(fn);

        if (addHeader) 
        {
            // Add header to first row
            rows_header.deleteCharAt(rows_header.length()-1).append(fn);
            // The column names go in front of the first data row, so both are written in the one
            // append.
            row.insert(0, rows_header);            
        }

        // Write contents to histogram file
      
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file, true))) {
            bw.write(row.toString());
            bw.close();
        }
    }
}
