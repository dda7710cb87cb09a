/*
 * Holds one time-correction record: a clock offset, a rate correction, sync and program codes, and
 * the time from which the correction applies. The stream constructor sets defaults and then reads.
 * readGuts and writeGuts move the fields in the same fixed order, and toString lists them together
 * with the identity of their station.
 */
package com.garderel.fileformat.sud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SUDS_TIMECORRECTION extends NamedSuds
{
    public double time_correct;
    public float rate_correct;
    public char sync_code;
    public char program;
    public ST_TIME effective_time;
    public short spareM;

    public SUDS_TIMECORRECTION()
    {
        time_correct =0.0;
        rate_correct =0f;
        sync_code = '_';
        program = '1';
        effective_time = new ST_TIME(-32767);
        spareM=(short) -32767;

    }//end of Empty Constructor


    public SUDS_TIMECORRECTION(InputStream is, SUDS_STRUCTAG tag) throws IOException
    { this();read(is,tag);}

    @Override
    public short ID() {return SUDS.TIMECORRECTION;}

    @Override
    public void readGuts(InputStream is, SUDS_STRUCTAG tag) throws IOException
    {
        time_correct = getDOUBLE(is);
        rate_correct = getFLOAT(is);
        // Rates outside -1000..1000 are zeroed. For example, 1500 is stored as 0, while 999.5 is
        // kept.
        if (rate_correct<-1000f || rate_correct>1000) rate_correct = 0f;
        sync_code = getCHAR(is);
        program = getCHAR(is);
        effective_time = new ST_TIME(getLG_INT(is));
        spareM = getSH_INT(is);
    }

    @Override
    public void writeGuts(OutputStream os) throws IOException
    {
        // Same field order as readGuts, so a written record reads back unchanged apart from the
        // rate clamp.
        putDOUBLE(time_correct,os);
        putFLOAT(rate_correct,os);
        putCHAR(sync_code,os);
        putCHAR(program,os);
        putLG_INT(effective_time.value,os);
        putSH_INT(spareM,os);
    }

    @Override
    public String toString()
    {
        String str = new String();
        str+="\nSUDS_TIMECORRECTION\n";
        str+="statident="+fStatIdent+"\n";
        str+="longident="+fLongIdent+"\n";
        str+="time_correct="+time_correct+"\n";
        str+="rate_correct="+rate_correct+"\n";
        str+="sync_code="+sync_code+"\n";
        str+="program="+program+"\n";
        // Prints the ST_TIME object through its own toString rather than its raw value.
        str+="effective_time="+effective_time+"\n";
        str+="spareM="+spareM+"\n";
       return str;
    }

}//end of SUDS_TIMECORRECTION
