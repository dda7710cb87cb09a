/*
 * Holds one point both as latitude and longitude in degrees and as Transverse Mercator grid
 * coordinates in kilometres, using 6° zones, a 500 km false easting and a 10000 km false northing
 * south of the equator. setGeo and setGeoWithZone fill the grid fields from the angles, and
 * setGrid recovers the angles from the grid. getDistance measures an ellipsoidal distance in km
 * and also stores the azimuth, the central angle and the distance in fields that getAzimuth,
 * getCompass, getDelta and the no-argument getDistance later return. Uncertainty bounds, path
 * lengths, area tests and a command-line grid converter are built on these distances.
 */
package com.garderel.geo;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.math3.util.FastMath;

public class 
GeoPosition 
	implements Serializable
{

	/**
	 * Ellipsoid terms shared by all instances: eccentricity squared, second eccentricity squared
	 * and its root, and the meridian-arc coefficients. The default constructor reassigns them on
	 * every construction, always to the same values.
	 */
	static double	e2, et2, et, fA0,fA2,fA4,fA6;

	final static double	A = 6378137.0;	// equatorial radius of ellipsoide model is 6,378,137 meters
	/**
	 * Flat kilometres per degree; in this class it is used only by getUncDistance, to turn
	 * kilometre uncertainties into degree offsets.
	 */
	public final static float KM_PER_DEG = 111.1f;
	/**
	 * Equatorial circumference in metres, about 40,075,017. kmToDegrees and degreesToKm divide it
	 * by 1000.
	 */
	final static double CIRCUMF = 2 * Math.PI *A;
	final static double 	F = 0.0033528106647474805;	// ellipsoidal flattening
	/**
	 * Eight compass points at 45° steps, clockwise from north, indexed by getCompass.
	 */
	final static String[] COMPASS = {"N", "NE", "E", "SE", "S", "SW",
									 "W", "NW"};
	final static double K0 = 0.9996;

	/**
	 * Latitude and longitude are in degrees. Easting and northing are in km; 500 is added to
	 * easting, and 10000 is added to northing in the southern hemisphere.
	 */
	private double		fLatitude,
						fLongitude,
						fEasting,
						fNorthing;
	/**
	 * setGeo derives this from the longitude, while setGeoWithZone and setGrid force it.
	 * calcLongitude reads it.
	 */
	private int			fGridZone;
	/**
	 * Decides whether calcNorthingWithW adds the 10000 km false northing and whether northTic
	 * removes it.
	 */
	private boolean		fNorthHemisphere;

	/**
	 * Radian results of the last getDistance call.
	 */
	private double		fAzimuth;
	private double		fDelta;
	
	/**
	 * Last distance from getDistance(GeoPosition) in km, and that distance rounded to whole km.
	 */
	double distanceCache=0f;
	int distanceInt=0;

	public
	GeoPosition()
	{
		double e4,e6;

		fLatitude = 0;
		fLongitude = 0;

		e2 = 0.0066943799901413165;	// eccentricity squared
		// Equals e2/(1−e2), about 0.0067395, the second eccentricity squared.
		et2 =  e2 + (e2*e2)/(1-e2);
		et = Math.sqrt(et2);
		e4 = e2*e2;
		e6 = e2*e2*e2;
		fA0 = 1-(e2/4)-((3*e4)/64)-((5*e6)/256);
		fA2 = (3.0 / 8.0) * (e2+e4/4+15.0*e6/128);
		fA4 = (15.0 / 256.0) * (e4+((3.0/4.0)*e6));
		fA6 = 35.0*e6/3072.0;

		// -1000 marks azimuth and delta as not yet computed by getDistance.
		fAzimuth = -1000.0;
		fDelta =   -1000.0;

 		fNorthHemisphere = false;
	}

	public
	GeoPosition(double latit,
			    double longit)
	{
		this();

		setGeo(latit,longit);
	}

	public
	GeoPosition(GeoPosition geo)
	{
		this();

		setGeo(geo);
	}

	public static double
	radians(double 	degrees)
	{
		return ((degrees/360.0)*2.0)*Math.PI;
		
	}

	public static double
	degrees(double 	radians)
	{
		return (radians*360.0)/(2.0 * Math.PI);
				
	}
	

	// find the distance of the latitude from the equator

	public double
	meridianDistance(double latitude)
	{
		// Meridian arc from the equator in metres: A times the series fA0·φ − fA2·sin2φ +
		// fA4·sin4φ − fA6·sin6φ, with φ in radians. It is 0 at 0° and negative south of the
		// equator.
		double	radLat=radians(latitude),
				m=A*(fA0*radLat-fA2*Math.sin(2.0*radLat)+fA4*Math.sin(4.0*radLat)-fA6*Math.sin(6.0*radLat));
				
		return(m);
	}

	public double
	getV2(double latitude)
	{
		// 1 + e′²cos²φ: about 1.00674 at the equator and exactly 1 at the poles.
		return 1 + et2 * Math.pow(Math.cos(radians(latitude)),2);
		
	}

	public double
	getV(double latitude)
	{
		return Math.sqrt(getV2(latitude));
		
	}



	public double
	primeVerticalRadii(double latitude)
	{
		double	v;

		 v = A/getV(latitude);

		return(v);
	}


	public double
	meridianSpheroidRadii(double latitude)
	{
				
		return A / (Math.pow(getV(latitude), 3));
		
	}

	

	public int
	gridZone(double longitude)
	{
		int	zone;

		// Floors the longitude to whole degrees, and floorDiv makes negative values round down.
		// Zone 47 covers 96°–102°. For example, 100.5 gives (100−96)/6 = 0, so zone 47; −0.5
		// floors to −1, and floorDiv(−97, 6) = −17 gives zone 30.
		zone = Math.floorDiv(((int) Math.floor(longitude))-96, 6)+47;
		return(zone);
	}

	public double
	centralMeridian(double longitude)
	{
		int	zone;

		zone = gridZone(longitude);
		return(centralMeridianUsingZone(zone));
	}
	
	public double
	centralMeridianUsingZone(int zone)
	{
		double	meridian;

		// Each central meridian sits 3° inside its zone: zone 47 gives 99°, and zone 30 gives 99 +
		// (−17)·6 = −3°.
		meridian = 99 + ((zone-47)*6.0);
		return(meridian);
	}


	public double
	centralMeridianOffset(double	longitude)
	{
		// The argument only picks the zone; the offset is always measured from this object's
		// fLongitude.
		return fLongitude - centralMeridian(longitude);

	}

	public void
	calcEasting()
	{
		double	w;

		w = radians(centralMeridianOffset(fLongitude));
		calcEastingWithW(w);
	}

        public void
        calcEastingWithZone(int zone)
        {
                double  w;

                // Measures against the given zone's meridian, so a point can be projected into a
                // neighbouring zone.
                w = radians(fLongitude - centralMeridianUsingZone(zone));
                calcEastingWithW(w);
        } 


        /**
         * Easting series in odd powers of w up to w⁷, scaled by 0.9996 and converted from metres
         * to km before the 500 km false easting is added. It reads fLatitude and
         * fLongitude-derived w, so these must be set first.
         */
        public void
        calcEastingWithW(double w)
        {
		double	t,t2,t4,t6,
				w3,w5,w7,
				u,u2,u3,
				term1, term2, term3, term4,
				c3,c5,c7,v,term,c;

		// w is the angle (radians) from the central meridian

		t = Math.tan(radians(fLatitude));
		t2 = Math.pow(t,2);
		t4 = Math.pow(t,4);
		t6 = Math.pow(t,6);

		w3 = Math.pow(w,3.0);
		w5 = Math.pow(w,5.0);
		w7 = Math.pow(w,7.0);

		u =  getV2(fLatitude);
		u2 = Math.pow(u,2);
		u3 = Math.pow(u,3);

		// c "small" is z in the formulae

		c = Math.cos(radians(fLatitude));
		c3 = Math.pow(c,3.0);
		c5 = Math.pow(c,5.0);
		c7 = Math.pow(c,7.0);

		v = primeVerticalRadii(fLatitude);

		term1 = v*w*c;
		term2 = v*(w3/6.0)*c3*(u-t2);
		term3 = v*(w5/120)*c5*((4*u3*(1-(6*t2)))+(u2*(1+(8*t2)))-(u*(2*t2))+t4);
		term4 = v*(w7/5040)*c7*(61.0-479.0*t2+179.0*t4-t6);


		// easting simple term

		term = 0.9996 * (term1+term2+term3+term4)/1000.0;

		// For example, a point on its central meridian has w = 0, so every term is 0 and the
		// easting is exactly 500 km.
		fEasting = term+500.0;	/* finally easting */
	}


	public void
	calcNorthing()
	{

		double	w;

		w = radians(centralMeridianOffset(fLongitude));
		calcNorthingWithW(w);
	}


        public void
        calcNorthingWithZone(int zone)
        {

                double  w;

                w = radians(fLongitude - centralMeridianUsingZone(zone));
                calcNorthingWithW(w);
        } 


        /**
         * Northing is the meridian arc plus even powers of w up to w⁸, scaled and converted to km
         * like the easting. On the central meridian it reduces to 0.9996·m/1000.
         */
        public void
        calcNorthingWithW(double w)
        {

		double 	
				t,c,s,t2,t4,t6,v,m,
				term,term1,term2,term3,term4;

		double	w8,w6,w4,w2,
				u, u2, u3, u4;
		double	c3,c5,c7;

		// w is the angle (radians) from the central meridian

		w2 = Math.pow(w,2);
		w4 = Math.pow(w,4);
		w6 = Math.pow(w,6);
		w8 = Math.pow(w,8.0);

		t = Math.tan(radians(fLatitude));
		t2 = Math.pow(t,2);
		t4 = Math.pow(t,4);
		t6 = Math.pow(t,6);

                u =  getV2(fLatitude);

                u2 = Math.pow(u,2);
                u3 = Math.pow(u,3);
                u4 = Math.pow(u,4);

		// c "small" is z in the formulae

		c = Math.cos(radians(fLatitude));
		c3 = Math.pow(c,3);
		c5 = Math.pow(c,5);
		c7 = Math.pow(c,7);

		v = primeVerticalRadii(fLatitude);
		m = meridianDistance(fLatitude);
		s = Math.sin(radians(fLatitude));

		term1 = m+v*s*(w2/2.0)*c;
		term2 = v*s*(w4/24.0)*c3*(4*u2+u-t2);

		term3 = v*s*(w6/720.0)*c5*(8.0*u4*(11.0-24.0*t2)-28.0*u3*(1-6*t2)+
					u2*(1-32*t2)-u*(2*t2)+t4);

		term4 = v*s*(w8/40320.0)*c7*(1385.0-3111.0 * t2+543.0 * t4 - t6);

		term = 0.9996 * (term1+term2+term3+term4)/1000.0;

		fNorthing = term;

		if (!fNorthHemisphere)
		{
			// Southern positions have a negative meridian arc; adding 10000 km keeps northings
			// positive, and northTic subtracts it again.
			fNorthing += 10000;
		}
	}

	public void
	calcGridZone()
	{
		// Uses fLongitude, so setGeo assigns it first.
		fGridZone = getGridZone();
	}

	public final void
	setGeo(double 	latitude,
		   double longitude)
	{
		double	lat = latitude;
		double	lon = longitude;
		
		// The hemisphere is taken from the raw latitude; clamping below never changes its sign, so
		// the result is the same.
		fNorthHemisphere = lat >= 0;

		if (lat < -90.0)
			lat = -90.0;
		if (lat > 90.0)
			lat = 90.0;
		// Applies only one 360° shift: 190 becomes −170, while 550 becomes 190 and stays outside
		// the range.
		if (lon > 180.0)
			lon -= 360.0;
		if (lon < -180.0)
			lon += 360.0;

		fLatitude = lat;
		fLongitude = lon;

		// The grid calculations read the fLatitude and fLongitude assigned just above, so that
		// assignment must come first.
		calcEasting();
		calcNorthing();
		calcGridZone();
	}

	public final void
	setGeo(GeoPosition 	geo)
	{
			setGeo(geo.getLatitude(), geo.getLongitude());
	}

	public void
	setGeoWithZone(double latitude, double longitude, int zone)
	{
		// Unlike setGeo, there is no clamping or wrapping, and the given zone is stored instead of
		// derived.
		fLatitude = latitude;
		fLongitude = longitude;
		fNorthHemisphere = latitude >= 0;
		fGridZone = zone;

		calcEastingWithZone(zone);
		calcNorthingWithZone(zone);
	}

	public double 
	eastTic()
	{
			// Kilometres east of the central meridian; negative to the west.
			return (fEasting - 500.0);
	}

	public double
	northTic()
	{
		double	north = fNorthing;

		if (!fNorthHemisphere)
				north = fNorthing - 10000.0;

		return(north);
	}

	// find the latitude for the northing by iterative interpolation
	
	public double
	latitudeTic()
	{
		double lat1,
			   lat2;
		double mTest, m1, m2, latx;
		double	precision = 0.0001;

		// Target meridian arc in metres, undoing the km conversion and the 0.9996 scale. For
		// example, a northTic of 1000 km gives 1,000,400.16 m.
		mTest = ((northTic()*1000.0)/0.9996);

		// Bracket starts at −56°…0°. Each pass interpolates linearly between the arcs at both
		// ends. If latx falls outside, the bracket slides to [old end, latx]; otherwise the end
		// farther from latx is replaced. The loop ends when the ends are within 0.0001°, and the
		// lower end is returned as the footpoint latitude.
		lat1 = -56.0;
		lat2 = -0.0;

		do {
				m1 = meridianDistance(lat1);
				m2 = meridianDistance(lat2);

				latx = lat1+((mTest-m1)/(m2-m1))*(lat2-lat1);

				if (latx < lat1) {
					lat2 = lat1;
					lat1 = latx;
				}else if (latx > lat2) {
					lat1 = lat2;
					lat2 = latx;
				}else {
					if ((latx - lat1) > (lat2 - latx)) {
						lat1 = latx;
					}else {
						lat2 = latx;
					}
				}
		}while (Math.abs(lat2-lat1) >= precision);

		return(lat1);
	}

	public void
	calcLatitude()
	{
		// Inverse projection: starts from the footpoint latitude, whose meridian arc matches the
		// northing, and corrects it by a series in even powers of the easting in metres up to the
		// 8th. 1.9992 is 2·0.9996, and k03..k07 are powers of that scale factor. It reads
		// fEasting, fNorthing and fNorthHemisphere, so these must be set before the call.
		double	lt = latitudeTic();
		double term3;

		double	etee,
				etee2, et4, et6,et8,
				tt, tt2, tt4, tt6,
				k03,k05,k07,
				term1, term2,  term4,
				vt, vt3, vt5, vt7,
				pt,
				ut,ut2,ut3,ut4,
				tkp;

		// easting relative to the central meridian, in metres

		etee = eastTic()*1000.0;

		etee2 = FastMath.pow(etee,2);
		et4 = FastMath.pow(etee,4);
		et6 = FastMath.pow(etee,6);
		et8 = FastMath.pow(etee,8);

		tt = FastMath.tan(radians(lt));
		tt2 = FastMath.pow(tt,2);
		tt4 = FastMath.pow(tt,4);
		tt6 = FastMath.pow(tt,6);

		k03 = FastMath.pow(0.9996,3);
		k05 = FastMath.pow(0.9996,5);
		k07 = FastMath.pow(0.9996,7);

		// earth's spheroide

		vt = primeVerticalRadii(lt);
		vt3 = FastMath.pow(vt,3);
		vt5 = FastMath.pow(vt,5);
		vt7 = FastMath.pow(vt,7);

		pt = meridianSpheroidRadii(lt);
                ut =  getV2(lt);
                ut2 = FastMath.pow(ut,2);
                ut3 = FastMath.pow(ut,3);
                ut4 = FastMath.pow(ut,4);

		// tan φ′ / (0.9996·ρ) is a factor shared by all four latitude terms.
		tkp = tt/(0.9996*pt);

		term1 = tkp*(etee2/(1.9992*vt));
		term2 = tkp*(et4/(24.0*k03*vt3))*(-4.0*ut2+9.0*ut*(1-tt2)+12.0*tt2);

		term3 = tkp*(et6/(720.0*k05*vt5))*(8.0*ut4*(11.0-24.0*tt2)-
					12.0*ut3*(21.0-71.0*tt2)+15.0*ut2*(15.0-98.0*tt2+15.0*tt4)+
					180.0*ut*(5.0*tt2-3.0*tt4)+360.0*tt4);

		term4 = tkp*(et8/(40320.0*k07*vt7))*(1385.0+3633.0*tt2+4095.0*tt4+1575.0*tt6);

		// final subtration to produce latitude

		fLatitude = lt+degrees(-term1+term2-term3+term4);
	}

	public void
	calcLongitude()
	{


		// Longitude offset is an odd-power series in the easting up to the 7th, each term scaled
		// by sec φ′ of the footpoint. It recomputes the footpoint instead of reading fLatitude, so
		// it does not depend on calcLatitude having run.
		double	lt = latitudeTic();
		double term3;

		double	etee,
				et3,et5,et7,
				tt,tt2,tt4,tt6,
				k03,k05,k07,
				term1, term2,  term4,
				vt, vt3, vt5, vt7,
				ut,ut2,ut3,
				sec;

		// easting relative to the central meridian, in metres

		etee = eastTic()*1000;
		et3 = FastMath.pow(etee,3);
		et5 = FastMath.pow(etee,5);
		et7 = FastMath.pow(etee,7);

		tt = FastMath.tan(radians(lt));
		tt2 = FastMath.pow(tt,2);
		tt4 = FastMath.pow(tt,4);
		tt6 = FastMath.pow(tt,6);
		
		k03 = FastMath.pow(0.9996,3);
		k05 = FastMath.pow(0.9996,5);
		k07 = FastMath.pow(0.9996,7);

		// earth's spheroide

		vt = primeVerticalRadii(lt);
		vt3 = FastMath.pow(vt,3);
		vt5 = FastMath.pow(vt,5);
		vt7 = FastMath.pow(vt,7);

                ut =  getV2(lt);
                ut2 = FastMath.pow(ut,2);
                ut3 = FastMath.pow(ut,3);

		sec = 1/FastMath.cos(radians(lt));

		term1 = sec*(etee/(0.9996*vt));
		term2 = sec*(et3/(6.0*k03*vt3))*(ut+2*tt2);

		term3 = sec*(et5/(120.0*k05*vt5))*(-4.0*ut3*(1.0-6.0*tt2)+ut2*(9.0-68.0*tt2)+
						72.0*ut*tt2+24.0*tt4);

		term4 = sec*(et7/(5040.0*k07*vt7))*(61.0+662.0*tt2+1320.0*tt4+720.0*tt6);

		// The offset is added to the meridian of the stored fGridZone. For example, zone 30 with a
		// zero offset gives −3°.
		fLongitude = degrees(term1-term2+term3-term4) + centralMeridianUsingZone(fGridZone);
	}

	public void
	setGrid(double	easting,
			double northing,
			int zone,
			boolean northHemis)
	{


		// Easting and northing are in km, including the 500 and 10000 km false offsets. They are
		// kept as given, not recomputed from the resulting angles.
		fNorthHemisphere = northHemis;
		fEasting = easting; fNorthing = northing;
		fGridZone = zone;

		calcLatitude();
		calcLongitude();	
	}

	public double
	getEasting()
	{
		return(fEasting);
	}

	public double
	getNorthing()
	{
		return(fNorthing);
	}

	public int
	getGridZone()
	{
		// Derived from the current longitude, so it can differ from getRawGridZone after
		// setGeoWithZone or setGrid forces another zone.
		return(gridZone(fLongitude));
	}

	public int
	getRawGridZone()
	{
		return(fGridZone);
	}

	public double
	getLatitude()
	{
		return(fLatitude);
	}

	public double
	getLongitude()
	{
		return(fLongitude);
	}

	public GeoPosition
	getPosition()
	{
		return(this);
	}

	
	public double getSphericalDistance(GeoPosition pos2)
	{
        double distance, 
        		lat1rad,lon1rad,lat2rad,lont2rad,
        		sin1, cos1, sin2,cos2,lonDiff,cosz,z;
        
        // Spherical law of cosines on a sphere of the equatorial radius in km. Unlike getDistance,
        // it leaves the cached fields unchanged.
        double R=6378.137;
        
        lat1rad=radians(this.getLatitude());
        lon1rad=radians(this.getLongitude());
        
        lat2rad=radians(pos2.getLatitude());
        lont2rad=radians(pos2.getLongitude());
        
        sin1=FastMath.sin(lat1rad);
        sin2=FastMath.sin(lat2rad);
        cos1=FastMath.cos(lat1rad);
        cos2=FastMath.cos(lat2rad);
        
        lonDiff = lont2rad - lon1rad;
        
        cosz = sin1*sin2 + cos1*cos2*FastMath.cos(lonDiff);
        
        z=FastMath.acos(cosz);
        
        distance=R*z;
        
        return distance;
	}
	
	
    /**
     * Ellipsoidal distance in km as a series in the angle σ′. nu1 and nu2 are normal radii in km,
     * zeta2 is an auxiliary latitude of the second point, and alpha12 is the azimuth at this
     * point. It also overwrites fAzimuth (normalised to 0…2π), fDelta, distanceInt and
     * distanceCache.
     */
    public double getDistance(GeoPosition pos2)
    {
        double 
        		radius = 6378.137, 
        		g,sLat1,sLat2,cLat1,cLat2,s,nu1,nu2, 
        		tanZeta2,zeta2, tau1,alpha12,sD,absSinA12, chi1, chi2,
        				chi,sinSigDash,sigDash,distance, sigDashSq, hDash,hDashSq, lat1Rad,lat2Rad,lon1Rad, lon2Rad;
        	
		lat1Rad = radians(this.getLatitude());
		lon1Rad = radians(this.getLongitude());

		lat2Rad = radians(pos2.getLatitude());
		lon2Rad = radians(pos2.getLongitude());

        sLat1 = FastMath.sin(lat1Rad);
        sLat2 = FastMath.sin(lat2Rad);

        cLat1 = FastMath.cos(lat1Rad);
        cLat2 = FastMath.cos(lat2Rad);
        
        nu1 = radius/(Math.sqrt(1 - e2*FastMath.pow(sLat1,2)));
        nu2 = radius/(Math.sqrt(1 - e2*FastMath.pow(sLat2,2)));
        
        tanZeta2=(1-e2)*sLat2/cLat2 + e2*nu1*sLat1/(nu2*cLat2);
        zeta2=FastMath.atan(tanZeta2);
        
        tau1=cLat1*tanZeta2 - sLat1*FastMath.cos(lon2Rad - lon1Rad);
        sD=FastMath.sin(lon2Rad - lon1Rad);
        
        // When both azimuth components are zero, the azimuth is pinned to 0.
        if(sD == 0 && tau1==0)
        {
                alpha12=0;
        }
        else
        {
                alpha12=FastMath.atan2(sD,tau1);
        }
        
        absSinA12=Math.abs(FastMath.sin(alpha12));
        
        chi1=0.;
        if(FastMath.cos(alpha12) != 0)
        {
                chi1=tau1/FastMath.cos(alpha12);
        }
        
        chi2=0.;
        if(FastMath.sin(alpha12) !=0)
        {
                chi2 = sD/FastMath.sin(alpha12);
        }
        chi=chi2;
        // chi uses the quotient with the larger divisor. Below |sin α| = 0.1 the sine is too
        // small, so tau1/cos α is used. For example, due north gives α = 0, chi2 stays 0, and chi1
        // is taken.
        if(absSinA12 < 0.1)
        {
                chi=chi1;
        }
        
        sinSigDash=chi*FastMath.cos(zeta2);
        sigDash=FastMath.asin(sinSigDash);
        sigDashSq=sigDash*sigDash;
        
        g=et*sLat1;
        hDash=et*cLat1*FastMath.cos(alpha12);
        hDashSq=hDash*hDash;
        
        // Series in σ′ with g = e′ sin φ1 and h′ = e′ cos φ1 cos α; its leading term is nu1·σ′.
        s=nu1*sigDash*(1+ sigDashSq*(( hDashSq*(hDashSq-1))/6.0 + sigDash*((g*hDash*(1-2*hDashSq))/8.0 + sigDash*(hDashSq*(4-7*hDashSq) - 3*g*g*(1-7*hDashSq))/120.0 + sigDash*(-(g*hDash)/48.0))));
        
        fAzimuth=alpha12;
        
        if (fAzimuth < 0) {
        	fAzimuth = 2 * Math.PI + fAzimuth;
        }
        
        distance = s;
        this.fDelta = calcDelta(lat1Rad, lon1Rad, lat2Rad, lon2Rad);
        this.distanceInt = (int)Math.round(distance);
        this.distanceCache=distance;
        
        
        return(distance);        
    }
    
    /**
     * Combines the surface distance and the depth by Pythagoras, with depth in the same unit. It
     * also refreshes the cached fields through getDistance.
     */
    public double getDistance(GeoPosition pos, double depth)
    {
    	double epi=this.getDistance(pos);
    	
    	return Math.sqrt(epi*epi + depth*depth);
    	
    }

    /**
     * Central angle in radians on a unit sphere: cosDelta is the dot product of the unit vectors
     * (cosφ cosλ, cosφ sinλ, sinφ). A magnitude at or beyond 1, which rounding can produce for
     * equal points, maps to 0 instead of going to acos.
     */
    public double calcDelta(double lat1Rad, double lon1Rad, double lat2Rad, double lon2Rad) 
    {
		double  delta, cosDelta, absDelta;
        double sLat1, sLat2, cLat1, cLat2, sLon1, sLon2, cLon1, cLon2;
			
		   sLat1 = FastMath.sin (lat1Rad);			sLat2 = FastMath.sin (lat2Rad);
		   cLat1 = FastMath.cos (lat1Rad);			cLat2 = FastMath.cos (lat2Rad);
		   sLon1 = FastMath.sin (lon1Rad);			sLon2 = FastMath.sin (lon2Rad);
		   cLon1 = FastMath.cos (lon1Rad);			cLon2 = FastMath.cos (lon2Rad);
		 /*--------------------------------------------------------------------------------------*
		  | Inverse Geodesy Calculation Starts Here:
		  *--------------------------------------------------------------------------------------*/
		  cosDelta = (cLat1 * cLon1 * cLat2 * cLon2) + (cLat1 * sLon1 * cLat2 * sLon2) + (sLat1 * sLat2);

		   absDelta = Math.abs (cosDelta);
		   if (!(absDelta >= 1.00000000))
		      delta = FastMath.acos (cosDelta);
		   else
		      delta = 0.00000000;

		   if (delta < 0.0)
		      delta = (2.0 * Math.PI) + delta;

		  return (delta);
		}


	

	public double
	getAzimuth()
	{
		return(fAzimuth);
	}
	
	public String
	getCompass()
	{
			// add 22.5 to put boundaries on Ns and Es
										
			int n = (int)((degrees(fAzimuth) + 22.5) % 360 / 45);
			// For example, an azimuth of 100° gives 122.5/45 = 2.72, index 2, "E"; 350° gives
			// 12.5/45, index 0, "N". It expects fAzimuth in radians within 0…2π, as set by a prior
			// getDistance.
			return(COMPASS[n]);
	}

	public double
	getDelta()
	{
		return(fDelta);
	}

	/**
	 * Computes the same initial azimuth as getDistance, in radians 0…2π from north, without
	 * touching fAzimuth. An ArithmeticException gives -1000, the constructor's not-computed value.
	 */
	public double
	azimuth(GeoPosition 	p2)
	{
		double azimuth;

		double t2;
		double r1;
		double			lat1,lat2,lon1,lon2,v1,v2;

		lat1 = radians(getLatitude());
		lat2 = radians(p2.getLatitude());

		lon1 = radians(getLongitude());
		lon2 = radians(p2.getLongitude());

		v1 = primeVerticalRadii(getLatitude());
		v2 = p2.primeVerticalRadii(p2.getLatitude());

		try {
			t2 = (1-e2)*FastMath.tan(lat2)+((e2*v1*FastMath.sin(lat1))/(v2*FastMath.cos(lat2)));

	
			r1 = FastMath.cos(lat1)*t2-FastMath.sin(lat1)*Math.cos(lon2-lon1);

			azimuth = FastMath.atan2(FastMath.sin(lon2-lon1),r1);
			if (azimuth < 0) {
				azimuth = 2 * Math.PI + azimuth;
			}
		} catch (ArithmeticException e){
			azimuth = -1000.0;			
		}

		return(azimuth);
	}
	
	public double  getOneLatDegreeAsKm() {
		// Measures one degree north with getDistance, so it also replaces this object's cached
		// distance, azimuth and delta.
		GeoPosition g2=new GeoPosition(this.getLatitude()+1,this.getLongitude());
		return this.getDistance(g2);
	}

	public double  getOneLonDegreeAsKm() {
		GeoPosition g2=new GeoPosition(this.getLatitude(),this.getLongitude()+1);
		return this.getDistance(g2);
	}
		
	
	/**
	 * Flat offset: the bearing is in degrees clockwise from north, with sin giving the east part
	 * and cos the north part, each divided by that axis's km per degree. For example, 10 km at 90°
	 * with 80 km per longitude degree moves the longitude by 0.125°.
	 */
	public GeoPosition 
	getPosition(double km, double degrees, double latDegKm, double lonDegKm)
	{
		double rad = radians (degrees);
		double x=FastMath.sin(rad);
		double y=FastMath.cos(rad);
		
		double lon = (km * x)/lonDegKm + this.getLongitude();
		double lat = (km * y)/latDegKm + this.getLatitude();
		
		return new GeoPosition (lat,lon);
	}

		
	
	public String
	toString()
	{
		return String.format("Geo: lat:%.4f lon:%.4f", getLatitude(), getLongitude());

	}

	public Object
	clone()
	{
		// Builds a fresh object, so distanceCache and distanceInt start at 0 instead of being
		// copied.
		GeoPosition clone = new GeoPosition();

		clone.fLatitude = fLatitude;
		clone.fLongitude = fLongitude;

		clone.fEasting = fEasting;
		clone.fNorthing = fNorthing;
		clone.fGridZone = fGridZone;

		clone.fNorthHemisphere = fNorthHemisphere;

		clone.fAzimuth = fAzimuth;
		clone.fDelta = fDelta;

		return(clone);
	}

	/**
	 * Plain mean of latitudes and longitudes, summed in float. Null gives null, and an empty
	 * collection divides 0 by 0, yielding NaN coordinates. Any element that is not a GeoPosition
	 * fails the cast.
	 */
	public static GeoPosition
	centreOfGravity(Collection geos)
	{
		GeoPosition	centre = null;

		if (geos != null) {
			float lat = 0, lon = 0;

			GeoPosition pos;
			Iterator iter = geos.iterator();

			while (iter.hasNext()) {
				pos = (GeoPosition) iter.next();
				lat += pos.getLatitude();	
				lon += pos.getLongitude();	
			}

			lat /= (float) geos.size();
			lon /= (float) geos.size();
			
			centre = new GeoPosition(lat, lon);
		}

		return(centre);
	}

	public double
	getDistanceUnc(GeoPosition p, double latUnc, double lonUnc)
	{
		double distUnc;
		double minDist = getMinDistance(p, latUnc, lonUnc);
		double maxDist = getMaxDistance(p, latUnc, lonUnc);

		// Half the spread between the far and near bounds; for example, bounds of 8 and 12 km give
		// 2 km.
		distUnc  = (maxDist - minDist) / 2.0;
		
		return(distUnc);
	}


	public double
	getDistanceUnc(GeoPosition	p,
					double		latUnc,
					double		lonUnc,
					double		depth,
					double		depthUnc)
	{
		double distUnc;
		double minDist = getMinDistance(p, latUnc, lonUnc, depth, depthUnc);
		double maxDist = getMaxDistance(p, latUnc, lonUnc, depth, depthUnc);

		distUnc  = (maxDist - minDist) / 2.0;
		
		return(distUnc);
	}


	public double
	getMinDistance(GeoPosition p, double latUnc, double lonUnc)
	{
		return(getUncDistance(p, latUnc, lonUnc, false));
	}

	public double
	getMaxDistance(GeoPosition p, double latUnc, double lonUnc)
	{
		return(getUncDistance(p, latUnc, lonUnc, true));
	}

	public double
	getUncDistance(GeoPosition p, double latUnc, double lonUnc, boolean max)
	{
		double uncDist, dist;
		GeoPosition pos;
		double simpleDist = 0.0, pLat = p.getLatitude(), pLon = p.getLongitude();

		// Uncertainties arrive in km and become degrees: latitude at 111.1 km per degree,
		// longitude also divided by cos of p's latitude. For example, 11.11 km becomes 0.1° of
		// latitude.
		lonUnc /= (FastMath.cos(Math.toRadians(p.getLatitude())) * KM_PER_DEG);
		latUnc /= KM_PER_DEG;

		// For the near bound, the shifts are negated so p moves toward this point instead of away.
		if (!max) {
				simpleDist = getDistance(p);
				latUnc = -latUnc;
				lonUnc = -lonUnc;
		}
	
		// Each axis is shifted on the side that increases the separation, or decreases it once
		// negated.
		if (getLatitude() < p.getLatitude())
			pLat += latUnc;
		else
			pLat -= latUnc;

		if (getLongitude() < p.getLongitude())
			pLon += lonUnc;
		else
			pLon -= lonUnc;
		pos = new GeoPosition(pLat, pLon);

		// This call also overwrites p's own cached distance, azimuth and delta.
		uncDist = p.getDistance(pos);

		dist = 0.0;
		// The near bound is 0 when the shift covers the nominal distance, i.e. the uncertainty can
		// reach this point. When computed, this last getDistance leaves this object's cache
		// describing the shifted point.
		if (max || uncDist < simpleDist)
				dist = getDistance(pos);

		return(dist);
	}

	public double
	getMinDistance(GeoPosition	p,
					double		latUnc,
					double		lonUnc,
					double		depth,
					double		depthUnc)
	{
		return(getUncDistance(p, latUnc, lonUnc, depth, depthUnc, false));
	}

	public double
	getMaxDistance(GeoPosition	p,
					double		latUnc,
					double		lonUnc,
					double		depth,
					double		depthUnc)
	{
		return(getUncDistance(p, latUnc, lonUnc, depth, depthUnc, true));
	}

	public double
	getUncDistance(GeoPosition	p,
					double		latUnc,
					double		lonUnc,
					double		depth,
					double		depthUnc,
					boolean		max)
	{
		double dist = getUncDistance(p, latUnc, lonUnc, max);

		// Depth moves by its uncertainty away or toward, is floored at 0 so the near bound never
		// uses a negative depth, then is combined with the surface bound by Pythagoras.
		if (!max)
				depthUnc = -depthUnc;
		depth += depthUnc;

		if (depth < 0.0)
			depth = 0.0;

		dist  = FastMath.sqrt((dist * dist) + (depth * depth));

		return(dist);
	}

	// Utility Methods
	public static double kmToDegrees (double km) {
			// Uses the equatorial circumference, so 1° is about 111.32 km in either direction.
			return 360 * km / (CIRCUMF / 1000);
	}
	

	public static double degreesToKm (double degree) {
			return ((CIRCUMF / 1000) * degree) / 360;
	}

	/**
	 * Axis-aligned box in degrees, with x as longitude and y as latitude, centred on this point
	 * with half-width kmToDegrees(km) on both axes. For example, about 111.32 km gives a 2°×2°
	 * square.
	 */
	public Rectangle2D getSquare(double km) {
		double diff = kmToDegrees (km);

		double newLat = fLatitude - diff;
		double newLong = fLongitude - diff;

		return new Rectangle2D.Double(newLong,
									  newLat,
									  2 * diff,
									  2 * diff);
	}


	public boolean
	isInArea(ArrayList<GeoPosition>	points)
	{
		// Coordinates are scaled to thousandths of a degree and truncated to int because AWT
		// Polygon uses integer coordinates. For example, 12.3456° becomes 12345 and −12.3456°
		// becomes −12345.
		int size = points.size();
		int	xs[] = new int[size];
		int	ys[] = new int[size];

		for (int i=0;i<size;i++) {
			xs[i] = (int) (1000.0 * (points.get(i).getLongitude()));
			ys[i] = (int) (1000.0 * (points.get(i).getLatitude()));
		}
		
		Polygon poly = new Polygon(xs,ys,size);
		Point	point = new Point((int) (1000.0 * fLongitude), (int) (1000.0 * fLatitude));

		return(poly.contains(point));
	}

	
	public boolean
	inBox(float	northLat,
	float		eastLon,
	float		southLat,
	float		westLon)
	{
		boolean inbox = false;

		float t; 
		double lon = fLongitude;


		// If east is below west, the box crosses the antimeridian, so east is moved up by 360°,
		// and so is a point longitude lying west of the box's west edge.
		if (eastLon < westLon) {
			// For example, west 170 and east −170 give east 190; a point at −175 becomes 185 and
			// lies inside.
			eastLon += 360.0f;
			if (lon < westLon)
				lon += 360.0;
		}

		// Latitudes given in either order are swapped so south ≤ north; all four bounds are
		// inclusive.
		if (southLat > northLat) {

				t = northLat;
				northLat = southLat;
				southLat = t;

		}
		
		if (fLatitude >= southLat && fLatitude <= northLat &&
			lon >= westLon && lon <= eastLon)
				inbox = true;

		return(inbox);
	}

	public float
	distanceToArea(ArrayList<GeoPosition> points)
	{
		double minDistance,distance, t, atpDotAtb,atbDotAtb;
		GeoPosition closest;
		Point2D a,b,p, aToB, aToP;

		// Starts at 10000 km, which is returned when fewer than two points form no segment. Only
		// consecutive points are joined; the last point connects back to the first only if the
		// list repeats it.
		minDistance = 10000.0;

		p = toPoint();

		for (int i = 0;i<points.size() - 1;i++) {
			
			a = points.get(i).toPoint();
			b = points.get(i+1).toPoint();

			aToP = new Point2D.Double(p.getX() - a.getX(), p.getY() - a.getY());
			aToB = new Point2D.Double(b.getX() - a.getX(), b.getY() - a.getY());

			atbDotAtb = FastMath.pow(aToB.getX(),2) + FastMath.pow(aToB.getY(),2);
			atpDotAtb = aToP.getX() * aToB.getX() + aToP.getY() * aToB.getY();

			// Projection parameter of p onto segment a→b in flat longitude/latitude degrees,
			// clamped to 0…1 so the closest point stays on the segment. For example, t = −0.3
			// snaps to a.
			t = atpDotAtb/atbDotAtb;

			if (t < 0.0)
					t = 0.0;
			if (t > 1.0)
					t = 1.0;

			closest = new GeoPosition(a.getY() +  t * aToB.getY(),
							a.getX() + t * aToB.getX());

			// The flat closest point is measured with the ellipsoidal getDistance, which also
			// updates the cache.
			distance = getDistance(closest);

			if (distance < minDistance)
					minDistance = distance;
		}
		
		return((float) minDistance);
	}

	private Point2D
	toPoint()
	{
		// x is longitude and y is latitude, the order distanceToArea reads back when building
		// closest.
		return(new Point2D.Double(fLongitude,fLatitude));
	}

	/**
	 * Last result of getDistance(GeoPosition) on this object; 0 before any call.
	 */
	public double getDistance() {
		
		return distanceCache;
		
	}
	
	public int getDistanceInt() {
		return this.distanceInt;
	}
	
	public static void
	main(String[] args)
	{
		File f;
		FileInputStream fis;
		String filePath, line;
		double east,north;
		BufferedReader d;
		int eastCol,northCol,zone;
		GeoPosition	geo;
                
		// Four arguments: a file, 1-based easting and northing column numbers, and a zone. Each
		// line's metre values are divided by 1000 to give km, the line is echoed, and its latitude
		// and longitude are printed.
		if (args.length == 4) {

			String[] pieces;
			int nn;

			try {
		
				filePath = args[0];
				eastCol = Integer.parseInt(args[1]) - 1;
				northCol = Integer.parseInt(args[2]) - 1;
				zone = Integer.parseInt(args[3]);

				f = new File(filePath);
				fis = new FileInputStream(f);
				d = new BufferedReader(new InputStreamReader(fis));
			} catch (FileNotFoundException | NumberFormatException e) {
				System.out.println(e.getMessage());
				return;
			}

			geo = new GeoPosition();

			do {

				try {
					line = d.readLine();
					
				} catch (IOException e) {
					System.out.println(e.getMessage());
					return;
				}

				if (line == null)
					break;

				try {

					// Splits on single spaces, commas or tabs, so two separators in a row produce
					// an empty piece that still counts as a column.
					pieces = line.split("[ , \t]");
					nn = pieces.length;

					east = Double.parseDouble(pieces[eastCol])/1000.0;
					north = Double.parseDouble(pieces[northCol])/1000.0;

					for (String piece: pieces)
							System.out.print(piece + " ");
					
					// Always treated as southern hemisphere, so the northing is expected to
					// include the 10000 km false northing.
					geo.setGrid(east,north, zone, false);

					System.out.println(geo.getLatitude() + " " + geo.getLongitude());

				}catch (NumberFormatException e) {
						// A bad number skips only this line, and reading continues.
						System.out.println("Error on line: " + line + "  " + e.getMessage());
				}

			}while (line != null);

			try {
					d.close();
			} catch (IOException e) {
			}


		}

		// Three arguments: easting and northing already in km, plus the zone, again treated as
		// southern hemisphere.
		if (args.length == 3) {


			east = Double.parseDouble(args[0]);
			north = Double.parseDouble(args[1]);
			zone = Integer.parseInt(args[2]);

		
			geo = new GeoPosition();

			geo.setGrid(east, north, zone, false);

			System.out.println("Lat:" + geo.getLatitude() + " Lon:" + geo.getLongitude());
			
		}

	}	// end main

	public static double
	getLength(ArrayList<GeoPosition> positions)
	{
		double length = 0.0;
		GeoPosition prev;
		
		// Returns 0 for empty or single-point lists. Otherwise it sums the ellipsoidal km between
		// consecutive points, and each call updates the cache of the earlier point of the pair.
		if (positions.size() <= 1)
				return 0.0;

		prev = positions.get(0);
		for (int i = 1;i<positions.size();i++) {
				
				length += Math.abs(prev.getDistance(positions.get(i)));
				prev = positions.get(i);
		}

		return(length);
	}

	public boolean
	isValid()
	{
		boolean	valid = false;

		// Ranges are inclusive. setGeo clamps latitude but wraps longitude only once, and
		// setGeoWithZone and setGrid do neither, so out-of-range values can still be stored.
		valid = fLatitude >= -90.0 && fLatitude <= 90.0 &&
				fLongitude >= -180.0 && fLongitude <= 180.0;

		return(valid);		
		
	}

	
	public static boolean
	isValidGeoPosition(GeoPosition fPosition) {
		
		double latitude=fPosition.getLatitude();
		double longitude=fPosition.getLongitude();
		
		// Stricter than isValid: the exact origin (0,0) is rejected, and the poles and ±180° are
		// excluded.
		if (latitude == 0 && fPosition.getLongitude() == 0) return false;
		
		if (latitude <= -90.0 || latitude >= 90.0) return false;
		
		if (longitude <= -180.0 || longitude >= 180.0) return false;
		
		return true;
	}

		

}	// end GeoPosition
