/*
 * Loads P and S travel-time tables from a database and interpolates them to give a phase's travel
 * time for a given distance and event depth. loadModel builds one TablePhase per phase, each
 * holding 17 DepthTime tables whose arrays are indexed by whole degrees of distance. travelTime
 * finds the phase by name, sets a reliability from the distance limits, and picks the two depth
 * tables around the event depth. It then interpolates in distance with a second-difference formula
 * and linearly in depth, writing the results into timeDetails. loadModel must run first, and
 * calculatePD reads the depth pair and distance fields that travelTime has just set.
 */
package com.garderel.seismology.hypocenter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

public class TableModel extends Model
{
	/**
	 * Divides the per-degree slope in calculatePD to turn it into a slope per kilometre.
	 */
	private final static float KM_PER_DEG = 111.1f; // km per degree of arc
	/**
	 * Sets the distance limits and the array size: arrays have (int)123+3 = 126 slots, so the
	 * second-difference read at index+2 stays in bounds up to 123 degrees.
	 */
	private static final float MAX_DISTANCE=123.0f;

	/**
	 * data1[i] holds the travel time at minDist + i*distInc; loadDepthTimes uses minDist 0 and
	 * distInc 1, so the index is the whole degree.
	 */
	public class DepthTime
	{
		public DepthTime() { data1 = new float[(int) MAX_DISTANCE+3]; }
		public DepthTime(float depth, float minDist, float maxDist, float distInc)
		{
			this();  //New the data arrays
			this.depth = depth; this.minDist=minDist; this.maxDist=maxDist;
			this.distInc = distInc;
		}
		public float depth;
		public float minDist, maxDist, distInc;
		public float[] data1;
		 
	}
	/**
	 * travelTime relies on depthTimesList being in ascending depth order; ellipticity is set to
	 * null and not read in this class.
	 */
	public class TablePhase extends Model.Phase
	{
		public TablePhase(String name, int group, int type, int numInGroup)
		{
			super(name, group, type, numInGroup);

			depthTimesList = new LinkedList<DepthTime>();
			ellipticity = null;
		}
		public LinkedList<DepthTime> depthTimesList;
		public LinkedList ellipticity;
	}
	
	/**
	 * Set by each travelTime call and read by calculatePD, so the two must run as one step for the
	 * same phase and depth.
	 */
	DepthTime dtLess=null, dtMore=null;
	
	/**
	* This is the constructor
	* @param location the location object
	* @param theName the model name
	*/
	public TableModel(Location location, String theName) {super(location, theName, Model.MT_TABLE); }

	public void setup() {} //don't need anything here for TableModel

	/**
	 * Resets name, type, limits and phase list on every call, so reloading replaces the phases
	 * rather than adding to them; modelType 1 is MT_TABLE.
	 */
	public boolean loadModel(Connection db) throws Model.BadModelFileException, SQLException
	{
	    _modelName = "IASPEI";
	    modelType  =  1;
	    minValidDist = 0.0f;
	    minPreferredDist = 0.0f;
	    maxValidDist = MAX_DISTANCE;
	    maxPreferredDist = MAX_DISTANCE;
        _phaseList=new LinkedList<Phase>();

        // travelTime finds phases by name, so "P" and "S" are the names callers must pass.
        TablePhase pPhase = new TablePhase("P", Model.PGP, PT_FIRST, 0);
        _phaseList.add(pPhase);
        if (!loadDepthTimes(pPhase,"iaspeip",db)) return false;

        TablePhase sPhase = new TablePhase("S", Model.PGS, PT_FIRST, 0);
        _phaseList.add(sPhase);
        if (!loadDepthTimes(sPhase,"iaspeis",db)) return false; 
        
        if (this.isValid()) //test the model for validity
            return true;
        else
            throw new BadModelFileException("Table Model invalid");
	}	
	

