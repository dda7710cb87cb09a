package com.garderel.fileformat.xml;

import com.garderel.util.SeisCalendar;

/**
 * class to contain a single trigger description.
 * Data is logically organized here for simple assignment.
 * 
 */
public class Trig {
    protected String _station="";
    protected String _network="";
    protected String _location="";
    protected String _channel="";
    /**
     * -1 means no trigger type. TriggerXml sets this from the first digit of triggertype.
     */
    protected int _triggerType=-1;
    protected SeisCalendar _time=null;
    protected String _value = "";
    protected float _peak = 0;
    protected String _peakUnitStr = null;
    /**
     * Code stored by TriggerXml: 0 when there is no peak or the units are unknown.
     */
    protected int _peakUnits = 0;
    protected String _path = null;
    
}
