/*
 * Holds one instrument record of a SUDS file and converts it to and from a CountConverter. The
 * stream constructor first sets every field to its default and then calls read. readGuts and
 * writeGuts walk the same fields in the same order, 70 bytes in all, so the two must be changed
 * together. getCountConverter builds a converter from dig_con, mot_con, gaindb and the sens_type
 * letter. getInstrument goes the other way, copying the station and long identities and setting
 * those fields from a converter.
 */
package com.garderel.fileformat.sud;

import com.garderel.seismology.MotionUnits;
import com.garderel.wave.CountConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SUDS_INSTRUMENT extends NamedSuds
{
    public short    in_serial;
    public short    comps;  
    public short    channel;  
    public char     sens_type;
    public char     datatype;
    public int      void_samp;
    public float    dig_con;
    public float    aa_corner;
    public float    aa_poles;
    public float    nat_freq;
    public float    damping;
    public float    mot_con;
    public float    gaindb;  // gain in db
    public float    local_x;  
    public float    local_y;
    public float    local_z;  
    public int      effective;
    public float    pre_event;
    public short    trig_num; 
    public String   study;
    public short    sn_serial;

    public SUDS_INSTRUMENT()
    {
        in_serial = -28481;
        comps =-32767;
        channel =-32767; 
        sens_type = '_'; 
        datatype ='i';
        void_samp =-32767; 
        // The -32767 defaults on dig_con and gaindb trip the guard in getCountConverter, so an
        // instrument that was never read or filled in yields no converter.
        dig_con =-32767; 
        aa_corner=-32767; 
        aa_poles =-32767; 
        nat_freq =-32767; 
        damping  =-32767; 
        mot_con  =-32767; 
        gaindb   =-32767; 
        local_x  =-32767; 
        local_y  =-32767; 
        local_z  =-32767; 
        effective=-32767;
        pre_event=0;       
        trig_num =0;     
        study = "_____\0";        
        sn_serial=0; 
    }

    public SUDS_INSTRUMENT(InputStream is, SUDS_STRUCTAG tag) throws IOException
    {
        this();
        // this() runs first so every field holds its default before read fills it.
        read(is, tag);
    }
    public short ID()
    {
        return SUDS.INSTRUMENT;
    }
    public void readGuts(InputStream is, SUDS_STRUCTAG tag) throws IOException 
    {
        // Each getter consumes its width from the stream in turn, so moving or inserting a line
        // here shifts every later field.
        in_serial = getSH_INT(is);        
        comps = getSH_INT(is);
        channel = getSH_INT(is);
        sens_type = getCHAR(is);
        datatype = getCHAR(is);
        void_samp = getLG_INT(is);
        dig_con = getFLOAT(is);
        aa_corner= getFLOAT(is);
        aa_poles = getFLOAT(is);
        nat_freq = getFLOAT(is);
        damping = getFLOAT(is);
        mot_con = getFLOAT(is);
        gaindb = getFLOAT(is);
        local_x = getFLOAT(is);
        local_y = getFLOAT(is);
        local_z = getFLOAT(is);
        effective = getLG_INT(is);
        pre_event = getFLOAT(is);
        trig_num = getSH_INT(is);
        // study takes six bytes; any character other than a letter or digit comes back as a blank,
        // and the result is not trimmed.
        study = getString(is, 6);
        sn_serial = getSH_INT(is);
    }


    public void writeGuts(OutputStream os) throws IOException {
        // Must mirror readGuts field for field; putString pads study to six bytes with zeros or
        // cuts it at six.
        putSH_INT(in_serial, os);        
        putSH_INT( comps, os);
        putSH_INT( channel, os);
        putCHAR( sens_type , os);
        putCHAR( datatype , os);
        putLG_INT( void_samp , os);
        putFLOAT( dig_con , os);
        putFLOAT( aa_corner , os);
        putFLOAT( aa_poles , os);
        putFLOAT( nat_freq , os);
        putFLOAT( damping , os);
        putFLOAT( mot_con , os);
        putFLOAT( gaindb , os);
        putFLOAT( local_x , os);
        putFLOAT( local_y , os);
        putFLOAT( local_z , os);
        putLG_INT( effective , os);
        putFLOAT( pre_event , os);
        putSH_INT( trig_num , os);
        putString( study,6, os);
        putSH_INT( sn_serial , os);
    }

    public void ReportContents()
    {
        System.out.println("Struct is INSTRUMENT");
    }
    public String toString()
    {
        String str = new String();
        str += "\nSUDS_INSTRUMENT\n";
        str +=  "statident=" + fStatIdent + "\n";
        str +=  "longident=" + fLongIdent + "\n";
        str += "in_serial=" + in_serial + "\n";
        str += "comps=" + comps + "\n";
        str += "channel=" + channel + "\n";
        str += "sens_type=" + sens_type + "\n";
        str += "datatype=" + datatype + "\n";
        str += "void_samp=" + void_samp + "\n";
        str += "dig_con=" + dig_con + "\n";
        str += "aa_corner=" + aa_corner + "\n";
        str += "aa_poles=" + aa_poles + "\n";
        str += "nat_freq=" + nat_freq + "\n";
        str += "damping=" + damping + "\n";
        str += "mot_con=" + mot_con + "\n";
        str += "gain=" + gaindb + "\n";
        str += "local_x=" + local_x + "\n";
        str += "local_y=" + local_y + "\n";
        str += "local_z=" + local_z + "\n";
        str += "effective=" + effective + "\n";
        str += "pre_event=" + pre_event + "\n";
        str += "trig_num=" + trig_num + "\n";
        str += "study=" + study + "\n";
        str += "sn_serial=" + sn_serial + "\n";
        return str;
    }

    public CountConverter getCountConverter()
    {
        // A freshly built instrument has gaindb -32767, which is below -30000, so it gets null. A
        // dig_con of zero or less is also refused; getInstrument fills dig_con from the counts per
        // volt.
        if( gaindb < -30000 || dig_con <= 0 ) return null;

        CountConverter cc = new CountConverter();
        // An unrecognised sens_type, including the '_' default, leaves units at 0. This mapping
        // must stay in step with getInstrument.
        int units = getUnitsFromSensType();

        // gaindb goes back to a flat gain through dbToFlatGain, the opposite direction of the
        // flatToDbGain step in getInstrument.
        cc.setValues( dig_con, mot_con, CountConverter.dbToFlatGain( gaindb), units);

        return cc;

    }

    static public SUDS_INSTRUMENT getInstrument( SUDS_STATIDENT stat, SUDS_LONGIDENT lng, CountConverter cc )
    {
        // Starts from the default instrument, so any field not set below keeps its constructor
        // value, such as the -32767 placeholders for local_x, local_y and local_z.
        SUDS_INSTRUMENT si = new SUDS_INSTRUMENT();

        // stat and cc must be non-null; lng may be null, which leaves fLongIdent unset. The clones
        // keep the new instrument from sharing identity objects with the caller.
        si.fStatIdent = (SUDS_STATIDENT) stat.clone();
        if( lng != null )
        {
            si.fLongIdent = (SUDS_LONGIDENT) lng.clone();
        }

        // Unit 0 has no branch here, so sens_type keeps '_', and getCountConverter on the
        // result gives units 0.
        if( cc.getUnits() == MotionUnits.DISPLACEMENT ) 
        {
            // The six tests are independent. Each letter set here is one that getUnitsFromSensType
            // maps back; for example, VELOCITY gives 'v' and 'v' gives VELOCITY.
            si.sens_type = 'd';
        }
        if( cc.getUnits() == MotionUnits.VELOCITY ) 
        {
            si.sens_type = 'v';
        }
        if( cc.getUnits() == MotionUnits.ACCELERATION ) 
        {
            si.sens_type = 'a';
        }
        if( cc.getUnits() == MotionUnits.PRESSURE ) 
        {
            si.sens_type = 'p';
        }
        if( cc.getUnits() == MotionUnits.ROTATION ) 
        {
            si.sens_type = 'r';
        }
        if( cc.getUnits() == MotionUnits.VOLTAGE ) 
        {
            si.sens_type = 'V';
        }



        // If the converter's counts per volt is zero or less, getCountConverter on this instrument
        // will return null.
        si.dig_con = cc.getCountsPerVolt();
        si.mot_con = cc.getVoltsPerUnit();
        si.gaindb = CountConverter.flatToDbGain(cc.getFlatGain());

        return si;
        
    }

    /**
     * The table getCountConverter uses; returns 0 for any other sens_type.
     */
    int getUnitsFromSensType()
    {
        //sens_type:    d:digits v:velocity a:acceleration r:resistance V:voltage p:pressure
        int units = 0;
        // The match is case-sensitive: 'v' is velocity while 'V' is voltage. For example, 'V'
        // gives VOLTAGE, while 'D' matches nothing and gives 0.
        switch(sens_type)
        {
            case 'd': units= MotionUnits.DISPLACEMENT; break;
            case 'a': units= MotionUnits.ACCELERATION; break;
            case 'v': units= MotionUnits.VELOCITY; break;
            case 'r': units= MotionUnits.ROTATION; break;
            case 'V': units= MotionUnits.VOLTAGE; break;
            case 'p': units= MotionUnits.PRESSURE; break;
        }

        return units;
    }
}