	private boolean loadDepthTimes(TablePhase thePhase, String dbTable, Connection db)
		throws SQLException
	{	
		PreparedStatement getPTT = null;
		ResultSet result = null;
		try
		{
			// Depth columns are selected in the same order as the DepthTime objects below are
			// created; rows come sorted by delta.
			String sql = "select delta,"+
			    "depth0,depth15,depth35,depth50,depth100,depth150,depth200,"+
				"depth250,depth300,depth350,depth400,depth450,depth500,depth550,depth600,"+
				"depth650,depth700 from "+dbTable+" order by delta";
			getPTT = db.prepareStatement(sql);
			result = getPTT.executeQuery();
			
			// Tables must be added shallowest first, because the search in travelTime stops at the
			// first depth at or below the event depth.
			DepthTime depthTimes0 = new DepthTime(0.0f, 0.0f,MAX_DISTANCE, 1.0f);
			thePhase.depthTimesList.add(depthTimes0);

			DepthTime depthTimes15= new DepthTime(15.0f, 0.0f,MAX_DISTANCE, 1.0f);
			thePhase.depthTimesList.add(depthTimes15);

			DepthTime depthTimes35= new DepthTime(35.0f, 0.0f,MAX_DISTANCE, 1.0f);
			thePhase.depthTimesList.add(depthTimes35);

			DepthTime depthTimes50= new DepthTime(50.0f, 0.0f,MAX_DISTANCE, 1.0f);
			thePhase.depthTimesList.add(depthTimes50);

			DepthTime depthTimes100= new DepthTime(100.0f, 0.0f,MAX_DISTANCE, 1.0f);
			thePhase.depthTimesList.add(depthTimes100);

			DepthTime depthTimes150= new DepthTime(150.0f, 0.0f,MAX_DISTANCE, 1.0f);
			thePhase.depthTimesList.add(depthTimes150);

			DepthTime depthTimes200= new DepthTime(200.0f, 0.0f,MAX_DISTANCE, 1.0f);
			thePhase.depthTimesList.add(depthTimes200);

			DepthTime depthTimes250= new DepthTime(250.0f, 0.0f,MAX_DISTANCE, 1.0f);
			thePhase.depthTimesList.add(depthTimes250);

			DepthTime depthTimes300= new DepthTime(300.0f, 0.0f,MAX_DISTANCE, 1.0f);
			thePhase.depthTimesList.add(depthTimes300);

			DepthTime depthTimes350= new DepthTime(350.0f, 0.0f,MAX_DISTANCE, 1.0f);
			thePhase.depthTimesList.add(depthTimes350);

			DepthTime depthTimes400= new DepthTime(400.0f, 0.0f,MAX_DISTANCE, 1.0f);
			thePhase.depthTimesList.add(depthTimes400);

			DepthTime depthTimes450= new DepthTime(450.0f, 0.0f,MAX_DISTANCE, 1.0f);
			thePhase.depthTimesList.add(depthTimes450);

			DepthTime depthTimes500= new DepthTime(500.0f, 0.0f,MAX_DISTANCE, 1.0f);
			thePhase.depthTimesList.add(depthTimes500);

			DepthTime depthTimes550= new DepthTime(550.0f, 0.0f,MAX_DISTANCE, 1.0f);
			thePhase.depthTimesList.add(depthTimes550);

			DepthTime depthTimes600= new DepthTime(600.0f, 0.0f,MAX_DISTANCE, 1.0f);
			thePhase.depthTimesList.add(depthTimes600);

			DepthTime depthTimes650= new DepthTime(650.0f, 0.0f,MAX_DISTANCE, 1.0f);
			thePhase.depthTimesList.add(depthTimes650);

			DepthTime depthTimes700= new DepthTime(700.0f, 0.0f,MAX_DISTANCE, 1.0f);
			thePhase.depthTimesList.add(depthTimes700);

			// Each row fills slot delta in all 17 tables; rows outside 0..125 are skipped, and
			// slots with no row keep their default 0.
			while (result.next())
			{
				int delta= result.getInt("delta");
				if (delta>=0 && delta<=MAX_DISTANCE+2)
				{
				    depthTimes0.data1[delta]  = result.getFloat("depth0");
				    depthTimes15.data1[delta] = result.getFloat("depth15");
				    depthTimes35.data1[delta] = result.getFloat("depth35");
				    depthTimes50.data1[delta] = result.getFloat("depth50");
				    depthTimes100.data1[delta] = result.getFloat("depth100");
				    depthTimes150.data1[delta] = result.getFloat("depth150");
				    depthTimes200.data1[delta] = result.getFloat("depth200");
				    depthTimes250.data1[delta] = result.getFloat("depth250");
				    depthTimes300.data1[delta] = result.getFloat("depth300");
				    depthTimes350.data1[delta] = result.getFloat("depth350");
				    depthTimes400.data1[delta] = result.getFloat("depth400");
				    depthTimes450.data1[delta] = result.getFloat("depth450");
				    depthTimes500.data1[delta] = result.getFloat("depth500");
				    depthTimes550.data1[delta] = result.getFloat("depth550");
				    depthTimes600.data1[delta] = result.getFloat("depth600");
				    depthTimes650.data1[delta] = result.getFloat("depth650");
				    depthTimes700.data1[delta] = result.getFloat("depth700");
				}   
			}
			result.close();
			getPTT.close();
		}catch (SQLException sqle)
		{
			// The original SQLException is replaced by a new one carrying only its text, and the
			// finally block still runs.
			throw new SQLException(sqle.toString());
		}
		catch (Exception e) //just absorb any other error for now
		{return false;}
		finally
		{
			// The nested finally closes the statement even if closing the result set throws.
			try { if (result != null) result.close(); }
			finally { if (getPTT != null) getPTT.close(); }
		}

        return true;
	}
	/**
	* Computes the travel time of the phase by interpolating the depth/distance tables
	* @param  theDist distance checked against the valid and preferred range
	* @param  theDelta distance in radians used for the table lookup
	* @param  eventDepth the event depth
	* @return true if the travel time was computed into timeDetails
	*/
	public boolean travelTime(String phaseName, float theDist, 
							  float theDelta, float siteElev, float eventDepth)
	{
		TablePhase thePhase = null;
		//table distance in degrees
		distance = theDelta * DEG_PER_RAD;
		this.siteElev = siteElev;
		this.eventDepth = eventDepth;
		
		//set travelTime = 0.0 so if we exit early the value is indeterminate
		timeDetails.zero();
		//find the table for this phase
		Iterator it = _phaseList.iterator();
		while (it.hasNext())
		{
			Object obj = it.next();
			// Names match only after trimming both sides, and case must match exactly.
			if ( ((Phase) obj).getPhaseName().trim().compareTo(phaseName.trim())==0 )
			{
				thePhase = (TablePhase) obj;
				break;
			}
		}
		if (thePhase==null)
		{
			return false;
		}
		//check if we are out of valid range
		if (theDist<minValidDist || theDist>maxValidDist)
			return false;
		
		// Reliability falls linearly outside the preferred band, e.g. valid 0, preferred 10,
		// theDist 5 gives 0.5; with the limits from loadModel, any in-range distance takes the 1.0
		// branch.
		if (theDist< minPreferredDist)
			timeDetails.reliability = (theDist-minValidDist)/(minPreferredDist - minValidDist);
		else
		if (theDist>maxPreferredDist)
			timeDetails.reliability = (maxValidDist - theDist)/(maxValidDist - maxPreferredDist);
		else	//in between
			timeDetails.reliability = 1.0f;

		
		//find the depth blocks either side of the event depth
		dtLess=null;
		dtMore=null;
		// dtLess ends as the last table shallower than the event and dtMore as the first at or
		// below it, e.g. depth 20 gives 15 and 35, and depth 15 gives 0 and 15; a depth over 700
		// leaves dtMore null.
		Iterator diter = thePhase.depthTimesList.iterator();
		while (diter.hasNext())
		{
			Object obj = diter.next();

			if (eventDepth<= ((DepthTime) obj).depth)
			{
				dtMore=(DepthTime) obj;
				break;
			} else
				dtLess=(DepthTime) obj;
		}
		// At or above the surface, the first table matches at once and dtLess stays null, so both
		// are set to the depth-0 table.
		if (eventDepth<=0.0f)
		{
			dtLess=dtMore;
		}
		
		if (dtLess==null) { return false;}
		if (dtMore==null)
		{
			//depth beyond the deepest table
			return false;
		}
		//are we in dist range for these depth blocks
		if (dtLess.minDist>distance || dtLess.maxDist< distance) return false;
		// With minDist 0 and maxDist 123 this rejects distances outside 0..123 degrees.
		if (dtMore.minDist>distance || dtMore.maxDist< distance) return false;
		
		//interpolate as 2nd differnce in distance and depth
		float distValue = (distance - dtLess.minDist)/ dtLess.distInc;
		// Index and fraction, e.g. 10.25 degrees gives index 10 and fraction 0.25. The second
		// difference is scaled by fraction*(fraction-1)/2, which is zero at both ends, so
		// whole-degree distances return the table value exactly.
		int distIndex = (int) distValue;
		distValue -= distIndex;
		// Second difference of three neighbouring entries, the curvature term for the
		// interpolation below.
		float secondDiff = dtLess.data1[distIndex] 
		                              - 2.0f*dtLess.data1[distIndex + 1]
		                              			+ dtLess.data1[distIndex + 2];
		// Forward-difference interpolation, e.g. entries 10, 20, 32 with fraction 0.5: second
		// difference 2, time 10 + 0.5*(10 + 0.5*2*(-0.5)) = 14.75.
		float lessTT = (float) (dtLess.data1[distIndex] +
			        		distValue*(dtLess.data1[distIndex + 1] - dtLess.data1[distIndex] +
			        		0.5f*secondDiff*(distValue - 1.0)));
		// Same interpolation on the deeper table at the same distance.
		distValue = (distance - dtMore.minDist)/ dtMore.distInc;
		distIndex = (int) distValue;
		distValue -= distIndex;
		secondDiff = (float) (dtMore.data1[distIndex] 
			         - 2.0*dtMore.data1[distIndex + 1]
		                   + dtMore.data1[distIndex + 2]);

		float moreTT = (float)(dtMore.data1[distIndex] + 
		                  distValue*(dtMore.data1[distIndex + 1] - dtMore.data1[distIndex] +
		                 0.5f*secondDiff*(distValue - 1.0)));
		// Both-surface case: the tables are the same, so moreTT equals lessTT and no division by a
		// zero depth gap happens; otherwise e.g. depth 20 between 15 and 35 weights the deeper
		// time by 5/20 = 0.25.
		if (dtMore.depth==0.0f || dtMore.depth==dtLess.depth)
			timeDetails.travelTime = lessTT + (moreTT-lessTT)*(eventDepth - dtLess.depth);
		else //interpolate for depth
			timeDetails.travelTime = lessTT + (moreTT-lessTT)*(eventDepth - dtLess.depth)/
			                                                  (dtMore.depth - dtLess.depth);

		// Partial derivatives are only computed when the location object asks for them.
		if (location.getDoingPDs()) calculatePD();
		
	   return true;
	}
	
