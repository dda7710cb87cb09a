package com.garderel.seismology.hypocenter;

import com.garderel.seismology.Seismograph;

import java.io.Serializable;

//------------------------------------------------------------
//TimeDetails
//!  Details on the calculated travel time to a station.
/*!
<P>  Details on the calculated travel time to a station.<P>

 */
//------------------------------------------------------------
public class TimeDetails implements Serializable
{
  public float reliability;     /// travel time reliability compared to fully elastic
  public float travelTime;      /// travel time in seconds
  private float pdDistance;      /// partial derivative wrt distance
  public float pdDepth;         /// partial derivative wrt depth
  public float pd2DistDist;
  public float pd2DistDepth;
  public float pd2DepthDepth;
  public float tanDepAngle;     /// take off angle for quake in degrees
  public float tanEmAngle;      /// angle at which quake appears to emerge in degrees

  @Override
  public Object clone ()
  {
    TimeDetails aClone = new TimeDetails ();
    aClone.reliability = reliability ;
    aClone.travelTime = travelTime ;
    aClone.pdDistance = pdDistance ;
    aClone.pdDepth = pdDepth ;
    aClone.pd2DistDist = pd2DistDist ;
    aClone.pd2DistDepth = pd2DistDepth ;
    aClone.pd2DepthDepth = pd2DepthDepth ;
    aClone.tanDepAngle = tanDepAngle ;
    aClone.tanEmAngle = tanEmAngle ;
    return aClone;
  }
//------------------------------------------------------------
//zero
//!  Clears all data to 0.
/*!
<P>  Clears all data to 0.
*/
//------------------------------------------------------------
  public void zero ()
  {
    reliability = 0.0f;
    travelTime = 0.0f;
    pdDistance = 0.0f;
    pdDepth = 0.0f;
    pd2DistDist = 0.0f;
    pd2DistDepth = 0.0f;
    pd2DepthDepth = 0.0f;
    tanDepAngle = 0.0f;
    tanEmAngle = 0.0f;
  }
//------------------------------------------------------------
//plusAssign
//!  Adds param to this
/*!
<P>  Adds param to this
*@param theDetails  value to be added to this
*/
//------------------------------------------------------------
  public TimeDetails plusAssign (TimeDetails theDetails)
  {
    reliability += theDetails.reliability;
    travelTime += theDetails.travelTime * theDetails.reliability;
    pdDistance += theDetails.pdDistance * theDetails.reliability;
    pdDepth += theDetails.pdDepth * theDetails.reliability;
    pd2DistDist += theDetails.pd2DistDist * theDetails.reliability;
    pd2DistDepth += theDetails.pd2DistDepth * theDetails.reliability;
    pd2DepthDepth += theDetails.pd2DepthDepth * theDetails.reliability;
    tanDepAngle += theDetails.tanDepAngle * theDetails.reliability;
    tanEmAngle += theDetails.tanEmAngle * theDetails.reliability;
    
    //XXX for testing
    if (Float.isNaN(pdDistance)) System.out.println("Nan pdDistance in plusAssign");
    
    return this;
  }
//------------------------------------------------------------
//minusAssign
//!  Subtracts the param from this
/*!
<P>  Subtracts the param from this
*@param theDetails  value to be subtracted from this
*/
//------------------------------------------------------------
  public TimeDetails minusAssign (TimeDetails theDetails)
  {
    travelTime -= theDetails.travelTime;
    pdDistance -= theDetails.pdDistance;
    pdDepth -= theDetails.pdDepth;
    pd2DistDist -= theDetails.pd2DistDist;
    pd2DistDepth -= theDetails.pd2DistDepth;
    pd2DepthDepth -= theDetails.pd2DepthDepth;
    tanDepAngle -= theDetails.tanDepAngle;
    tanEmAngle -= theDetails.tanEmAngle;

    //XXX for testing
    if (Float.isNaN(pdDistance)) System.out.println("Nan pdDistance in minusAssign");

    return this;
  }
//------------------------------------------------------------
//divideAssign
//!  Divides this by the parameter
/*!
<P>  Divides this by the parameter
*@param theFactor  value to divide this by
*/
//------------------------------------------------------------
  public TimeDetails divideAssign (float theFactor)
  {
    reliability /= theFactor;
    travelTime /= theFactor;
    pdDistance /= theFactor;
    pdDepth /= theFactor;
    pd2DistDist /= theFactor;
    pd2DistDepth /= theFactor;
    pd2DepthDepth /= theFactor;
    tanDepAngle /= theFactor;
    tanEmAngle /= theFactor;
    
    //XXX for testing
    if (Float.isNaN(pdDistance)) System.out.println("Nan pdDistance in divideAssign");

    return this;
  }
//------------------------------------------------------------
//multiplyAssign
//!  Multiplies this by the parameter
/*!
<P>  Multiplies this by the parameter
*@param theFactor  value to multiply this by
*/
//------------------------------------------------------------
  public TimeDetails multiplyAssign (float theFactor)
  {
    reliability *= theFactor;
    travelTime *= theFactor;
    pdDistance *= theFactor;
    pdDepth *= theFactor;
    pd2DistDist *= theFactor;
    pd2DistDepth *= theFactor;
    pd2DepthDepth *= theFactor;
    tanDepAngle *= theFactor;
    tanEmAngle *= theFactor;
    return this;
  }
//------------------------------------------------------------
//toString
//!  Returns all values formatted as a string
/*!
<P>  Returns all values formatted as a string
*/
//------------------------------------------------------------
  public String toString ()
  {
    String str = "TimeDetails: reliability: " + reliability +
                 " travelTime: " + travelTime +
                 " pdDistance:" + pdDistance +
                 " pdDepth:" + pdDepth +
                 " pd2DistDist:" + pd2DistDist +
                 " pd2DepthDepth:" + pd2DepthDepth +
                 " tanDepAngle:" + tanDepAngle +
                 " tanEmAngle:" + tanEmAngle;
    return str;
  }
  public void setPdDistance (float dist)
  {
    if (Float.isNaN(dist)) System.out.println("pdDistance is NaN in setPdDistance");
    pdDistance = dist;
  }

