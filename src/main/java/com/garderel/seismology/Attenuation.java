/*
 * Estimates intensity from magnitude, distance and depth with the Esteva-Rosenblueth form ln(2980
 * e^(1.5M) r^-2.5).
 */
package com.garderel.seismology;

public class Attenuation {
	private Attenuation() {}

	public static float estevaRosenblueth(float magnitude, float distance, float depth) {
		int DEPTH_COEFFICIENT 		= 400;
		int INTENSITY_COEFFICIENT 	= 2980;
		float ER_CONSTANT_B 		= 1.5f;
		float ER_CONSTANT_C			= 2.5f;

		// With distance 15 and depth 0, r = sqrt(225 + 400) = 25.
		float r = (float) Math.sqrt( distance*distance + depth*depth + DEPTH_COEFFICIENT );
		return (float) Math.log( INTENSITY_COEFFICIENT *
				Math.pow(Math.E, ER_CONSTANT_B*magnitude) *
				Math.pow(r, - ER_CONSTANT_C)
				);
	}

}