	/**
	 * The distance derivative is the first difference of each table at the truncated index over
	 * KM_PER_DEG, interpolated in depth the same way as the travel time; the depth derivative is
	 * the gap between the two tables' entries over their depth gap, and it is 0 in the surface
	 * case where both tables are the same.
	 */
	private void calculatePD()
	{
		//Get PD
		float distValue = (distance - dtLess.minDist)/ dtLess.distInc;
		int distIndexLess = (int) distValue;
		float pdLess = (dtLess.data1[distIndexLess + 1] - dtLess.data1[distIndexLess])/KM_PER_DEG;
		
		distValue = (distance - dtMore.minDist)/ dtMore.distInc;
		int distIndexMore = (int) distValue;
		float pdMore = (dtMore.data1[distIndexMore + 1] - dtMore.data1[distIndexMore])/KM_PER_DEG;
		
		if (dtMore.depth == 0.0)
		{
			timeDetails.setPdDistance(pdLess + (pdMore - pdLess)*(eventDepth - dtLess.depth));
			timeDetails.pdDepth = dtMore.data1[distIndexMore] - dtLess.data1[distIndexLess];
		}   
		else
		{
			timeDetails.setPdDistance(pdLess + (pdMore - pdLess)*(eventDepth - dtLess.depth)/
					  									    (dtMore.depth - dtLess.depth));
			timeDetails.pdDepth = (dtMore.data1[distIndexMore] - dtLess.data1[distIndexLess])/
						           (dtMore.depth - dtLess.depth);
		}			
		//not provided by this model
		timeDetails.pd2DistDist = 0.0f; timeDetails.pd2DistDepth = 0.0f;
		timeDetails.pd2DepthDepth = 0.0f;
		timeDetails.tanDepAngle=0.0f;
		timeDetails.tanEmAngle=0.0f;
	}

