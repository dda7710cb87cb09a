/*
 * Reads and writes recordings made of Rasbora packets for the WaveFormat framework. Reading walks
 * the cached file bytes packet by packet and keeps the sample packets, each with the most recent
 * status attached. It then pops them one by one into channels E, N and V of a single site named
 * from the file name, merging waveforms in batches. Writing reverses this: for each second of the
 * first three channels it emits a status packet holding the whole second, then a samples packet of
 * interleaved values. constructFilename and isThisFormat only peek at a stream and rewind it with
 * mark and reset.
 */
package com.garderel.fileformat.gecko;

import com.garderel.fileformat.WaveFormat;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.Waveform;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

/*
   Rasbora packet layout:

   typedef struct {
    uint8_t u8Header, u8Type;
    uint16_t u16PayloadLength;
    uint32_t u32SrcId, u32DestId;
    uint32_t u32TimeMSec;
    uint8_t u8SeqNum;
   } __attribute__((packed)) t_PacketHeader;
   typedef struct {
    uint32_t u32Time, u32s32LongCo, u32s32LatCo;
    uint16_t u16OutSampFreq, u16GPSStatus;
    uint8_t u8Flags, u8Units, u8Unused, u8leap;
    float f32ChanSensitivity;
    } __attribute__((packed)) t_MsgStatus;
   typedef struct{
     int32_t s32Samples[];
    } t_MsgSamples;
*/

public class RasboraFile extends WaveFormat {
    /**
     * Default name, replaced by getSitenameFromPath whenever a filename or File is known.
     */
    protected String                _sitename = "GECKO";
    /**
     * Channel names by index; only the first three are used when channels are built.
     */
    static final String[]           CHANNELNAMES = new String[]{"E", "N", "V", "X", "Y", "Z", "A", "B", "C"} ;
    /**
     * Sample packets waiting for conversion; getSiteDataSet empties it as it goes.
     */
    LinkedList<RPSamples>           _packets = new LinkedList<RPSamples>();

    public RasboraFile() {
        fFormatName = "Rasbora";
        fExtension = "BIN";
    }

    public LinkedList getArrivals() {
        return new LinkedList();
    }

    /**
     * Sets the sitename from the filename before reading
     */
    @Override
    public SiteDataSet getSiteDataSet(String filename) throws IOException {
        // Set before super.getSiteDataSet so the name is in place when the packets are converted.
        _sitename = getSitenameFromPath(filename);
        return super.getSiteDataSet(filename);
    }
    @Override
    public SiteDataSet getSiteDataSet(File f) throws IOException {
        _sitename = getSitenameFromPath(f.getName());
        return super.getSiteDataSet(f);
    }

    @Override
    public SiteDataSet getSiteDataSet() {
        SiteDataSet sds = null;
        try {
            readPackets();
            sds = new SiteDataSet("Rasbora");
            // Fewer than two sample packets leave an empty SiteDataSet with no site.
            if(_packets.size() >= 2) {
                RPSamples samp0 = _packets.get(0);
                RPSamples samp1 = _packets.get(1);
                SiteData sd = new SiteData(_sitename);
                ChannelSet cs = new ChannelSet("");
                sds.addChild(sd);
                sd.addChild(cs);

                //also convert the packets into Waveform form and delete after use to save memory
                int sps = samp0.getSamplesPerSec();
                // Integer division: 100 samples per second gives 10000, 250 gives 4000.
                int mps = 1000000/sps;
                // The channel count is fixed at three rather than estimated with
                // RPSamples.numChannels.
                int numChans = 3;
                Channel[] chans = new Channel[numChans];
                for(int i=0; i<numChans; i++) {
                    chans[i] = new Channel(CHANNELNAMES[i]);
                    cs.addChild(chans[i]);
                }
 
                int count = 0;
                while(_packets.size() > 0) {
                    // pop removes the packet from the list once it is taken, so the list shrinks
                    // as waveforms are built.
                    RPSamples pack = _packets.pop();
                    int[][] samps = pack.getSamples(numChans);
                    SeisCalendar cal = pack.getStartTime();
                    for(int i=0; i<numChans; i++) {
                        Waveform w = new Waveform();
                        w.insertWave(samps[i], cal, mps);
                        chans[i].getWaveforms().addWave(w);
                    }
                    count++;
                    // Merging runs every 2000 packets and once more after the last packet is
                    // popped, so the final partial batch is merged too.
                    if(count%2000 == 0 || _packets.size() == 0) {
                        for(int i=0; i<numChans; i++) chans[i].getWaveforms().merge();

                    }
                }

            }
        } catch(IOException ioe) {
            // If readPackets throws, sds is still null and null is returned; the error is only
            // printed.
            System.out.println(ioe.getMessage());
            ioe.printStackTrace(System.out);
        }
        return sds;
    }

