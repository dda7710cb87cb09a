/*
 * Finds archived waveform files for a span of minutes and loads them into one site data set.
 * Station rows come from the metadata site list. For each station, each minute is checked for a
 * zipped file and a plain file under the archive path that the hub properties give.
 */
package com.garderel.streams;

import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.kelunjimeta.KelunjiMetaFetcherAndSender;
import com.garderel.props.HubProps;
import com.garderel.util.PropertyFile;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.SiteDataSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class KHArchive {

    HubProps _props = null;
    
    public KHArchive(HubProps props) {
        _props = props;
    }

    public ArrayList<String[]> getStations() {
        KelunjiMetaFetcherAndSender meta = new KelunjiMetaFetcherAndSender(PropertyFile.STREAMS_DIR);
        ArrayList<String[]> sites;
        try {
            sites = meta.getSiteList();
        } catch (IOException ex) {
            ex.printStackTrace(System.out);
            sites = null;
        }
        return sites;
    }

    public ArrayList<File> getFilePaths(SeisCalendar cal, int minutes) {
        ArrayList<File> files = new ArrayList<>();

        ArrayList<String[]> stns = getStations();
        if (stns == null) {
            return files;
        }
        
        for (String[] stn : stns) {

            // Each station row needs at least five entries: the station at index 0, the id at
            // index 1 and the network at index 4.
            String station = stn[0];
            String network = stn[4];
            String id = stn[1];

            ArrayList<File> ff = getFilePaths(cal, minutes, station, network, id);
            files.addAll(ff);
        }
        return files;
    }

    public ArrayList<File> getFilePaths(SeisCalendar cal, int minutes, String station, String network, String geckoId) {
        ArrayList<File> paths = new ArrayList<>();

            // A copy is stepped, so the caller's calendar is left unchanged; for example, minutes
            // = 3 checks the start minute and the two after it.
            SeisCalendar c = new SeisCalendar(cal);
            for (int i=0; i<minutes; i++) {
                String base = _props.getArchivePath(1, c, station, network, geckoId);

                // A minute may have both forms on disk, and then both are added, the zip first.
                File basezip = new File(base+".ms.zip");
                if (basezip.isFile()) {
                    paths.add(basezip);
                }
                File basems = new File(base+".ms");
                if (basems.isFile()) {
                    paths.add(basems);
                }
                c.addMinutes(1);
            }

        return paths;
    }

    public SiteDataSet getSiteDataSet(SeisCalendar cal, int minutes) {
        ArrayList<File> files = getFilePaths(cal, minutes);
        return WaveFormat.extractSiteDataSet(files);
    }

}