	/**
	 * Checks only the table layout: each phase needs at least one depth table with depth >= 0,
	 * minDist < maxDist, a span of at least distInc and a non-empty array; the times themselves
	 * are not checked, so zero-filled slots pass.
	 */
	private boolean isValid()
	{
	    if (_phaseList==null || _phaseList.size()==0) return false;
	    
	    Iterator iter = _phaseList.iterator();
	    while (iter.hasNext())
	    {
	        Object obj=iter.next();
	        LinkedList alist = ((TablePhase) obj).depthTimesList;
	        if (alist==null || alist.size()==0) return false;
	        Iterator iter2 = alist.iterator();
	        while (iter2.hasNext())
	        {
	        	Object obj2 = iter2.next();
	        	if (((DepthTime) obj2).depth< 0.0f) return false;
	        	if (((DepthTime) obj2).minDist >= ((DepthTime) obj2).maxDist)    
	                return false;
	    		if (((DepthTime) obj2).maxDist-((DepthTime) obj2).minDist < 
	    		    ((DepthTime) obj2).distInc)    
	                return false;
	    		if (((DepthTime) obj2).data1.length==0) return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * Returns "Model invalid" when isValid fails; otherwise lists each phase, then each depth
	 * table's limits and every array slot.
	 */
	public String toString()
	{
	    String buffer = new String();
	    if (!this.isValid()) return "Model invalid";
	    buffer+="ModelName\t"+_modelName;
	    
	    Iterator iter = _phaseList.iterator();
	    while (iter.hasNext())
	    {
	        Object obj=iter.next();
	        buffer+="\nPhaseName\t"+((TablePhase) obj).getPhaseName();
	        buffer+="\nPhaseGroup\t"+String.valueOf(((TablePhase) obj).getPhaseGroup());
	        buffer+="\nPhaseType\t"+String.valueOf(((TablePhase) obj).getPhaseType());
	        buffer+="\nNumInGroup\t"+String.valueOf(((TablePhase) obj).getNumInGroup());
	        
	        LinkedList alist = ((TablePhase) obj).depthTimesList;
	        Iterator iter2 = alist.iterator();
	        while (iter2.hasNext())
	        {
	        	Object obj2 = iter2.next();
	        	buffer+="\n\tDepth\t"   +String.valueOf(((DepthTime) obj2).depth);
	        	buffer+="\tminDist\t"+String.valueOf(((DepthTime) obj2).minDist);
	        	buffer+="\tmaxDist\t"+String.valueOf(((DepthTime) obj2).maxDist);
	        	buffer+="\tdistInc\t"+String.valueOf(((DepthTime) obj2).distInc)+"\n\t\t";
	        	for (int i=0; i<((DepthTime) obj2).data1.length; i++)
	        		buffer+=String.valueOf(((DepthTime) obj2).data1[i])+"\t";
	        }
	        
	    }
	    return buffer;
	}
}
