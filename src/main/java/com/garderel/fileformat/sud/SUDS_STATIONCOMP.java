/*
 * Holds one station-component record: the component's orientation, position, site description,
 * sensor and digitizer settings, and clock adjustments. The no-argument constructor gives every
 * field a default, many of them -32767. The stream constructor starts from those defaults and then
 * passes the stream to the inherited read. readGuts and writeGuts move the fields in one fixed
 * order with the typed get/put helpers, so both must list fields identically for a written record
 * to read back. Reading also patches two values: sensor_type may be taken from the station
 * identity, and a negative channel number is reset.
 */
package com.garderel.fileformat.sud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SUDS_STATIONCOMP extends NamedSuds
{
    public short azim, incid;
    public LONLAT st_lat, st_long;
    public float elev, max_gain,clip_value,con_mvolts, clock_correct,station_delay;
    public char enclosure, annotation, recorder, rockclass, sitecondition,
            sensor_type, data_type, data_units, polarity, st_status;
    public short rocktype;
    public short channel, atod_gain;
    public ST_TIME effective;

    /**
     * Defaults for a record built without a stream: -32767 fills the numeric fields that have no
     * known value, channel starts at 1 and atod_gain at 0.
     */
    public SUDS_STATIONCOMP()
    {

        azim = (short) 384;
        incid = (short) 384;
        st_lat = new LONLAT(-32767.);
        st_long = new LONLAT(-32767.);
        elev = -32767f;
        enclosure = '_';
        annotation = '\0';
        recorder = 'K';
        rockclass = '_';
        rocktype = (short) 384;
        sitecondition = '_';
        sensor_type = '_';
        data_type = 'i';
        data_units = 'd';
        polarity = 'n';
        st_status='g';
        max_gain = -32767f;
        clip_value = -32767f;
        con_mvolts = -32767f;
        channel = (short) 1;
        atod_gain = (short) 0;
        effective = new ST_TIME(-32767);
        clock_correct = 0f;
        station_delay = 0f;

    } //end of Constructor

    /**
     * Applies the defaults first, then reads the record body from the stream using the tag already
     * read ahead of it.
     */
    public SUDS_STATIONCOMP(InputStream is, SUDS_STRUCTAG tag)
            throws IOException
    { this();read(is,tag);    }

    @Override
    public short ID() {return SUDS.STATIONCOMP;}

    @Override
    public void readGuts (InputStream is, SUDS_STRUCTAG tag)
            throws IOException
    {
        int value;
        azim = getSH_INT(is);
        incid = getSH_INT(is);
        st_lat = new LONLAT(getDOUBLE(is));
        st_long = new LONLAT( getDOUBLE(is));
        elev = getFLOAT(is);
        enclosure = getCHAR(is);
        annotation = getCHAR(is);
        recorder = getCHAR(is);
        rockclass = getCHAR(is);
        rocktype = getSH_INT(is);
        sitecondition = getCHAR(is);
        sensor_type = getCHAR(is);
        // The character is widened to int for a range test. It is kept when its code is 66..121 or
        // when the station identity's units code is blank; otherwise it is replaced. For example,
        // 'v' (118) stays, while a zero byte with units 'a' becomes 'a'. fStatIdent must already
        // be set when this runs, or the dereference throws.
        value = sensor_type;
        // an out-of-range sensor type is taken from the station ident units
        if (value > 65 && value < 122 || fStatIdent.units==' ')
        {
        }
        else
        {
            sensor_type = fStatIdent.units;
        }
        data_type = getCHAR(is);
        data_units = getCHAR(is);
        polarity = getCHAR(is);
        st_status = getCHAR(is);
        max_gain = getFLOAT(is);
        clip_value = getFLOAT(is);
        con_mvolts = getFLOAT(is);
        channel = getSH_INT(is);
        // A negative channel, such as -1, is stored as 1, the same value the constructor uses.
        if (channel < 0) channel = 1;
        atod_gain = getSH_INT(is);
        effective = new ST_TIME(getLG_INT(is));
        clock_correct = getFLOAT(is);
        station_delay = getFLOAT(is);
   }

    /**
     * Writes fields in exactly the order readGuts reads them; adding or moving a field means
     * changing both methods.
     */
    @Override
    public void writeGuts(OutputStream os) throws IOException
    {
        putSH_INT(azim,os);
        putSH_INT(incid, os);
        putDOUBLE(st_lat.value, os);
        putDOUBLE(st_long.value, os);
        putFLOAT(elev, os);
        putCHAR(enclosure, os);
        putCHAR(annotation, os);
        putCHAR(recorder, os);
        putCHAR(rockclass, os);
        putSH_INT(rocktype, os);
        putCHAR(sitecondition, os);
        putCHAR(sensor_type, os);
        putCHAR(data_type, os);
        putCHAR(data_units, os);
        putCHAR(polarity, os);
        putCHAR(st_status, os);
        putFLOAT(max_gain, os);
        // A negative clip value, including the -32767 default, is written as 8388608, and the
        // field keeps that value after the call.
        if (clip_value<0) clip_value = 8388608f;
        putFLOAT(clip_value, os);
        putFLOAT(con_mvolts, os);
        putSH_INT(channel, os);
        putSH_INT(atod_gain, os);
        putLG_INT(effective.value, os);
        putFLOAT(clock_correct, os);
        putFLOAT(station_delay, os);
    }

    /**
     * Prints the toString dump to standard output.
     */
    public void ReportContents()
    {
        System.out.println(""+this);
    }

    @Override
    public String toString()
    {
        String str = new String();
        str+="\nSUDS_STATIONCOMP\n";
        str+="statident=" + fStatIdent + "\n";
        str+="longident=" + fLongIdent + "\n";
        str+="azim=" + azim + "\n";
        str+="incid=" + incid + "\n";
        str+="st_lat=" + st_lat.value + "\n";
        str+="st_long=" + st_long.value + "\n";
        str+="elev=" + elev + "\n";
        str+="enclosure=" + enclosure + "\n";
        str+="annotation=" + annotation + "\n";
        str+="recorder=" + recorder + "\n";
        str+="rockclass=" + rockclass + "\n";
        str+="rocktype=" + rocktype + "\n";
        str+="sitecondition=" + sitecondition + "\n";
        str+="sensor_type=" + sensor_type + "\n";
        str+="data_type=" + data_type + "\n";
        str+="data_units=" + data_units + "\n";
        str+="polarity=" + polarity + "\n";
        str+="st_status=" + st_status + "\n";
        str+="max_gain=" + max_gain + "\n";
        str+="clip_value=" + clip_value + "\n";
        str+="con_mvolts=" + con_mvolts + "\n";
        str+="channel=" + channel + "\n";
        str+="atod_gain=" + atod_gain + "\n";
        str+="effective=" + effective.value + "\n";
        str+="clock_correct=" + clock_correct + "\n";
        str+="station_delay=" + station_delay + "\n";
        return str;
    }
    } //end of SUDS_STATIONCOMP
