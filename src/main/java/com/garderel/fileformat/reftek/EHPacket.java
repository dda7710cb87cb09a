/*
 * Parses an event header packet from a 1024-byte Reftek buffer into station, stream, timing,
 * sixteen per-channel records and a position, turning the position text into decimal degrees.
 * readGuts must run first, because makeSiteData builds a SiteData tree from the parsed fields.
 * That tree holds one unnamed ChannelSet with one Channel per installed channel, and
 * appendWaveform later pours DT packet samples into it by channel name. Static code tables turn
 * gain and sensor-unit characters into scale values and unit numbers.
 */
package com.garderel.fileformat.reftek;

import com.garderel.geo.GeoPosition;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.SiteData;
import com.garderel.wave.Waveform;

/**
 * Event header packet: station, stream, trigger, channel and position
 * information that applies to the following data packets.
 */
public class EHPacket extends ReftekPacket {

    /**
     * A character's position here is the unit number getMotionUnits returns, in the same order as
     * the EHPacketChannel constants, so 'V' gives 2 (VELOCITY).
     */
    public static char[] UNIT_CODES = {' ', 'D', 'V', 'A', 'P', 'R'};
    /**
     * Both tables hold 19 entries and must stay aligned, since getFlatGain returns GAIN_VALUES at
     * the index where the code is found.
     */
    public static String GAIN_CODES = " 12345678ABCDEFGHIJ";
    // scale values corresponding to GAIN_CODES
    public static float[] GAIN_VALUES = {1f, 1f, 8f, 32f, 128f, 512f, 2048f, 8192f,
        100f, 3.98f, 15.85f, 63.1f, 251.19f, 1000f,
        2.0f, 4.0f, 16.0f, 64.0f, 256.0f};

    public int _eventNumber;
    public int _dataStream;
    public byte _flags;
    public byte _dataFormat;
    public String _triggerTimeMessage;
    public char _timeSource;
    public char _timeQuality;
    public String _stationName;  // 5 bytes
    public String _streamName;
    public int _sampleRate;
    public String _triggerType;
    public SeisCalendar _triggerTime;
    public SeisCalendar _firstSampleTime;
    public SeisCalendar _detriggerTime;
    public SeisCalendar _lastSampleTime;
    /**
     * All 16 slots are filled by readGuts, but only the first _totalInstalledChannels are used
     * when printing, building channels or appending samples.
     */
    public EHPacketChannel[] _channels = new EHPacketChannel[16];
    /**
     * Capped at 16 after parsing, so loops bounded by it never run past _channels.
     */
    public int _totalInstalledChannels;
    public String _stationComment;
    public String _digitalFilterList;
    public String _position;
    /**
     * Decimal degrees, negative in the southern hemisphere, or -9999 when the position text can't
     * be parsed.
     */
    public float _latitude;
    public float _longitude;
    public float _altitude;
    public String _reftek120;

    public SiteData _sd = null;

    public EHPacket() {
        super();
        ehInit();
    }

    /**
     * Sets the type tag during construction; ETPacket overwrites it with "ET" after this runs.
     */
    protected final void ehInit() {
        _packetType = "EH";
    }

    /**
     * Linear search of GAIN_CODES; 'A' sits at index 9 and gives 100. An unknown code gives 1, the
     * same as a blank.
     */
    public static float getFlatGain(char fsa) {
        for (int i = 0; i < GAIN_CODES.length(); i++) {
            if (fsa == GAIN_CODES.charAt(i)) {
                return GAIN_VALUES[i];
            }
        }
        return 1f;
    }

