package com.garderel.eqwave;

import com.garderel.fileformat.FileFormatDecider;
import com.garderel.fileformat.WaveFormat;
import com.garderel.net.UrlRequest;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.SiteDataSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks eqServer for the waves recorded near a site: from a start time, for a number of minutes,
 * within a radius in km. The reply is a wave file in any format that Waves reads.
 */
public class WavefinderRequest extends UrlRequest {

    public WavefinderRequest(String url, String user, String pass) {
        super(url, user, pass, "wavefinder");
    }

    public SiteDataSet request(String site, SeisCalendar start, int durationMin, int radiusKm) throws IOException {
        _parameters = "site=" + URLEncoder.encode(site, StandardCharsets.UTF_8)
                + "&start=" + start.getMillisec()
                + "&duration=" + durationMin
                + "&radius=" + radiusKm;
        byte[] bytes;
        try (InputStream is = request()) {
            bytes = is.readAllBytes();
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        WaveFormat wf = FileFormatDecider.getWaveFormat(bis);
        if (wf == null)
            throw new IOException("eqServer sent " + bytes.length + " bytes in no known wave format");
        return wf.getSiteDataSet(bis);
    }
}
