/*
 * Base record for one station's magnitude: a type label, a value and its uncertainty, fixed and
 * use flags, and the Seismograph it came from. Subclasses such as MagnitudeMB and MagnitudeMD
 * compute the value, and setValue or setInputtedValue raises the hasValue flag that their validity
 * checks read. Once setLocation attaches a Location, getDistance measures from it to the station,
 * and the nested comparators sort by type or by distance then type. The response path and event
 * date are static, so one setting is shared by every instance.
 */
package com.garderel.seismology;

import com.garderel.seismology.hypocenter.Location;
import com.garderel.util.SeisCalendar;

import java.util.Comparator;

public class Magnitude {
    public int locationCode = 0;
    protected String type = null;
    protected float value = 0.0F;
    protected float unc = 0.0F;
    /**
     * Subclasses return a fixed value as stored instead of recomputing it; _use starts as true.
     */
    protected boolean _fixed = false;
    protected boolean _use = true;
    protected Seismograph seis; 

    // extended info: for internal use only
    protected String _source        = null;
    protected String _equation      = null;
    protected static String _responseFilePath = null;
    protected static SeisCalendar _eventDate  = null;
    protected String _comment       = " ";
    protected Location _location    = null; 
	
    /**
     * Stays false with the two short constructors until a value is set; the value-taking
     * constructors set it through setValue.
     */
    private boolean hasValue=false;
    private boolean useForAvg = false;

    public final static String ML = "ML";
    public final static String MLV= "MLv";
    public final static String MD = "MD";
    public final static String MS = "MS";
	public final static String MB = "Mb";

    public Magnitude (Seismograph seis, String type) {
        this.seis = seis;
    	this.type = type;
    }

    public Magnitude (Seismograph seis, String type, String comment) {
        this.seis = seis;
    	this.type = type;
    	this._comment = comment;
    }

    /**
     * Chains to the two-argument constructor first so seis and type are in place, then setValue
     * stores the value and sets hasValue.
     */
    public Magnitude (Seismograph seis, String type, float value, float valueUnc, String equation, boolean fixed, boolean use, String comment) {
        this(seis, type);	
        setValue(value);
        this.unc = valueUnc;
        this._equation = equation;
        this._fixed = fixed;
        _use = use;
        this._comment = comment;
    }
  
    public Magnitude (Seismograph seis, String type, float value, boolean use, String comment) {
        this(seis, type);	
        setValue(value);
        _use = use;
        this._comment = comment;
    }
  
	public float getValue() {
		return value;
	}
	/**
	 * Being final, this method called from the constructors cannot be replaced by a subclass
	 * override that would run on a half-built object.
	 */
	public final void setValue(float value) {
		this.value = value;
		setHasValue(true);
	}
	
	public void setInputtedValue(float value) {
		this.value = value;
		setHasValue(true);
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public float getUnc() {
		return unc;
	}
	public void setUnc(float unc) {
		this.unc = unc;
	}
	public boolean hasValue() {
		return hasValue;
	}
	public void setHasValue(boolean hasValue) {
		this.hasValue = hasValue;
	}

	public boolean isFixed() {
		return _fixed;
	}

	public void setFixed(boolean fixed) {
		this._fixed = fixed;
	}

	public boolean use() {
	    return _use;
    }
	
	public void setUse(boolean use) {
	    this._use = use;
    }
	
	public Seismograph getSeismograph() {
		return seis;
	}
	
	public void setSeismograph(Seismograph sta) {
		this.seis = sta;
	}
	
    public void setEquation(String equation) {
        _equation = equation;
    }
    public String getEquation() {
        return _equation;
    }

    public void setSource(String s) {
        _source = s;
    }
    public String getSource() {
        return _source;
    }
    public String getComment() {
        return _comment;
    }

    public boolean useForAvg() {
        return useForAvg;
    }
    
    public void setUseForAvg(boolean useForAvg) {
        this.useForAvg = useForAvg;
    }

    public static class MagnitudeComp implements Comparator<Magnitude> {
        private static final int ITEM1_GREATER_THAN_ITEM2 = 1;
        private static final int ITEM1_EQUAL_TO_ITEM2 = 0;
        private static final int ITEM1_LESS_THAN_ITEM2 = -1;
        
        /**
         * Orders by String.compareTo on type, so both types must be non-null; for example "MD"
         * sorts before "ML" because 'D' precedes 'L'.
         */
        public int compare(Magnitude m1, Magnitude m2) {
            if (m1.type.compareTo(m2.type) < 0) return ITEM1_LESS_THAN_ITEM2;
            else if (m1.type.compareTo(m2.type) > 0) return ITEM1_GREATER_THAN_ITEM2;
            else return ITEM1_EQUAL_TO_ITEM2;
        }
    }

    public static class MagnitudeDistanceComp implements Comparator<Magnitude> {
        
        /**
         * Nearer stations come first and equal distances fall back to type order; entries without
         * a location report -999 and so sort ahead of every measured one.
         */
        public int compare(Magnitude m1, Magnitude m2) {
            double dist1 = m1.getDistance();
            double dist2 = m2.getDistance();
            if (dist1 < dist2) return -1;
            else if (dist1 > dist2) return 1;
            else return new MagnitudeComp().compare(m1, m2);
        }
    }

    public static void setResponsePath(String dirPath) {
    	_responseFilePath = dirPath;
    }
    
    public static void setEventDate(SeisCalendar cal) {
    	_eventDate = cal;
    }

    
    /**
     * Returns -999 as a marker when no location is attached; otherwise the distance between the
     * location's position and the station's position, which needs seis to be non-null.
     */
    public double getDistance() {
        double dist = -999;
        if (_location != null) {
            dist = _location.getPosition().getDistance(this.seis.getPosition());
        }
        return dist;
    }

    public void setLocation(Location loc) {
        _location = loc;
    }
    
    /**
     * The base rule accepts every station and event; MagnitudeMB narrows it.
     */
    public boolean isValid(Seismograph seis, Location eq) {
    	return true;
    }
}
