/*
 * Reads and writes a station metadata text format made of quoted key=value lines, and applies what
 * it reads to seismic site data. read parses the text into a Properties table. It then fills a
 * SiteStatus, STA/LTA settings, sensor-level count converters for sensors A and B, and per-channel
 * converters keyed by orientation. putInSiteDataSet hands those objects to each matching
 * SiteData's channels, so read must run first. All typed getters share the one Properties table,
 * and each falls back to quoted and underscored forms of a key. The static write goes the other
 * way, filling TEMPLATE from a SiteData and appending one block per channel.
 */
package com.garderel.fileformat.kelunjimeta;

import com.garderel.fileformat.ResponseFormat;
import com.garderel.seismology.MotionUnits;
import com.garderel.sitestatus.SiteStatus;
import com.garderel.util.PropertyFile;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.CountConverter;
import com.garderel.wave.SeisHash;
import com.garderel.wave.SeisItem;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SortedChannels;
import com.garderel.wave.TimeSeries;
import com.garderel.wave.stalta.StaLtaSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

    /**
     * Values parsed by read stay in instance fields, and later calls use them, so a single
     * instance describes one metadata text at a time.
     */
    public class KelunjiMeta extends ResponseFormat {
    
    /**
     * Raw parsed entries. Keys keep the quotes from the file, so "time" is stored as "\"time\""
     * with its quotes.
     */
    private final Properties _props=new Properties();
    private final SiteStatus _ss=new SiteStatus();
    private final StaLtaSettings _sls=new StaLtaSettings();
    /**
     * Sensor-level converters for sensor A and sensor B. putInSiteDataSet gives these same
     * instances to every channel that falls back to them, so they are shared, not copied.
     */
    private final CountConverter _ccA=new CountConverter();
    private final CountConverter _ccB=new CountConverter();
    
    /**
     * Mean of the three sensor A gains and sensitivities, computed at the end of read. They are
     * used only for channels whose orientation is "M".
     */
    private float _avgGain = 0.0f;
    private float _avgSens = 0.0f;
    
    /**
     * When false, read leaves temperature, supply voltage and free-card percentage in the
     * SiteStatus untouched.
     */
    private boolean _ReadHealth=true;
    
    /**
     * Per-channel settings keyed by orientation letter, rebuilt by getChannelKeys on every read.
     */
    private HashMap<String, KelunjiChannel> _channelKeys = new HashMap<>();
    private HashMap<String, String> _keyToOrientation = new HashMap<>();
    
    
    private static final float GAIN_MULTIPLIER = 1.09f;

    
    /**
     * Sensor letters that prefix per-channel keys: the first channel set is A, and the second and
     * any later sets are B.
     */
    static final String SENSORS[] = { "A", "B" };
        
    
    //bitmasks for different streams to telemeter
    public static final int STALTA_E = 1;
    public static final int STALTA_N = 1 << 1;
    public static final int STALTA_Z = 1 << 2;
    public static final int STALTA_1D = 1 << 3;
    public static final int STALTA_3D = STALTA_E + STALTA_N + STALTA_Z;

    /**
     * Telemetry channel flags combined by getTeleChansFlags. Each is a distinct bit, so any mix
     * adds without overlap.
     */
    public static final int Z=1;
    public static final int N=1<<1;
    public static final int E=1<<2;
    public static final int O=1<<3;
    
    public static final String ALARMS[] = {"Off", "Level Triggers", "STA/LTA Triggers", "System Alerts"};

    
    /**
     * Filled by String.format in write. The placeholders must stay in the same order as write's
     * argument list: time fields first, then serial, sensor and station entries, sampling,
     * triggers, server, and the SOH values.
     */
    static final String TEMPLATE =
        "\"format\"=\"kelunjimeta\"\n" + 
        "\"time\"=\"%04d-%02d-%02d %02d%02d %02d\"\n" + //("YYYY-MM-DD HHNN SS")
        "\"serial\"=\"%s\"\n" + //("SERIALNO")
        "\"datalogger\"=\"%s\"\n" +
        "\"uuid\"=\"\"\n" +
        "\"cpv\"=%.1f\n" +      //("A/D counts per volt")
        "\"sens\"=%.6f\n" +     //("Sensor A sensitivity in V/unit")
        "\"unit\"=\"%s\"\n" +   //("Sensor A display engineering units")
        "\"volt\"=\"\"\n" +      //("Sensor A outputs specified to this voltage")
        "\"cpv_B\"=%.1f\n" +    //("A/D counts per volt")
        "\"sens_B\"=%.6f\n" +   //("Sensor B sensitivity in V/unit")
        "\"unit_B\"=\"%s\"\n" + //("Sensor B display engineering units")
        "\"volt_B\"=\"\"\n" +    //("Sensor B outputs specified to this voltage")
        "\"sensor_name\"=\"%s\"\n" + //("A sensor name")
        "\"sensor_sn\"=\"\"\n" + //("A sensor serial number")
        "\"firmware_version\"=\"%s\"\n" + //Firmware Version
        "\"build_number\"=\"%s\"\n" + //("BUILD_NUMBER")
        "\"settings_version\"=\"0.2\"\n" + //("SETTINGS_VERSION")
        "\n" +
        "# --- Station Codes ---\n" +
        "\"sitename\"=\"%s\"\n" + //("STATION")
        "\"network_code\"=\"%s\"\n" +  //("NETWORK")
        "\"location_id\"=\"%s\"\n" + //location code
        "\"channels\"=\"%s\"\n" + //("CHANNELS")
        "\n" +
        "# --- Sampling Settings ---\n" +
        "# sampling rate: 40 100 200 250 400 500 800 1000 1600 2000 4000\n" +
        "\"sampling_rate\"=%d\n" +   //("SAMPLE_RATE")
        "\"current_gain\"=\n" +
        "# gain: 0->x1  1->x2  2->x4  3->x8  4->x16  5->x32  6->x64  7->x128  8->256\n" +
        "\"gain\"=%d\n" + //("GAIN")
        "\"input_mux\"=\n" +
        "# thermal_compensation: 0->off  1->on\n" +
        "\"thermal_compensation\"=\n" +
        "# hpf_enable: 0->off  1->on\n" +
        "\"hpf_enable\"=\n" +
        "# input_config: 0->single_ended  1->differential\n" +
        "\"input_config\"=\n" +
        "# input_mode: 0->voltage  1->current\n" +
        "\"input_mode\"=\n" +
        "\n" +
        "# --- STA/LTA Trigger ---\n" +
        "\"stalta_enable\"=%d\n" +
        "\"stalta_filter_enable\"=1\n" +
        "\"sta\"=%.2f\n" + //("STA")
        "\"lta\"=%.2f\n" + //("LTA")
        "\"stalta_threshold\"=%.2f\n" +
        "\n" +
        "# Pre-Trigger Filter\n" +
        "\"trig_filt_lo_freq\"=%.1f\n" +
        "\"trig_filt_hi_freq\"=%.1f\n" +
        "\n" +
        "# --- Level Trigger ---\n" +
        "\"level_trigger_enable\"=%d\n" +
        "\"level_trigger_level\"=%.1f\n" +
        "\n" +
        "# --- Sensor Setup ---\n" +
        "\"preset_sensor\"=\n" +
        "\"custom_sensitivity\"=\n" +
        "\"custom_input_mode\"=\n" +
        "\"custom_input_differential\"=\n" +
        "\"custom_units\"=\n" +
        "\"custom_cal_enable\"=\n" +
        "\"custom_cal_duration\"=\n" +
        "\"custom_cal_type\"=\n" +
        "\"custom_cal_frequency\"=\n" +
        "\n" +
        "# --- Telemetry Settings ---\n" +
        "# connection_mode: 0->Off  1->Ethernet  2->3G Modem\n" +
        "\"connection_mode\"=\n" +
        "\"socket_port\"=\n" +
        "\"data_server\"=\"%s\"\n" +
        "\"connection_apn\"=\"\"\n" +
        "\"tele_chan\"=\"\"\n" +
        "\n" +
        "# --- Alarm Settings ---\n" +
        "# alarm_output_1: 0->Off  1->Level Trigger 2->STALTA Trigger  3->System Alert\n" +
        "\"alarm_output_1\"=\n" +
        "# alarm_output_2: 0->Off  1->Level Trigger 2->STALTA Trigger  3->System Alert\n" +
        "\"alarm_output_2\"=\n" +
        "\"alarm_duration\"=\n" +
        "\"low_voltage\"=\n" +
        "\"high_temperature\"=\n" +
        "\"MB_free\"=\n" +
        "\n" +
        "# --- SOH ---\n" +
        "\"long\"=%.6f\n" + //Longitude of instrument
        "\"lat\"=%.6f\n" +  //Latitude of instrument
        "\"alt\"=%.2f\n" +   //("GPS_HEIGHT")
        "\"dop\"=\n" +
        "\"sats\"=\n" +   //Fix quality and number of satellites
        "\"leap_seconds\"=\n" +
        "\"zero_offset_E\"=\n" +
        "\"zero_offset_N\"=\n" +
        "\"zero_offset_Z\"=\n" +
        "\"v_supply\"=%.1f\n" +  //Voltage in battery
        "\"temperature\"=%.1f\n" + //Temperature in oC
        "\"card_free_pc\"=\n" +  //percentage of free space on the SD card
        "\"card_total\"=\n";

    
    static final String CHAN_TEMPLATE = 
        "\n" +
        "\"location_%c_%d\"=\"%s\"\n" + //orientation, number, location
        "\"orientation_%c_%d\"=%c\n" +
        "\"gain_%c_%d\"=%0.6f\n";
    
    
    
    /**
     * The key map ties per-channel suffixes to orientations: the first three sensor A channels are
     * E, N and Z, and the first sensor B channel is O. Suffixes not listed here have no
     * orientation.
     */
    public KelunjiMeta() {
        fFormatName = "Kelunji Meta";
        fExtension = "ss";
        
        _keyToOrientation.put("_A_0", "E");
        _keyToOrientation.put("_A_1", "N");
        _keyToOrientation.put("_A_2", "Z");
        _keyToOrientation.put("_B_0", "O");
    }
    
    
    @Override
    public String getStation(){
        // The regex splits on commas, spaces or tabs, so "WER, FR*" gives "WER", "" and "FR*". A
        // list made only of separators splits to nothing and yields null.
        String stns[] = _stations.split("[, \t]");
        if (stns.length>0) return stns[0];
        return null;
    }

    
    public String getId() {
        String stns[] = _stations.split("[, \t]");
        if (stns.length>0) return stns[0];
        return null;
    }
    
    
    @Override
    public String getNetwork() {
        return  _network;
    }

    
    /**
     * Peeks at the first bytes and puts them back with mark/reset, leaving the stream positioned
     * as it was. Streams with fewer than 24 bytes available are rejected outright.
     */
    public static boolean isThisFormat(InputStream is) throws IOException {
        int avail  = is.available();
        if (avail<24) return false;

        is.mark(100);
        byte []b = new byte[100];
        is.read(b);
        is.reset();
        String s = new String(b);
        // The marker must appear after position 0. A file starting with
        // "\"format\"=\"kelunjimeta\"" finds it at index 10, so the check passes.
        return s.indexOf("kelunjimeta")>0 && s.contains("format");
    }

    
   
    /**
     * Builds the name from the start date text, the time text, and the site name, joined by
     * underscores and ending in ".ss".
     */
    public static String getFilename(SiteData sd) {
        String filename = sd.getStartCalendar().getDateText("") + "_"
        + sd.getStartCalendar().getTimeText("-",true,0) + "_"
        + sd.getName() + ".ss";
        return filename;
    }

    
    /**
     * Serialises one SiteData into the metadata text. Sensor A comes from the vertical velocity
     * channel, or from the first channel when there is none. Sensor B comes from the fourth sorted
     * channel when more than three exist.
     */
    public static void write (SiteData sd, OutputStream os) throws Exception {

        SeisCalendar t = sd.getStartCalendar();
        SiteStatus ss = sd.getSiteStatus();
        StaLtaSettings sls = sd._staLtaSettings;
        SortedChannels chans = sd.getChannels();
        String chanStr = "";
        Iterator<Channel> it = chans.iterator();
        while (it.hasNext()) {
            Channel cn = it.next();
            chanStr += cn.getName() + " ";
        }
        chanStr = chanStr.trim();
        
        Channel cA = sd.getVerticalVelocityChannel();
        
        CountConverter ccA = null;
        
        int spsA = 0;
        if (cA==null && chans.size()>0) {
            cA = chans.get(0);
        }
        if (cA!=null) {
            ccA = cA.getCountConverter();
        }
        // A channel without a converter still gets a default CountConverter, so the format call
        // always has values to print.
        if (ccA==null) {
            ccA = new CountConverter();
        }
        if (cA != null) spsA = cA.getIntSamplesPerSecond();
        
        Channel cB = null;
        CountConverter ccB = null;
        int spsB = 0;
        if (chans.size()>3) cB = chans.get(3);
        if (cB!=null) {
            ccB = cB.getCountConverter();
        }
        if (ccB==null) {
            ccB = new CountConverter();
        }
        if (cB != null) spsB = cB.getIntSamplesPerSecond();
        
        // Blanks replace nulls here so that %s prints an empty field rather than "null". This
        // changes the SiteData's own SiteStatus.
        if (ss.fIPAddress==null) ss.fIPAddress="";
        if (ss.fDataLogger==null) ss.fDataLogger="";
  
        float flatgain = ccA.getFlatGain();
        // The file stores a gain index rather than a flat gain. A flat gain of 8 is written as
        // index 3.
        int gainindex = gainToIndex(flatgain);

        String s = String.format(TEMPLATE,
        t.getYear(), t.getMonth(), t.getDay(), t.getHour(), t.getMinute(), t.getSecond(),
        ss.fSerialNo,  //Serial number
        ss.fDataLogger, //Data logger
        ccA.getCountsPerVolt(),  //Counts per volt
        ccA.getVoltsPerUnit(),  //Volts per unit A
        MotionUnits.UNIT_SUFFIX_NOUNICODE[ccA.getUnits()],  //Unit
        ccB.getCountsPerVolt(),  //Counts per volt
        ccB.getVoltsPerUnit(),  //Volts per unit B
        MotionUnits.UNIT_SUFFIX_NOUNICODE[ccB.getUnits()],  //Unit
        ss.fSensorA, //Sensor name
        ss.fFirmware, //firmware and build
        ss.fBuildNo, //firmware and build
        sd.getName(),  //Station name
        sd.getMiniSeedNetwork(),  //Network code
        sd.getMiniSeedLocation(),   //location code
        chanStr,

        spsA,  //samples per second
        gainindex,  //gain
        
        sls.fUseStaLta? 1:0,
        sls.fSta, //STA
        sls.fLta, //LTA
        sls.fThreshold,  //Trigger value
        sls.fLowFrequency,  //Pre-trig filter
        sls.fHighFrequency,
        sls.fUseLevel? 1:0,  //Level trigger enable
        sls.fLevel,

        ss.fIPAddress, //data server or IP address
        ss.fPosition.getLongitude(),  //longitude
        ss.fPosition.getLatitude(),  //latitude
        ss.fElevation, //height of instrument
        ss.fBatteryVoltage,  //Power supply voltage
        ss.fTemperature //Temperature
        );

        
        // Each child is cast to ChannelSet. Channels are numbered from 0 within each set,
        // producing keys such as _A_0 to _A_2, then _B_0 for the next set.
        SeisHash channelSets = sd.getChildren();

        String channelsString = "";      
        int sensorIndex=0;
        for (SeisItem item : channelSets.values()) {
            ChannelSet cs = (ChannelSet)item;
            int channelIndex=0;
            for (Channel chan : cs.getChannelsNoSort()) {
                // Math.min clamps the sensor letter to B, so a third or later set reuses the B
                // keys.
                String sensorKey = SENSORS[ Math.min(sensorIndex, SENSORS.length-1)];
                String key = "_"+sensorKey+"_"+channelIndex;
                channelsString += String.format("\"location%s\"=\"%s\"\n", key, cs.getMiniSeedLocation() );
                channelsString += String.format("\"sens%s\"=\"%.6f\"\n", key, chan.getCountConverter().getVoltsPerUnit());
                channelsString += String.format("\"gain%s\"=\"%.6f\"\n", key, chan.getCountConverter().getFlatGain());
                channelsString += String.format("\"orientation%s\"=\"%s\"\n", key, chan.getMiniseedOrientation());
                channelsString += String.format("\"units%s\"=\"%s\"\n", key, MotionUnits.UNIT_SUFFIX_NOUNICODE[chan.getUnits()]);
                channelIndex++;
            }
            sensorIndex++;
        }
        s += channelsString;
        
        byte [] b = s.getBytes();
        os.write(b);
    }

    
    /**
     * Rounds the gain, then returns the first index whose table entry is at least that value. For
     * example, 3.0 gives index 2 (gain 4), and 0.4 rounds to 0 and gives index 0. Anything above
     * 512 gives the last index, 9.
     */
    public static int gainToIndex(float gain) {
        int intgain = Math.round(gain);
        for (int i=0; i<GAININDEXES.length; i++) {
            if (intgain<=GAININDEXES[i]) return i;
        }
        return GAININDEXES.length-1;
    }
    /**
     * Entry i is the flat gain for index i. The table doubles at each step from 1 to 512.
     */
    private static final int[] GAININDEXES = {1,2,4,8,16,32,64,128,256,512};

    /**
     * 
     * @param index
     * @return the flat gain given Kelunji gain index
     */
    public static float indexToGain(int index) {
        // Indexes are clamped into the table, so -3 gives a gain of 1 and 12 gives 512.
        if (index<0) index=0;
        if (index>GAININDEXES.length-1) index=GAININDEXES.length-1;
        return GAININDEXES[index];
    }
    
    
    @Override
    protected String constructFilename(InputStream is) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    
    
    @Override
    public void read(InputStream is, SiteDataSet sds) throws IOException {
        // Parsing must finish before putInSiteDataSet, because that method reads only the fields
        // read fills.
        read(is);
        putInSiteDataSet(sds);
    }

    
    /** Read and parse the meta data from the inputstream.
     * 
     * @param is
     * @throws IOException 
     */
    @Override
    public void read(InputStream is) throws IOException {

        char buffer[] = new char[1024];
        StringBuilder sb = new StringBuilder();
    
        // The whole stream is read as UTF-8 into _html. A read failure is printed and passed on
        // to the caller.
        if (is!=null && is.markSupported()) is.mark(Integer.MAX_VALUE);
        try {
            Reader in = new InputStreamReader(is, "UTF-8");
            while (true) {
                int rsz = in.read(buffer, 0, buffer.length);
                if (rsz < 0) {
                    break;
                }
                sb.append(buffer, 0, rsz);
            }

        }
        catch (Exception ex) {
            System.out.println("KelunjiMeta.read exception");
            throw new IOException("KelunjiMeta.read exception", ex);
        }
        _html = sb.toString();

        // Rewinding lets the caller reuse the stream. This happens only when marking is supported,
        // because only then was the mark set.
        if (is!=null && is.markSupported()) is.reset();
        
        // Properties.load(InputStream) decodes bytes as ISO-8859-1, so only ASCII text comes
        // through as it was written.
        byte []b = _html.getBytes(StandardCharsets.UTF_8);
        try (ByteArrayInputStream bais = new ByteArrayInputStream(b)) {
            _props.load(bais);
        }

        // Missing codes get placeholder defaults. A missing sitename becomes "*", which hasStation
        // treats as a wildcard that accepts every site.
        String timeStr = this.getStr("\"time\"", "1900-01-01 00:00:00");
        _time = new SeisCalendar(timeStr);
        
        _stations = this.getStr("\"sitename\"", "*");
        _network = this.getStr("\"network_code\"", "_");
        
        _locationCode = getStr("\"location_id\"", "00").trim();
        // getChannelKeys calls getGain, which also sets the data logger name if it is still empty.
        _channelKeys = getChannelKeys();
        
        _ss.fPosition.setGeo(getDouble("\"lat\"",-999), getDouble("\"long\"",-999));
        _ss.fElevation = getDouble("\"alt\"",-999);
        
        
        // card_total is divided by 1024 and cast to int, so 2048000 becomes 2000.
        _ss.fTotalBytes = (int)(getCardTotal()/1024);
        
        _ss.fSyncTime = new SeisCalendar(_time);
        
        // The sensor A name is tried from sensor_A_name, then custom_name, then sensor_name. A
        // custom_name equal to "Custom Sensor" counts as absent, and "Custom Sensor" is the final
        // default.
        _ss.fSensorA = this.getStr("\"sensor_A_name\"", null);
        if (_ss.fSensorA==null) {
            _ss.fSensorA = this.getStr("\"custom_name\"", "Custom Sensor");
            if (_ss.fSensorA.equals("Custom Sensor")) {  
                _ss.fSensorA = this.getStr("\"sensor_name\"", "Custom Sensor");
            }
        }
        _ss.fSensorB = this.getStr("\"sensor_B_name\"", "");
        
        _ss.fSensorASerialNo = this.getStr("\"sensor_A_sn\"", null);
        if (_ss.fSensorASerialNo==null) {
            _ss.fSensorASerialNo = this.getStr("\"sensor_sn\"", "");
        }
        
        _ss.fSensorBSerialNo = this.getStr("\"sensor_B_sn\"", "");
        _ss.fFirmware = this.getStr("\"firmware_version\"", "");
        _ss.fBuildNo = this.getStr("\"build_number\"", "");        
        if (_ReadHealth) {
            _ss.fTemperature = getDouble("\"temperature\"", -1.0);
            _ss.fBatteryVoltage = getDouble("\"v_supply\"", -1.0);
            _ss.fPercentFree = getDouble("\"card_free_pc\"", -999);
        }
        
        _sls.fLta = getDouble("\"lta\"", 0);
        _sls.fSta = getDouble("\"sta\"", 0);
        // The satellite count is stored as the time-OK value, so zero or a missing entry means 0.
        _ss.fTimeOK = getInt("\"sats\"", 0);
        
        _ss.fSerialNo = this.getStr("\"serial\"", "");
        
        _ss.fIPAddress = this.getStr("\"source\"", "");
        
        _sls.fThreshold=this.getDouble("\"stalta_threshold\"",99);  //Trigger value 
        // getBool is true only when the value parses to exactly 1.
        _sls.fUseStaLta=getBool("\"stalta_enable\"",false); //Enable 0=Off,1=On
        boolean filterStaLta=getBool("\"stalta_filter_enable\"",false); //Use data filter for trigger
        // The trigger band is fixed at 2 to 20 Hz when filtering is enabled and set to 0 to 0
        // otherwise. The trig_filt_* entries are not read here.
        if (filterStaLta) {
            _sls.fLowFrequency = 2;
            _sls.fHighFrequency = 20;
        }
        else {
            _sls.fLowFrequency = 0;
            _sls.fHighFrequency = 0;
        }
        _sls.fUseLevel=getBool("\"level_trigger_enable\"",false); //Level trigger enable
        _sls.fLevel=getDouble("\"level_trigger_level\"",5); //Level
        
        float cpv = (float)getDouble("\"cpv\"",1);
        // Sensor B's counts per volt is read from cpv_B, then cpv_chO, and defaults to sensor A's
        // when both are absent.
        float cpvB = (float)getDouble("\"cpv_B\"", getDouble("\"cpv_chO\"",cpv)); 

        float vpuA =(float)getDouble("\"sens\"",1); //V/unit
        float vpuB =(float)getDouble("\"sens_B\"",1); //V/unit
       
        // A custom_sensitivity_B entry, when present, overrides the sens_B value just read.
        vpuB = (float)getDouble("\"custom_sensitivity_B\"",vpuB);
        
        float gain = getGain();
        
        String unitAStr = getStr("\"unit\"","");
        // "kPa" is mapped to the "Pa" string before unit lookup. The sensitivity value itself is
        // not rescaled.
        if (unitAStr!=null && unitAStr.equals("kPa")) {
            unitAStr = "Pa";
        }
        int unitA = MotionUnits.getUnits(unitAStr);
        String unitBStr = getStr("\"unit_B\"","");
        if (unitBStr!=null && unitBStr.equals("kPa")) {
            unitBStr = "Pa";
        }
        int unitB = MotionUnits.getUnits(unitBStr);
        // When sensor B's unit string is absent or unrecognised so that getUnits returns 0, sensor
        // B takes sensor A's units.
        if (unitB==0) unitB=unitA;

        
        // Both sensors share the one gain worked out by getGain.
        _ccA.setValues(cpv, vpuA, gain, unitA);
        _ccB.setValues(cpvB, vpuB, gain, unitB);
        
        
        for (KelunjiChannel kelunjiChan : _channelKeys.values()) {
            // The trailing quote completes quoted key names. For example, "\"gain"+key becomes
            // "\"gain_A_0\"".
            String key = kelunjiChan.key+"\"";  // _A_0"
            
            float cgain = getFloat("\"gain"+key, gain);
            
            String defaultUnit = unitAStr;
            float defaultSens = vpuA;
            // Keys containing B take sensor B's unit and sensitivity as defaults. The
            // counts-per-volt default is sensor A's for every channel.
            if (key.contains("B")) {
                defaultUnit = unitBStr;
                defaultSens = vpuB;
            }
            float ccpv = getFloat("\"cpv"+key, cpv);
            // The precedence is custom_sensitivity, then sensitivity, then the sensor default.
            float cvpu = getFloat("\"sensitivity"+key, defaultSens);
            cvpu = getFloat("\"custom_sensitivity"+key, cvpu);
            
            String cunitsStr = getStr("\"units"+key, defaultUnit);
            if (cunitsStr!=null && cunitsStr.equals("kPa")) {
                cunitsStr = "Pa";
            }
            int cunits = MotionUnits.getUnits(cunitsStr);
            
            CountConverter converter = new CountConverter();
            converter.setValues(ccpv, cvpu, cgain, cunits);
            kelunjiChan.cc = converter;
            
        }
        // Run after the per-channel loop. These averages are read again from the file, not from
        // the converters just built.
        calcAvgGain(gain);
        calcAvgSens(vpuA);
    }

    
    
    
    
    /**
     * Works out the flat gain in rising order of precedence: the gain index, then a numeric
     * current_gain, then flatgain, then dbgain converted from decibels. For example, gain=3 gives
     * 8, and current_gain="16" then makes it 16.
     */
    private float getGain() {

        float gain = indexToGain(getInt("\"gain\"", 0)); 
        String currentGain = getStr("\"current_gain\"","x");
        // A value containing "x", like "x8", is left to the index. The default "x" means a missing
        // entry changes nothing.
        if (!currentGain.contains("x")) {
            gain = getFloat("\"current_gain\"", gain); 
        }
        gain = getFloat("\"flatgain\"", gain);             
        // Float.MIN_VALUE serves as a "not present" marker, so only a dbgain entry that is
        // actually in the file overrides the gain.
        float dbgain = getFloat("\"dbgain\"", Float.MIN_VALUE); 
        if (dbgain!=Float.MIN_VALUE) {
            gain = CountConverter.dbToFlatGain(dbgain);
        }
        // Side effect: the data logger name is filled from the file only while still empty,
        // defaulting to "Gecko".
        if (_ss.fDataLogger==null || _ss.fDataLogger.length()==0) {
            _ss.fDataLogger = getStr("\"datalogger\"", "Gecko");
        }
        getFloat("\"firmware_version\"", -1); 
        
        return gain;
    }
    
    /**
     * Gains below 4.1 are multiplied by GAIN_MULTIPLIER, and others are doubled. For example, 2
     * becomes 2.18 and 8 becomes 16.
     */
    public static float correctGain(float gain) {
        if (gain < 4.1) {
            gain *= GAIN_MULTIPLIER;
        } 
        else {
            gain *= 2.0;
        }
        return gain;
    }    
    

    
    
    /** Read and parse the meta data from the file.
     * 
     * @param f
     * @param removeQuotes
     * @return the property instance
     * @throws IOException 
     */
    public Properties readProps(File f, boolean removeQuotes) throws IOException {
        // The removeQuotes argument is not used. Keys in the returned table keep their quotes.
        InputStream is = getInputStream(f);
        // read(is) already decodes the whole stream and loads it into _props.
        if (is!=null) {
            read(is);
            is.close();
        }
        
        return _props;
    }

    
    /** 
     * @param wantedStn wanted station name
     * @return true if the station name is in the station list.  
     */
    @Override
    public boolean hasStation(String wantedStn) {
        // Each entry is turned into a regex with * as any run of characters and ? as one
        // character, then matched against the whole name. "J?M" matches "JOM" but not "JAAM", and
        // "FR*" matches "FR" and "FRED" but not "EFFRO". Other regex characters in an entry are
        // left unescaped.
        String stns[] = _stations.split("[, \t]");
        for (String stn : stns) {
            String regex  = stn.replace("*", "(.*)");
            regex = regex.replace("?", ".");
            if (wantedStn.matches(regex)) return true;
        }
        return false;
    }
    
    
    

    /** 
     * @param s standard arguments, ignored.
     */
    public static void main(String[] s) {
        // Prints wildcard matches of sample names against a fixed station list.
        System.out.println("Testing constainsStation");
        
        KelunjiMeta km = new KelunjiMeta();
        km._stations = "WER, FR*, J?M";
        
        String tests[] = {"JOM", "JAM", "JAAM", "JM", "WER","WIR","WERA","FRED","FR","FRE","FRO","EFFRO"};
        for (String test : tests) {
            boolean ok = km.hasStation(test);
            System.out.println("Does "+km._stations+" contain "+test+"? "+ok);
        }
    }
    

    /**
     * gets the correct seismometer data from a KelunjiMeta and inserts it into the SiteDataSet.
     */
    public int putInSiteDataSet(SiteDataSet sds) {
        // Returns how many channels were given a converter across all matching sites.
        int n=0;
        if (sds!=null) {
            SeisHash hash = sds.getChildren();
            if (hash!=null) {
                for (SeisItem si : hash.values()) {
                    if (si!=null && hasStation(si.getName())) {
                        SiteData sd = (SiteData)si;
                        sd.setNetwork(_network);
                        // Every matching site receives the same SiteStatus and STA/LTA objects, so
                        // a change through one site shows in all of them.
                        sd.setSiteStatus(_ss);
                        sd.setLocationId(getLocationCode());
                        sd._staLtaSettings = _sls;
                        sd.setSync(0);
                                                
                        Iterator<Channel> itc = sd.getChannelsNoSort().iterator();
                        int index=0;
                        while (itc.hasNext()) {
                            Channel chan = itc.next();
                            chan._infoTitle = "Kelunji Metadata";
                            // Each channel keeps the full metadata text as its info.
                            chan._info = _html;
                            
                            CountConverter cc = null;
                            // A per-channel entry is used only if its orientation matches and its
                            // units equal those implied by the channel name. Otherwise the channel
                            // falls back to a sensor-level converter.
                            KelunjiChannel kChan = _channelKeys.get(chan.getMiniseedOrientation());
                            int chanUnits = TimeSeries.getMiniSeedUnits(chan.getName());
                            if (kChan != null) {
                                int kChanUnits = kChan.getMotionUnits();
                                if (chanUnits==kChanUnits) { //only apply the gain if right channel
                                    cc = kChan.cc;
                                }
                            }
                            if (cc==null) {
                                // Orientation "M" gets a new converter built from sensor A's
                                // counts per volt and units with the averaged sensitivity and
                                // gain. The first three other channels in unsorted order get
                                // sensor A's converter, and later ones get sensor B's.
                                if (chan.getMiniseedOrientation().equals("M")) {
                                    cc = new CountConverter();
                                    cc.setValues(_ccA.getCountsPerVolt(), _avgSens, _avgGain, _ccA.getUnits());
                                }
                                else
                                if (index<3) {
                                    cc = _ccA;
                                }
                                else {
                                    cc = _ccB;
                                }
                            }
                            
                            if (cc!=null) {
                                if (cc.getUnits()==chanUnits) {
                                    cc.setUnits(chanUnits);
                                }
                                chan.setCountConverter(cc);
                                n++;
                            }
                            index++;
                        }

                    } 
                }
            }
        }
        return n;
    }
    
    
    
    /**
     * Looks up the key as given, then the form from PropertyFile.addQuotes, then that form with
     * spaces turned into underscores. Callers can therefore pass "location_id" or
     * "\"location_id\"". The value found, or the default, then passes through
     * PropertyFile.trimQuotes.
     */
    public String getStr(String key, String dflt) {
        String val = _props.getProperty(key);
        if (val==null) {
            String k =  PropertyFile.addQuotes(key);
            val = _props.getProperty(k);
            if (val==null) {
                k=k.replace(" ", "_");
                val = _props.getProperty(k);
            }
        }
        if (val==null) val = dflt;
        val = PropertyFile.trimQuotes(val);
        return val;
    }
    
    
    /**
     * Splits on commas, spaces and tabs. A missing key gives an empty array.
     */
    public String[] getStrArray(String key) {
        String [] pieces = new String[0];
        String s = getStr(key, null);
        if (s!=null) {
            pieces = s.split("[, \t]");
        }
        return pieces;
    }

    
    /**
     * Checks only the key as given and its quoted form, not the underscored variant that getStr
     * also tries.
     */
    public boolean containsKey(String key) {
        if (_props==null) return false;
        boolean rslt = _props.containsKey(key);
        if (!rslt) {
            rslt = _props.containsKey(PropertyFile.addQuotes(key));
        }
        return rslt;
    }

    /**
     * A value such as "yes" or "2" reads as false. An unparsable value takes the default.
     */
    public boolean getBool(String key, boolean defaultValue) {
        return (getInt(key, defaultValue? 1: 0) == 1);        
    }

    
    /**
     * The numeric getters share one pattern: a missing or unparsable value yields the default
     * instead of throwing.
     */
    public int getInt(String key, int defaultValue) {
        int val = defaultValue;
        String s = getStr(key, null);
        if (s!=null) {
            try {
                val = Integer.parseInt(s);
            }
            catch (NumberFormatException nfe) {
                val = defaultValue;
            }
        }
        return val;
    }

    
    public long getLong(String key,long defaultValue) {
        long val = defaultValue;
        String s = getStr(key, null);
        if (s!=null) {
            try {
                val = Long.parseLong(s);
            }
            catch (NumberFormatException nfe) {
                val = defaultValue;
            }
        }
        return val;
    }
    
     public double getDouble(String key, double defaultValue) {
        double val = defaultValue;
        String s = getStr(key, null);
        if (s!=null) {
            try {
                val = Double.parseDouble(s);
            }
            catch (NumberFormatException nfe) {
                val = defaultValue;
            }
        }
        return val;
    }

    
     public float getFloat(String key, float defaultValue) {
        float val = defaultValue;
        String s = getStr(key, null);
        if (s!=null) {
            try {
                val = Float.parseFloat(s);
            }
            catch (NumberFormatException nfe) {
                val = defaultValue;
            }
        }
        return val;
    }
    
    

    /**
     * Values are normalised before storing: trimmed, spaces turned into underscores, and
     * "on"/"off" turned into "1"/"0". The key gets quotes to match the loaded file's keys.
     */
    public void put(String key, String val) {
        val = val.trim();
        val = val.replaceAll(" ", "_");
        if (val.equals("on")) val="1";
        if (val.equals("off")) val="0";
        
        
        _props.put("\""+key+"\"", val);
    }
    
    
    public Properties getProps() {
        return _props;
    }


    public Properties getNoQuotesProps() {
        return PropertyFile.trimAllQuotes(_props);
    }

    
    private double getFreq(String key, double defaultVal) {
        String s = getStr(key, "" + defaultVal);
        s = s.replaceAll("[^\\d\\.]", "");
        try {
            return Double.parseDouble(s);
        }
        catch (NumberFormatException e) {
            return defaultVal;
        }
    }

        
    /**
     * Adds one bit per telemetered channel. For example, E and Z give 4 + 1 = 5.
     */
    public static int getTeleChansFlags(boolean teleE, boolean teleN, boolean teleZ, boolean teleO) {
        int flags = 0;
        flags += teleE ? E : 0;
        flags += teleN ? N : 0;
        flags += teleZ ? Z : 0;
        flags += teleO ? O : 0;
        return flags;
    }
    

    /**
     * Builds before 4498 decide from ch4_active alone, inferring it from a location_B_0 entry when
     * it is missing. Later builds need ch4_active of 1 and channel_config of 1 or 3, so a missing
     * entry in either gives false.
     */
    public boolean is1DEnabled() {
        boolean enabled = false;
        int ch4_active = this.getInt("ch4_active", -999);
        if (getBuild() < 4498) {
            if (ch4_active == -999) {
                String locb = getStr("location_B_0", null);
                ch4_active = locb == null ? 0 : 1;
            }
            enabled = ch4_active == 1;
        }
        else {
            //% 0 = 3 channels, 1 = 4 velocity, 2 = 4 accel, 3 = 2vel+2acc
            int channel_config = this.getInt("channel_config", -999);
            enabled = ch4_active == 1 && (channel_config == 1 || channel_config == 3);
        }
        return enabled;   
    }
    
    
    public boolean isSensorInternal(){
        return getBool("sensor_internal", false);
    }

    
    public String[] getAlarms() {
        return ALARMS;
    }
    
    
    public SiteStatus getSiteStatus() {
        return _ss;
    }
    
    
    public StaLtaSettings getStaLtaSettings() {
        return _sls;
    }
    
    
    /**
     * Builds entries for sensors A and B, suffixes 0 to 5. A missing or negative gain_ value takes
     * the base gain, and a key is kept only if its gain is above zero. Entries are keyed by
     * orientation, so suffixes without an orientation all share the null key, and the last one
     * kept replaces the others.
     */
    private HashMap<String, KelunjiChannel> getChannelKeys() {
        _channelKeys.clear();
        float baseGain = getGain();
        for (String s : SENSORS) {
            for (int i=0; i<6; i++) {
                String key = "_"+s+"_"+i;
                String orientation = _keyToOrientation.get(key);
                
                String defaultLocation = getStr("location_id", "").trim();
                String location = getStr("location"+key, defaultLocation).trim();
                // An empty sensor B location falls back to location_id_ch0.
                if (s.equals("B") && location.length()==0) {
                    location=getStr("location_id_ch0", "");
                }
                float gain = getFloat("gain"+key, -1);
                if (gain<0) gain = baseGain;
                if (gain>0) {
                    KelunjiChannel cd = new KelunjiChannel();
                    cd.location = location;
                    cd.orientation = orientation;
                    cd.key = key;
                    cd.gain = gain;
                    cd.index=i;
                    cd.sensor=s;
                _channelKeys.put(orientation, cd);
                }
            }
        }
        return _channelKeys;
    }
    
    
    public void setReadHealth(boolean readHealth) {
        _ReadHealth = readHealth;
    }
    

    
    public float getCustomSensMultiplier() {
        // Returns 0.5 only when sensor A's counts per volt lies strictly between 838060 and
        // 838061, and 1 otherwise.
        if (_ccA!=null  && _ccA.getCountsPerVolt()>838060 && _ccA.getCountsPerVolt()<838061) {
            return 0.5f;
        }
        return 1f;
    }

    
    /**
     * A missing gain_A_i counts as the default. For example, gains of 1 and 2 with a default of 3
     * average to 2.
     */
    private void calcAvgGain(float defaultGain) {
        float sum = 0;
        for (int i=0; i<3; i++) {
            float f = getFloat("gain_A_"+i, defaultGain);
            sum += f;
        }
        _avgGain = sum/3;
    }
   

    /**
     * Same averaging over custom_sensitivity_A_0 to _A_2, with a missing entry counting as sensor
     * A's sensitivity.
     */
    private void calcAvgSens(float defaultSens) {
        float sum = 0;
        for (int i=0; i<3; i++) {
            float f = getFloat("custom_sensitivity_A_"+i, defaultSens);
            sum += f;
        }
        _avgSens = sum/3;
    }   

    
    public String getLocationCode() {
        return _locationCode;
    }

    
    
    
    public int getBuild() {
        return getInt("build_number", 0);
    }
    
    public String getFirmware() {
        return getStr("firmware_version", "0.0");
    }
    
    public double getFirmwaveFloat() {
        return getDouble("firmware_version", 0.0);
    }
    
    public String getSource() {
        return getStr("source", "");
    }
    
    public long getCardTotal() {
        return getLong("card_total", 0);  
    }  
    
    /**
     * Joins the firmware and build with a dot, so "1.2" and 4500 give "1.2.4500".
     */
    public String getFirmwareBuild() {
        return getFirmware() + "." + getBuild();
    }

    
    @Override
    public boolean addResponse(String responsePath, SiteData sd) throws IOException {
        // The file path is a plain concatenation, so responsePath must end with a separator. Files
        // over 100000 bytes are skipped and reported as false.
        if (testStationName(sd)) { //check that the station names match
            File f = new File(responsePath + sd.getName() + ".ss");
            
            if (f.exists() && f.length() > 100000) {
                return false;
            }
            
            if (f.exists()) {
                // The site's parent is cast to SiteDataSet so the parsed values reach every
                // matching site in it, not only this one.
                read(f,(SiteDataSet)sd.getParent());
                return true;
            }
        }
        return false; //not used
    }    
    
}