    /**
     * Use the filename to get the sitename.
     * @param path example /a/dir/son/RASP175.bin -> RASP
     **/
    public static String getSitenameFromPath(String path) {
        String name = "GECKO";
        if(path != null) {
            name = path;
            int pos = name.lastIndexOf('.');
            // A dot at index 0 or 1 is not treated as an extension separator.
            if( pos > 1) name = name.substring(0, pos); // remove .Extension
            //remove path
            pos = name.lastIndexOf(File.separatorChar);
            // Keeps only the part after the last separator; with no separator pos is -1 and
            // nothing changes.
            if(pos >= 0 && name.length() > 2) name = name.substring(pos+1);
            //now fix this to be only Letter substrings to get rid of trouble like 'loc---name'
            name = name.toUpperCase();
            for(pos=0; pos < name.length(); pos++) {
                if(Character.isLetter(name.charAt(pos))) break;
            }
            // Takes the first run of letters only: 'loc---name.bin' becomes 'LOC---NAME' and then
            // 'LOC'. If there is no letter, pos equals the length and a name such as '1234' is
            // kept as it is.
            int endPos = pos+1;
            if(pos < name.length()) {
                while(endPos < name.length() && Character.isLetter(name.charAt(endPos))) endPos++;
                name = name.substring(pos, endPos);
            }
            // Runs shorter than three letters fall back to the default: '12ab.bin' gives 'AB' and
            // so 'GECKO'.
            if(name.length() < 3) name = "GECKO";
        }
        return name;
    }

    /**
     * Writes the first three channels of the first site as E, N and V, interleaved, one second of
     * samples to a packet. Each samples packet follows a status packet with its whole second, and
     * its header time holds the microseconds after that second.
     */
    @Override
    public void write(SiteDataSet sds, OutputStream os) throws IOException {
        SiteData sd = (SiteData) sds.getFirstChild();
        java.util.ArrayList<Channel> chans = sd.getChannels();
        Waveform[] waves = new Waveform[3];
        // A site with fewer than three channels leaves the rest of waves null; those columns are
        // written as zeros below.
        for(int i=0; i<waves.length && i<chans.size(); i++) waves[i] = chans.get(i).getWaveform();
        if(waves[0] == null) throw new IOException("Rasbora: no waveform to write");
        int sps = waves[0].getIntSamplesPerSecond();
        int total = waves[0].getNumSamples();
        RPStatus status = new RPStatus();
        status._rateHz = (short)sps;
        // 24 is the size RPStatus.writePayload produces.
        status._payloadLength = 24;
        if(sd.getSiteStatus() != null && sd.getSiteStatus().fPosition != null) {
            status._latitude = sd.getSiteStatus().fPosition.getLatitude();
            status._longitude = sd.getSiteStatus().fPosition.getLongitude();
        }
        // Each pass covers one second of samples, sps of them, and the last pass takes whatever
        // remains.
        for(int first=0; first<total; first+=sps) {
            int n = Math.min(sps, total-first);
            // Time of the block's first sample in milliseconds since RPStatus._genesis. floorDiv
            // and floorMod split negatives consistently, so -250 ms gives second -1 and remainder
            // 750.
            long ms = waves[0].getCalendarAtSample(first).getMillisec() - RPStatus._genesis.getMillisec();
            status._timesec = (int)Math.floorDiv(ms, 1000L);
            // write2 is used instead of write so that the header time set here is not replaced by
            // the wall-clock time. Leap seconds stay 0, so a reader rebuilds the same second.
            status.write2(os);
            RPSamples samples = new RPSamples();
            // The millisecond remainder times 1000, the microsecond unit that RPSamples.setStatus
            // divides back out: 1500 ms gives _timesec 1 and 500000 here.
            samples._timestamp = (int)Math.floorMod(ms, 1000L)*1000;
            samples._samples = new int[n*3];
            for(int i=0; i<n; i++) {
                for(int c=0; c<3; c++) {
                    Waveform w = waves[c];
                    // Each frame holds E, N and V for one sample. A shorter or missing channel is
                    // padded with 0, and float samples are rounded to int.
                    samples._samples[i*3+c] = w != null && first+i < w.getNumSamples() ? Math.round(w.getSample(first+i)) : 0;
                }
            }
            // At 100 samples per second this is 1200 bytes. The short cast turns lengths above
            // 32767 negative, and readers mask with 0xFFFF, so values up to 65535 come back
            // intact.
            samples._payloadLength = (short)(n*3*4);
            samples.write2(os);
        }
    }

