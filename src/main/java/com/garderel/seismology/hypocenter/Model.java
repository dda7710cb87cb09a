package com.garderel.seismology.hypocenter;

import java.io.BufferedReader;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * Base for travel-time models. Holds the model name and type, the distance limits and the phase
 * list. It also keeps the details of the last travelTime() call, which subclasses fill in.
 */
public abstract class Model implements Serializable
{
	protected static final float DEG_PER_RAD = (float) (180.0f/Math.PI);
	private static final int VALID_DIST = 0;
	/**
	 * Group and type codes are indexes into the matching name arrays. Phase.toString() throws for
	 * a group outside 0..2 or a type outside 0..8.
	 */
	public static final int PGP      = 0,
							PGS      = 1,
							PGSP     = 2;
	public static final int PHASE_GROUPS[] = new int[] { PGP, PGS, PGSP };
	public static final String PHASE_GROUP_NAMES[] = new String[] { "PGP", "PGS", "PGSP" };
	public static final int PT_FIRST             = 0,
							PT_DIRECT            = 1,
							PT_HEAD              = 2,
							PT_REFLECTION        = 3,
							PT_DIRECT_TYPE_CHANGE= 4,
							PT_HEAD_TYPE_CHANGE  = 5,
							PT_REF_TYPE_CHANGE   = 6,
							PT_MANTLE            = 7,
							PT_CORE              = 8;
	public static final int PHASE_TYPE[] = new int[] { PT_FIRST, PT_DIRECT, PT_HEAD, PT_REFLECTION,
			   PT_DIRECT_TYPE_CHANGE, PT_HEAD_TYPE_CHANGE, PT_REF_TYPE_CHANGE, PT_MANTLE, PT_CORE};
	public static final String PHASE_TYPE_NAMES[] = new String[] 
		 { "FIRST", "DIRECT", "HEAD", "REFLECTION", "DIRECT TYPE CHANGE", "HEAD TYPE CHANGE",
		   "REFLECT TYPE CHANGE", "MANTLE", "CORE" };
	/**
	 * Inner (non-static) class, so a Phase can only be created through an enclosing Model
	 * instance.
	 */
	public class Phase
	{
		private String phaseName;
		private int    phaseGroup;
		private int    phaseType;
		private int    numInGroup;
		public Phase(String name, int group, int phaseType, int numInGroup)
		{
			phaseName = new String();
			phaseName=name;
			phaseGroup=group;
			this.phaseType=phaseType;
			this.numInGroup=numInGroup;
		}
		public String getPhaseName() {return phaseName;}
		public int getPhaseGroup() {return phaseGroup;}
		public int getPhaseType() {return phaseType;}
		public int getNumInGroup() {return numInGroup;}
		public String toString()
		{
			String s="";
			s += "Phase:" + phaseName +
			" grp:" + Model.PHASE_GROUP_NAMES[phaseGroup] + "("+phaseGroup +")"+
			" type:" + Model.PHASE_TYPE_NAMES[phaseType] + "("+phaseType +")"+
			" numInGroup:" + numInGroup; 
			return s;
		}
	}  
	/**
	 * Default magnitude equation. getNextLine() replaces it, and the other header fields below,
	 * when a model file has the matching "!!" line.
	 */
	public String _mlEquation = "log(A*2080)+log(D)+0.00301*D+0.7";
	public String _mlName 	  = "";
	public String _mlReference= "";
	public String _region     = "";
	public String _comment    = "";

    
	protected Location location;  //pointer to Location
    // Model details
    protected String _modelName;
    protected int    modelType;
    protected float  minValidDist, minPreferredDist, 
	        		 maxValidDist, maxPreferredDist;
	/**
	 * Stays 10.0 until setPreferredConstrainedDepth() changes it.
	 */
	protected float  preferredConstrainedDepth = 10.0f;
    protected LinkedList<Phase> _phaseList;
	
	public static final int MT_HOR_LAYER = 0,
                         	MT_TABLE     = 1;
	public static final int MODEL_TYPE[] = new int[] {MT_HOR_LAYER, MT_TABLE};
	public static final String MODEL_TYPE_NAMES[] = new String[] {"LAYER", "TABLE"};
    
	//TimeDetails are filled after a travelTime() calculation
	protected TimeDetails timeDetails = new TimeDetails();

	// state of the last travelTime() calculation
	protected float distance;
	protected float eventDepth;
	protected float siteElev;

	/**
	 * All four distance limits start at 0 and the phase list starts empty until a subclass or
	 * setDistances() fills them.
	 */
	private Model(String theName, int modType)
	{
		_modelName = theName;
		modelType=modType;
		minValidDist=minPreferredDist=maxPreferredDist=maxValidDist=0.0f;

		_phaseList=new LinkedList<Phase>();
	}
	
	//this constructor also initializes the location object for further use
	public Model(Location location, String theName, int modType)
	{
		this(theName, modType);
		//location should not be null, if it is then it is a big programming error 
		this.location = location;
	}

	public String 	 getName()			 {return _modelName;}
	public int    	 getType()			 {return modelType;}
	public float  	 getMinValidDist()   {return minValidDist;}
	public float  	 getMaxValidDist()   {return maxValidDist;}
	public float  	 getMinPreferredDist(){return minPreferredDist;}
	public float  	 getMaxPreferredDist(){return maxPreferredDist;}
	public List   	 getPhaseList(){return _phaseList;}
	public TimeDetails getTimeDetails(){return timeDetails;}
	
	/**
	 * Argument order is minValid, minPreferred, maxPreferred, maxValid. The preferred limits
	 * should lie inside the valid ones, since reliability ramps between the two.
	 */
	public void setDistances(float minValid, float minPreferred, float maxPreferred, float maxValid)
	{
		this.minValidDist  	  = minValid;
		this.minPreferredDist = minPreferred;
		this.maxValidDist	  = maxValid;
		this.maxPreferredDist = maxPreferred;
	}

