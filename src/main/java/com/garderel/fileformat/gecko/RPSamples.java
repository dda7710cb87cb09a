/*
 * Holds one packet of 32-bit samples, interleaved across channels, and places it in time by
 * pairing it with the status packet that came before it. setStatus must be called with a non-null
 * status before getStartTime, getSamplesPerSec or numChannels give usable results, since the rate
 * and the base second come from that status. numChannels estimates the channel count from the time
 * gap to the next packet, and getSamples splits the flat array into one row per channel.
 */
package com.garderel.fileformat.gecko;

import com.garderel.fileformat.ByteSwap;
import com.garderel.util.SeisCalendar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Data samples
 */
public class RPSamples extends RasboraPacket {
    protected int[]         _samples = null;
    protected SeisCalendar  _startTime = null;
    protected RPStatus      _status = null;


    public RPSamples() {
        _messageId = ADC_SAMPLES;
    }

    @Override
    protected void readPayload(InputStream is)  throws IOException {
        // The length field is a signed short, so it is masked to read it as unsigned; 1200 bytes
        // give 300 samples.
        int numSamples = (_payloadLength & 0xFFFF)/4;
        _samples = ByteSwap.getSwapInts(is, numSamples);
    }

    @Override
    protected String getPayloadString() {
        return "startTime="+(_startTime == null ? null : _startTime.getDateTimeText(3))+
                "  num samples="+_samples.length;
    }

    void setStatus(RPStatus status) {
        if(status != null) {
            _status = status;
            _startTime = new SeisCalendar(_status._timeCal);
            // _timestamp is divided by 1000 before being added as milliseconds, so it is taken as
            // microseconds past the status second; 250000 adds 250 ms.
            _startTime.addMilliseconds(_timestamp/1000);
        }

    }

    public SeisCalendar getStartTime() { return _startTime; }
    public int getSamplesPerSec() { return _status._rateHz; }

    /**
     * number of channels based on time between two samples packets
     */
    public int numChannels(RPSamples next) {
        int nChans = 0;
        long msecs = next.getStartTime().getMillisec() - getStartTime().getMillisec();
        // At 100 samples per second and 1000 ms to the next packet this gives 100; with 300
        // samples the ratio is 3.0, so three channels.
        long oneChanSamps = (getSamplesPerSec()*msecs)/1000L;
        if(oneChanSamps > 0 && _samples != null) {
            double chans = _samples.length/(double)oneChanSamps;
            nChans = (int)Math.round(chans);
            // Counts above nine are reported as 0, the same as when no estimate can be made.
            if(nChans > 9) nChans = 0;
        }
        return nChans;
    }

    /**
     * Get samples for each channel
     */
    public int[][] getSamples(int numChans) {
        int[][] s = null;
        if(numChans <= 0 || numChans > 9) return null;
        // Samples are stored as e0,n0,v0,e1,...; integer division drops a trailing partial frame,
        // so 301 samples with three channels give 100 per channel.
        int singleChanSamples = _samples.length/numChans;
        s = new int[numChans][singleChanSamples];
        int sampleIdx = 0;
        for(int i=0; i<singleChanSamples; i++) {
            for(int j=0; j<numChans; j++) {
                s[j][i] = _samples[sampleIdx+j];
            }
            sampleIdx += numChans;
        }
        return s;
    }

    @Override
    protected void writePayload(OutputStream os)  throws IOException {
        for (int sample : _samples) {
            ByteSwap.putSwapInt(sample, os);
        }
    }


}
