/*
 * Estimates peak ground acceleration from magnitude, depth and epicentral distance with a
 * log-linear attenuation relation. getPgaLogY computes the base-10 log, and getMMI and getPgaMms
 * each apply their own transform to it. main prints sample intensities through printMmis.
 */
package com.garderel.seismology;

import java.util.ArrayList;

public class PgaCalculator {

	private static final double c0 = 3.2586;
	private static final double c1 = 0.5054;
	private static final double c2 = -0.0693;
	private static final double c3 = -1.8386;
	private static final double c4 = 0.158;
	private static final double c5 = 1.2466;
	private static final double c6 = -0.2045;
	private static final double c7 = -0.0441;
	private static final double c8 = -5.1081;
	private static final double c9 = -2.8612;
	private static final double c10 = 0.252;
	private static final double c11 = -0.6911;
	/**
	 * Hinge distances, in the same unit as distance and depth, beyond which extra decay terms
	 * start; getPgaLogY shifts them by magnitude.
	 */
	private static final double r1 = 90;
			private static final double r2 = 150;

	private static final double mmi_c1 = 1.78;
	private static final double mmi_c2 = 1.55;
	private static final double mmi_c3 = -1.6;
	private static final double mmi_c4 = 3.7;
	/**
	 * Threshold on the log value that selects between the two linear MMI relations in getMMI.
	 */
	private static final double mmi_t1=1.57;
			private static final double mmi_t2=4.22;

			/**
			 * Converts the log of the peak ground acceleration into an MMI value,
			 * using one linear relation below mmi_t1 and another above it.
			 */
			private static double getMMI(double magnitude, double depth, double epiDistance) {
				double mmi = 1;
				double logY = getPgaLogY(magnitude,depth,epiDistance);
				
				if (logY <= mmi_t1)  {
					mmi = mmi_c1 + (mmi_c2 * logY);
				} else {
					mmi = mmi_c3 + (mmi_c4 * logY);
				}
				return mmi;
			}
			
			public static double getPgaMms(double magnitude, double depth, double epiDistance) {

				double logY = getPgaLogY(magnitude,depth,epiDistance);
				// Returns 10 to the power logY, multiplied by 10; for example logY 2 gives 1000.
				double y = (Math.pow(10, logY));
				return (y * 10.);
			}

			private static double getPgaLogY(double magnitude, double depth,
					double epiDistance) {
				// Hypocentral distance, for example 30 epicentral and 10 deep gives about 31.6.
				double ra = Math.sqrt((epiDistance*epiDistance)+(depth*depth));
				// Magnitude relative to 4, so at magnitude 4 the polynomial reduces to c0 and only
				// the distance terms remain.
				double mRef = (magnitude-4.);			
				// The hinges move with magnitude, for example at magnitude 5 r_1 = 90 - 5.1081 =
				// 84.89 and r_2 = 150 - 0.6911 = 149.31.
				double r_1 = r1 + (c8 * mRef);
				double r_2 = r2 + (c11*mRef);
				// Caps distance at r_1 and combines it with a near-source term 1 + c5*mRef, which
				// is 1 at magnitude 4, so g0 stays finite even at zero distance.
				double g0 = Math.log10(Math.sqrt(Math.pow(Math.min(ra, r_1), 2) + Math.pow(1. + (c5*mRef), 2)));
				// g1 and g2 stay zero until ra passes r_1 or r_2, adding extra decay slope only
				// beyond each hinge.
				double g1 = Math.max(Math.log10(ra/r_1), 0);
				double g2 = Math.max(Math.log10(ra/r_2), 0);
		
				// A quadratic in mRef plus three distance terms, each with a slope that depends on
				// magnitude.
				double logY = c0 + (c1 * mRef) + (c2*Math.pow(mRef,2)) + 
					((c3 + (c4 * mRef)) * g0) + 
					((c6 + (c7*mRef)) * g1) + 
					((c9 + (c10*mRef)) * g2);
				return logY;
			}

			public static int getDistanceToIntensity (double magnitude, double depth, double mmi) {
				double maxHypoDistance = 1.;
				double maxDistance = -1;
				
				maxDistance = Math.sqrt((maxHypoDistance*maxHypoDistance)-(depth*depth));
				return (int)maxDistance;
			}
			
			public ArrayList<LocationIntensity> createIntensityList(int minMmi, int maxMmi,double magnitude,double depth) {
				ArrayList<LocationIntensity> intensities = new ArrayList<LocationIntensity>();
				for (int mmi=maxMmi; mmi>=minMmi; mmi--) {
					int dist = getDistanceToIntensity(magnitude,depth,mmi);
					intensities.add(new LocationIntensity(mmi,dist));
				}
				return intensities;
			}

			public static void main(String args[]) {
			final double[] magnitudes = { 2.,3.,4.,5.,6.,7.};
			final double[] distances={1.,10,20,50,100,200,500};
			
				System.out.println("magnitude,distance,mmiOld,mmiNew");
					System.out.print("\n");
				final double depth = 10;
				System.out.println("magnitude,hypodistance,mmiOld,mmiNew");
				System.out.println("FELT");
				printMmis(3.2,27,depth);
				printMmis(3.3,30,depth);
				printMmis(3.5,38,1);
				printMmis(3.8,52,10);
				printMmis(4.2,78,10);
				System.out.println("DAMAGE");
				printMmis(4.2,6,10);
				
			}

			private static void printMmis(double m, double d, double depth) {
				
				// Hypocentral distance, used only for the printed column.
				double hd = Math.sqrt((d*d)+(depth*depth));
				
				System.out.print(m+String.format(",%.2f", hd));
				System.out.print(String.format(",%.2f", getMMI(m, d, depth)));
				System.out.print("\n");
			}
			
		
}