	/**
	 * The argument is stored even when null; the return value only reports whether it was
	 * non-null.
	 */
	public boolean setLocationObject(Location location) {
		this.location = location;
		//return true if location has been set, that is, if location is != null
		return location != null; 
	}

	// Skip comment and blank lines, and exit if we run out of strings. 
	// Note that a line that starts with a ! or # is a comment
    protected String getNextLine(BufferedReader br) throws java.io.IOException
    {
        try
        {
            String line = "";
            do 
            {
                // Returns null at end of stream. Lines are trimmed first, so indented comments and
                // headers are still recognised.
                line = br.readLine(); 
                if (line == null) return null;
                line = line.trim();

                // check for model header settings (magnitude equation, region, comment)
                if (line.startsWith("!!")) {
                  // A "!!key=value" header sets a field and is then skipped like any other "!"
                  // comment. Each substring offset is the prefix length, e.g. "!!region=" is 9
                  // characters. A later header overrides an earlier one, and an unknown key is
                  // ignored.
                  if (line.startsWith("!!ml=")) {
                    _mlEquation = line.substring(5);
                  } else if (line.startsWith("!!region=")) {
                    _region = line.substring(9);
                  } else if (line.startsWith("!!mlname=")) {
                    _mlName = line.substring(9);
                  } else if (line.startsWith("!!mlref=")) {
                    _mlReference = line.substring(8);
                  } else if (line.startsWith("!!comment=")) {
                    _comment = line.substring(10);
                  }
                }
            } while(line.length() == 0 || line.startsWith("!") || line.startsWith("#"));

          return line;

        } catch(java.io.IOException ioe)
        {
            throw ioe;  
        }
    }
    public class BadModelFileException extends Exception
    {
        public BadModelFileException() {}
        public BadModelFileException(String msg) { super(msg); }
    }

	/**
	 * Parsing follows the default locale, so decimal and grouping separators depend on it.
	 * NumberFormat.parse reads only the leading number: "12.5km" gives 12.5, and text with no
	 * leading number throws ParseException.
	 */
	protected float toFloat(String value) throws java.text.ParseException
	{
		NumberFormat myFormat = NumberFormat.getNumberInstance();
		try
		{
			Number myNumber = myFormat.parse(value.trim());
			return myNumber.floatValue();
		} catch (java.text.ParseException pe){ throw pe;} //progress up
	}

	/**
	 * Same parsing as toFloat(), but the fraction is truncated, so "3.7" gives 3.
	 */
	protected int toInt(String value) throws java.text.ParseException
	{
		NumberFormat myFormat = NumberFormat.getNumberInstance();
		try
		{
			Number myNumber = myFormat.parse(value.trim());
			return myNumber.intValue();
		} catch (java.text.ParseException pe){ throw pe;} //progress up
	}

    //---------------------------------------------------------------
    public abstract boolean  travelTime(String phaseName, 
    									float dist, float delta, float siteElev, float eventDepth);
      
	/**
	* Attempt to calculate the distance which would give a predicted 
	* travel time closest to wantedTT
	*
	* @param  float wantedTT - is the travel time which should be matched closest
	* @param  String phaseName - is the name of the phase for which travel_time returns data
	* @param  float dist - the delta passed on to travelTime
	* @param  float siteElev - the site elevation
	* @param  float eventDepth - the event depth
	* @return float distance - is the distance which would give a predicted travel time closest to
	*                          the wantedTT, or -1 if no travel time could be computed
	*/
	public float calcDistance(float wantedTT, String phaseName, float dist, 
							  float siteElev, float eventDepth)
	{
		// Stepping search that assumes travel time grows with distance. From minValidDist it steps
		// up by inc while the time is short. On overshoot, inc shrinks tenfold and delta backs off
		// 9 new steps. Example: 300 overshoots after 200 was short, so inc becomes 10 and delta
		// becomes 300 - 90 = 210, one new step past the last short point.
		long t0 = System.currentTimeMillis();
		float tt = 0;
		float x = minValidDist;
		float inc = 100.0f;
		float delta = x;
		boolean m_fGotDistance = false;

		while (true)
		{
			// The stepped value is passed as travelTime()'s first distance argument; dist goes
			// through unchanged as the second. The loop ends only here or at the tolerance test,
			// so a time that never reaches wantedTT keeps stepping until travelTime() fails.
			if (!travelTime(phaseName, delta, dist, siteElev, eventDepth))
				return -1.0f;
			//get the travelTime returned from the call above
			tt = timeDetails.travelTime;
			float diff = Math.abs(wantedTT-tt);

			// Stops within 0.005 of wantedTT, or once inc is below 1e-5 (eight tenfold cuts from
			// 100), and returns the current delta.
			if ( diff<0.005 || inc<1.e-5)
			{
				m_fGotDistance = true; 
				break;
			}
			

			if ( tt>wantedTT )
			{
				inc *= 1.e-1f;
				delta -= 9.0f*inc;
				continue;
			}
			delta += inc;
		}
      
      long t1 = System.currentTimeMillis();

 	  // m_fGotDistance is always true here, because the loop exits only through the break.
 	  return m_fGotDistance? delta: -1.0f;
	}
	
	/**
	 * @return Returns the preferredConstrainedDepth.
	 */
	public float getPreferredConstrainedDepth() {
		return preferredConstrainedDepth;
	}
	/**
	 * @param preferredConstrainedDepth The preferredConstrainedDepth to set.
	 */
	public void setPreferredConstrainedDepth(float preferredConstrainedDepth) {
		this.preferredConstrainedDepth = preferredConstrainedDepth;
	}
}