    @Override
    protected String constructFilename(InputStream is) throws IOException {
        // The mark limit Integer.MAX_VALUE lets reset rewind past however much read consumes, so
        // the caller can read the stream again from the start.
        is.mark(Integer.MAX_VALUE);

        read(is);
        SiteDataSet sds = getSiteDataSet();
        String name = getSRCFilename(sds)+"."+fExtension;

        is.reset();
        return name;
    }

    public static boolean isThisFormat(InputStream is) throws IOException {
        // Streams with fewer than 32 available bytes are rejected before any peeking.
        if(is.available() < 32) return false;
        is.mark(2);
        byte[] b = new byte[2];
        is.read(b);
        is.reset();
        boolean ok1 = b[0] == RasboraPacket.HEADER_BYTE; //85
        // Only a status or samples packet is accepted first; STATUS is the byte -128, which
        // matches 0x80 read from the file.
        boolean ok2 = b[1] == RasboraPacket.STATUS || b[1] == RasboraPacket.ADC_SAMPLES; // 128 or 0
        return ok1 && ok2;
    }

    /**
     * Read packets from the cache and split
     * into _packets - linkedList of RPSamples packets for later conversion into SiteData structures
     */
    private void readPackets() throws IOException {
        ByteArrayInputStream bis = null;

        try {
            bis = new ByteArrayInputStream(fCache);
            // fFile, when set, overrides the name taken earlier.
            if(fFile != null) _sitename = getSitenameFromPath(fFile.getName());
            RPStatus status = null; // save last status packet info
            // Stops once 16 or fewer bytes remain, leaving any shorter tail unread.
            while(bis.available() > 16) {
                RasboraPacket p = readPacket(bis);
                if(p != null) {
                    switch(p._messageId) {
                        case RasboraPacket.ADC_SAMPLES:
                            //samples need almost all info from the status packet
                            RPSamples rps = (RPSamples)p;
                            // Samples that come before any status get null here, which setStatus
                            // ignores, so their start time stays null.
                            rps.setStatus(status);
                            _packets.add(rps); // store for later conversion to SiteData etc.
                        break;
                        case RasboraPacket.ADC_COMP_SAMP:
                        break;
                        case RasboraPacket.STATUS:
                            //store the status info for use by the samples packets
                            status = (RPStatus)p;
                        // Each later samples packet uses this status until the next one replaces
                        // it.
                        break;
                        case RasboraPacket.TRIGGER:
                        break;
                        case RasboraPacket.RD_SETTING:
                        break;
                        case RasboraPacket.WR_SETTING:
                        break;
                        case RasboraPacket.IDENTIFY:
                        break;
                        case RasboraPacket.IDENTIFY_NL:
                        break;
                        case RasboraPacket.LINK_INIT:
                        break;
                        case RasboraPacket.NACK:
                        break;
                        case RasboraPacket.ACK:
                        break;
                        case RasboraPacket.REQUEST_FILE_TIME:
                        break;
                        case RasboraPacket.RESPONSE_FILE_NAME:
                        break;
                        case RasboraPacket.REQUEST_FILE:
                        break;
                        case RasboraPacket.FILE_PART:
                        break;
                        case RasboraPacket.MINISEED:
                        break;
                        case RasboraPacket.COMMAND:
                        break;
                        case RasboraPacket.BROADCAST:
                        break;
                        default:
                        break;
                    }
                }
            }
        } catch(IOException e) {
            throw e;
        } finally {
            try {
                if(bis != null) {
                    bis.close();
                    // The cache is dropped after one pass, even when reading failed, so the bytes
                    // are not held alongside the packets.
                    fCache = null;
                }
            } catch(IOException ioe) {
                System.out.println(ioe.getMessage());
            }
        }
    }

    public RasboraPacket readPacket(InputStream is) throws IOException {
        int header = is.read();
        RasboraPacket p = null;
        // Any first byte other than 0x55 stops the read with an IOException, which readPackets
        // passes on.
        if(header == RasboraPacket.HEADER_BYTE) {
            byte messageId = (byte)is.read();
            switch(messageId) {
                case RasboraPacket.ADC_SAMPLES: //0
                    p = new RPSamples();
                break;
                case RasboraPacket.STATUS: // -128 0x80
                    p = new RPStatus();
                break;
                default:
                    // Only samples and status get their own classes here; every other id is kept
                    // as raw bytes in an RPSimple.
                    p = new RPSimple(messageId);
                break;
            }
            p.read(is);
System.out.println(p);
        } else {
            throw new IOException("Bad Header Byte="+header);
        }
        return p;
    }

}