  public float getPdDistance ()
  {
    return pdDistance;
  }
//------------------------------------------------------------
//calc
//!  Adds model details to this
/*!
<P>  Adds model details to this from the models contained in the supplied
Location object.  The supplied Seismograph is used to get the Position
details.
*@param loc  object used for model usage
*@param seis original seismograph
*@return True if successful
*/
//------------------------------------------------------------
  public boolean calc (
              Location loc,
              Seismograph seis,
              String phase)
  {
    float distance = (float)loc.getPosition().getDistance(seis.getPosition());
    return calc(loc, seis, phase, distance);
  }
      
  public boolean calc (
              Location loc,
              Seismograph seis,
              String phase,
              float distance)
  {
    float evDepth = loc._param.depth;
    float stElev = seis.getElevation();
    float delta = (float)loc.getPosition().getDelta ();
    float azimuth = (float)loc.getPosition ().getAzimuth();

    zero ();

    //------------------------------------------------
    // Get arrival details
    //------------------------------------------------
    if (loc._localModel != null)
    {
      if ( loc._localModel.travelTime (phase, distance, delta, stElev, evDepth) )
        plusAssign(loc._localModel.getTimeDetails());
    }

    if (loc._regionalModel != null && loc._localModel != null)
      loc._regionalModel.setDistances (loc._localModel.getMaxPreferredDist(),
                                       loc._localModel.getMaxValidDist(),
                                       32000.0f, 32000.0f);

    if (loc._regionalModel != null)
    {
      if ( loc._regionalModel.travelTime (phase, distance, delta, stElev, evDepth) )
        plusAssign(loc._regionalModel.getTimeDetails());
    }

    if (reliability == 0.0) return false;     // need better return for errors

    // normalize pieces
    divideAssign (reliability);

    return true;
  }
}