    /**
     * Returns the code's index in UNIT_CODES, so an unknown character falls back to 0, the same as
     * blank.
     */
    public static int getMotionUnits(char c) {
        for (int i = 0; i < UNIT_CODES.length; i++) {
            if (c == UNIT_CODES[i]) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void readGuts(byte[] b) {

        // Bytes 0 to 15 have already been read by readHeader, since read() calls it before
        // readGuts; the offsets below are fixed positions in the packet.
        _unitId = idNo(b[4], b[5]);
        _eventNumber = bcd(b[16], b[17]);
        _dataStream = bcd(b[18]);
        _flags = b[22];
        _dataFormat = b[23];
        _triggerTimeMessage = bytesToString(b, 24, 33);
        _timeSource = (char) b[57];
        _timeQuality = (char) b[58];

        // The five-character name puts bytes 60 to 63 first and byte 59 last.
        _stationName = bytesToString(b, 60, 4) + (char) b[59];
        _streamName = bytesToString(b, 64, 16);
        // An unreadable rate becomes 0, and appendWaveform then creates no waveform.
        _sampleRate = bytesToStringInt(b, 88, 4);
        _triggerType = bytesToString(b, 92, 4);
        // parsing as 4 digit year
        _triggerTime = bytesToStringCal(b, 96, true);

        // Each time field is 16 characters, with the fields 16 bytes apart; blank or unparsable
        // text leaves the field null.
        _firstSampleTime = bytesToStringCal(b, 112, true);
        _detriggerTime = bytesToStringCal(b, 128, true);
        _lastSampleTime = bytesToStringCal(b, 144, true);

        // Each channel picks its own slices out of the shared tables using its index.
        for (int i = 0; i < 16; i++) {
            _channels[i] = new EHPacketChannel();
            _channels[i].read(b, i);
        }
        _totalInstalledChannels = bytesToStringInt(b, 860, 2);

        if (_totalInstalledChannels > 16) {
            _totalInstalledChannels = 16;
        }

        _stationComment = bytesToString(b, 862, 40);
        _digitalFilterList = bytesToString(b, 902, 16);
        _position = bytesToString(b, 918, 26);

        // Character 0 is the hemisphere and characters 1 to 8 hold degrees and minutes. For
        // "N4530.000", 4530.000/100 = 45.30, giving 45 degrees plus 0.30*100/60 = 0.5, so 45.5. A
        // short or non-numeric string falls to the -9999 marker.
        try {
            String latstr = _position.substring(1, 9);
            float lat = Float.parseFloat(latstr) / 100f;
            float deg = (int) lat;
            float pt = (lat - deg) * 100f / 60f;
            _latitude = deg + pt;
            if (_position.charAt(0) == 'S') {
                _latitude = -_latitude;
            }
        } catch (Exception e) {
            _latitude = -9999f;
        }

        // Characters 11 to 18 hold the longitude and a 'W' anywhere in characters 9 and 10 makes
        // it negative. For "12015.000", 120.15 gives 120 + 0.25 = 120.25.
        try {
            String lonstr = _position.substring(11, 19);
            float lon = Float.parseFloat(lonstr) / 100f;
            float deg = (int) lon;
            float pt = (lon - deg) * 100f / 60f;
            _longitude = deg + pt;
            if (_position.substring(9, 11).indexOf('W') >= 0) {
                _longitude = -_longitude;
            }
        } catch (Exception e) {
            _longitude = -9999f;
        }
        _reftek120 = bytesToString(b, 944, 80);
    }

    @Override
    public String toString() {
        String s = super.toString();
        s += "\n Event Number      = " + _eventNumber
                + "\n Data Stream       = " + _dataStream
                + "\n Flags             = " + _flags
                + "\n DataFormat        = " + _dataFormat
                + "\n Trigger Time Msg  = " + _triggerTimeMessage
                + "\n Time Source       = " + _timeSource
                + "\n Time Quality      = " + _timeQuality
                + "\n Station Name      = " + _stationName
                + "\n Stream Name       = " + _streamName
                + "\n Sample Rate       = " + _sampleRate
                + "\n Trigger Type      = " + _triggerType
                + "\n Trigger Time      = " + asStr(_triggerTime)
                + "\n First Sample Time = " + asStr(_firstSampleTime)
                + "\n Detrigger Time    = " + asStr(_detriggerTime)
                + "\n Last Sample Time  = " + asStr(_lastSampleTime);
        // Only installed channels are listed, because the remaining slots still hold whatever the
        // packet had there.
        for (int i = 0; i < _totalInstalledChannels; i++) {
            s += "\n" + _channels[i].toString();
        }
        s += "\n Total Installed Channels= " + _totalInstalledChannels
                + "\n Station Comment         = " + _stationComment
                + "\n Digital Filter List     = " + _digitalFilterList
                + "\n Position                = " + _position
                + "\n Reftek 120              = " + _reftek120;
        return s;
    }

    /**
     * Each channel's units come from its sensor-unit character. The info text is toString with
     * newlines turned into <br> tags.
     */
    public SiteData makeSiteData() {
        SiteData sd = new SiteData(_stationName);
        ChannelSet cs = new ChannelSet("");
        sd.addChild(cs);
        for (int i = 0; i < _totalInstalledChannels; i++) {
            EHPacketChannel ehc = _channels[i];
            Channel c = new Channel(ehc.getName());
            c.setUnits(EHPacket.getMotionUnits(ehc._sensorUnits));
            cs.addChild(c);
        }
        sd._info = toString().replaceAll("\n", "<br>");
        sd._infoTitle = "Reftek";

        // The -9999 marker fails both tests, so an unparsed position is never set; the comparisons
        // are strict.
        if (_latitude > -90f && _longitude > -180f) {
            sd.getSiteStatus().fPosition = new GeoPosition(_latitude, _longitude);
        }
        return sd;
    }

    /**
     * Appends the samples of a DT packet to the matching channel of sd,
     * creating the channel's waveform on first use. sd must have been made
     * by makeSiteData().
     */
    void appendWaveform(DTPacket dt, SiteData sd) {

        int channum = dt._channel;
        // Channels beyond the installed count, or outside the 16 slots, are dropped without an
        // error.
        if (channum < 0 || channum >= 16 || channum >= _totalInstalledChannels) {
            return;
        }

        // The lookup is by the same name makeSiteData gave the channel, so both methods must use
        // getName.
        String channame = _channels[channum].getName();

        // Casts the first child, relying on makeSiteData having added the ChannelSet as the only
        // child.
        ChannelSet cs = (ChannelSet) sd.getFirstChild();
        Channel c = (Channel) cs.getChild(channame);
        if (c != null) {
            Waveform w = c.getWaveform();
            if (w == null) {
                if (dt._samples != null && _sampleRate > 0) {
                    w = new Waveform();
                    // Sample interval in microseconds, e.g. 100 samples per second gives 10000;
                    // integer division truncates, so 3 per second gives 333333.
                    long mps = 1000000 / _sampleRate;
                    // The waveform's start time is this event header's packet time, not the DT
                    // packet's.
                    w.insertWaveform(dt._samples, _time, dt._samples.length, mps);
                    c.fWaveforms.addWave(w);
                    c._info = sd._info;
                    c._infoTitle = sd._infoTitle;
                }
            } else {
                // Later packets are appended straight on, with no check of their time against the
                // end of the waveform.
                w.append(dt._samples);
            }
        }
    }

    /**
     * Inner class, so it can use the enclosing packet's string helpers. Each field is one
     * channel's slice of a per-channel table in the packet.
     */
    public class EHPacketChannel {

        public static final int UNKNOWN = 0;
        public static final int DISPLACEMENT = 1;
        public static final int VELOCITY = 2;
        public static final int ACCELERATION = 3;
        public static final int PRESSURE = 4;
        public static final int ROTATION = 5;
        public String _nominalBitWeights;
        public String _trueBitWeights;
        public char _gain;
        public char _ADResolution;
        public char _FSA;
        public String _code;
        public char _sensorFSA;
        public String _sensorVPU;
        public char _sensorUnits;
        public String _stationNumber;
        public int _index;

        /**
         * Reads channel i from buffer b.
         */
        public void read(byte[] b, int i) { // channel i

            _index = i;
            // The tables are stored back to back in the buffer, indexed by channel; channel 2's
            // nominal bit weights start at 160 + 16 = 176.
            int n = 160 + i * 8;
            _nominalBitWeights = bytesToString(b, n, 8);
            n = 288 + i * 8;
            _trueBitWeights = bytesToString(b, n, 8);
            _gain = (char) b[416 + i];
            _ADResolution = (char) b[432 + i];
            _FSA = (char) b[448 + i];
            n = 464 + i * 4;
            _code = bytesToString(b, n, 4);
            _sensorFSA = (char) b[528 + i];
            n = 544 + i * 6;
            _sensorVPU = bytesToString(b, n, 6);
            _sensorUnits = (char) b[640 + i];
            // Read from the same offset for every channel, so all channels get the same station
            // number.
            _stationNumber = bytesToString(b, 656, 3);
        }

        @Override
        public String toString() {
            String s = "Channel " + _index
                    + "\n  Nominal Bit Weights= " + _nominalBitWeights
                    + "\n  True Bit Weights   = " + _trueBitWeights
                    + "\n  Gain               = " + _gain
                    + "\n  AD Resolution      = " + _ADResolution
                    + "\n  FSA                = " + _FSA
                    + "\n  Code               = " + _code
                    + "\n  Sensor FSA         = " + _sensorFSA
                    + "\n  Sensor Units       = " + _sensorUnits
                    + "\n  Station Number     = " + _stationNumber;
            return s;
        }

        /**
         * A blank code falls back to the 1-based index padded to two digits: index 0 gives "01"
         * and index 9 gives "10".
         */
        public String getName() {
            String name = _code.trim();
            if (name.length() == 0) {
                if (_index < 9) {
                    name = "0" + (_index + 1);
                } else {
                    name = "" + (_index + 1);
                }
            }
            return name;
        }
    }
}
