package com.garderel.seismology;

/**
 * a0 values for each range distance.
 * Trace Amplitude Correction Table for Local Magnitude Calculation
 * (or "Richter amplitude distance correction A0")
 */

// Look up table of the zero to peak amplitude at various distances.
public class A0Lookup {

	// There is no entry for A0 greater than 600
	// Values go up to 600
	private final static float A0_TABLE[][] = {
			{ 0f, 1.4f },
			{ 10f, 1.5f }, { 20f, 1.7f }, { 30f, 2.1f }, { 40f, 2.4f }, { 50f, 2.6f }, { 100f, 3.0f }, { 150f, 3.3f }, { 200f, 3.5f },
			{ 300f, 4.0f }, { 400f, 4.5f }, { 500f, 4.7f }, { 600f, 4.9f },
	};

	// Private so we don't construct an object of this type, we just use this object as a static method lookup utility.
	private A0Lookup() {
	}

	/**
	 * Performs a linear search of the A0_TABLE above and returns the appropriate A0 value (interpolating as needed)
	 * 
	 * @param distance
	 * @return A0 value of zero to peak amplitude, or 0 when the distance is outside the table
	 */
	public static float getA0(float distance) {
		// If the passed distance is outside of the allowed range, then we cannot calculate an A0 value.
		if (distance > 600 || distance < 0) {
			// A NaN distance passes this check but matches no entry below, so it also ends with 0.
			return 0;
		}

		// For distances that are inside of the table but less than the first entry of the table, use the first entry of the table.
		if (distance < A0_TABLE[0][0]) {
			return A0_TABLE[0][0];
		}

		// If the distance matches an entry in the table then no interpolation is needed.
		for (int i = 0; i < A0_TABLE.length; i++) {
			// Exact table distances return the tabulated value, including both end points 0 and
			// 600.
			if (distance == A0_TABLE[i][0]) {
				return A0_TABLE[i][1];
			}
		}

		// If the distance was not matched above, then interpolate an A0
		for (int i = 0; i < A0_TABLE.length; i++) {
			// Linear interpolation between neighbouring rows. For example, 25 gives 1.7 +
			// (25-20)*(2.1-1.7)/(30-20) = 1.9, and 599 gives 4.7 + 99*0.2/100 = 4.898. Since 600
			// matched above, i+1 always stays inside the table.
			if (distance > A0_TABLE[i][0] && distance < A0_TABLE[i + 1][0]) {
				return (A0_TABLE[i][1]) + (distance - A0_TABLE[i][0]) * (A0_TABLE[i + 1][1] - A0_TABLE[i][1]) / (A0_TABLE[i + 1][0] - A0_TABLE[i][0]);
			}
		}

		return 0;
	}

	/**
	 * Prints each distance with its expected value in brackets, for a quick check by eye.
	 */
	public static void main(String args[]) {
		System.out.println("-100 " + getA0(-100f) + " (-1)");
		System.out.println("0  " + getA0(0f) + " (1.4)");
		System.out.println("5  " + getA0(5f) + " (1.45)");
		System.out.println("10 " + getA0(10f) + " (1.5)");
		System.out.println("20 " + getA0(20f) + " (1.7)");
		System.out.println("25 " + getA0(25f) + " (1.9)");
		System.out.println("30 " + getA0(30f) + " (2.1)");
		System.out.println("40 " + getA0(40f) + " (2.4)");
		System.out.println("50 " + getA0(50f) + " (2.6)");
		System.out.println("100 " + getA0(100f) + " (3.0)");
		System.out.println("150 " + getA0(150f) + " (3.3)");
		System.out.println("200 " + getA0(200f) + " (3.5)");
		System.out.println("300 " + getA0(300f) + " (4.0)");
		System.out.println("400 " + getA0(400f) + " (4.5)");
		System.out.println("500 " + getA0(500f) + " (4.7)");
		System.out.println("599 " + getA0(599f) + " (4.898)");
		System.out.println("600 " + getA0(600f) + " (4.9)");
		System.out.println("700 " + getA0(700f) + " (-1)");
	}

}
