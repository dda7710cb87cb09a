package com.garderel.seismology.hypocenter;

import com.garderel.util.PropertyFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.commons.math3.util.FastMath;

/**
 * This class implements a layered velocity model.
 */
public class LayerModel extends Model implements Serializable {

	/**
	 * Indexed by layer count; row 0 is empty. Each row lists 2 + 4*(n-1) P names followed by as
	 * many S names, in the order loadFormat2 consumes them.
	 */
	private static final String[][] PHASES = {

	{},
			{ "P", "PG", "S", "SG" },

			{ "P", "PG", "PGMS", "PN", "PMP", "PMS", "S", "SG", "SGMP", "SN", "SMS", "SMP" },

			{ "P", "PG", "PGCS", "PGMS", "P1", "PN", "PCP", "PMP", "PCS", "PMS", "S", "SG", "SGCP", "SGMP", "S1", "SN",
					"SCS", "SMS", "SCP", "SMP" },

			{ "P", "PG", "PGBS", "PGCS", "PGMS", "P1", "P2", "PN", "PBP", "PCP", "PMP", "PBS", "PCS", "PMS", "S", "SG",
					"SGBP", "SGCP", "SGMP", "S1", "S2", "SN", "SBS", "SCS", "SMS", "SBP", "SCP", "SMP" },

			{ "P", "PG", "PGBS", "PGZS", " PGCS", "PGMS", "P1", "PZ", "P2", "PN", "PBP", "PZP", "PCP", "PMP", "PBS",
					"PZS", "PCS", "PMS", "S", "SG", "SGBP", "SGZP", "SGCP", "SGMP", "S1", "SZ", " S2", "SN", "SBS",
					"SZS", "SCS", "SMS", "SBP", "SZP", "SCP", "SMP" },

			{ "P", "PG", "PGBS", "PGZS", " PGCS", "PGDS", "PGMS", "P1", "PZ", "P2", "P3", "PN", "PBP", "PZP", "PCP",
					"PDP", "PMP", "PBS", "PZS", "PCS", "PDS", "PMS", "S", "SG", "SGBP", "SGZP", "SGCP", "SGDP", "SGMP",
					"S1", "SZ", " S2", "S3", "SN", "SBS", "SZS", "SCS", "SDS", "SMS", "SBP", "SZP", "SCP", "SDP",
					"SMP" },

			{ "P", "PG", "PG1S", "PG2S", "PG3S", "P4DS", "P5DS", "PGMS", "P1", "P2", "P3", "P4", "P5", "PN", "P1P",
					"P2P", "P3P", "P4P", "P5P", "PMP", "P1S", "P2S", "P3S", "P4S", "P5S", "PMS", "S", "SG", "SG1P",
					"SG2P", "SG3P", "SG4P", "SG5P", "SGMP", "S1", "S2", " S3", "S4", "S5", "SN", "S1S", "S2S", "S3S",
					"S4S", "S5S", "SMS", "S1P", "S2P", "S3P", "S4P", "S5P", "SMP" },

			{ "P", "PG", "PG1S", "PG2S", "PG3S", "P4DS", "P5DS", "P6DS", "PGMS", "P1", "P2", "P3", "P4", "P5", "P6",
					"PN", "P1P", "P2P", "P3P", "P4P", "P5P", "P6P", "PMP", "P1S", "P2S", "P3S", "P4S", "P5S", "P6S",
					"PMS", "S", "SG", "SG1P", "SG2P", "SG3P", "SG4P", "SG5P", "SG6P", "SGMP", "S1", "S2", " S3", "S4",
					"S5", "S6", "SN", "S1S", "S2S", "S3S", "S4S", "S5S", "S6S", "SMS", "S1P", "S2P", "S3P", "S4P",
					"S5P", "S6P", "SMP" },

			{ "P", "PG", "PG1S", "PG2S", "PG3S", "P4DS", "P5DS", "P6DS", "P7DS", "PGMS", "P1", "P2", "P3", "P4", "P5",
					"P6", "P7", "PN", "P1P", "P2P", "P3P", "P4P", "P5P", "P6P", "P7P", "PMP", "P1S", "P2S", "P3S", "P4S",
					"P5S", "P6S", "P7S", "PMS", "S", "SG", "SG1P", "SG2P", "SG3P", "SG4P", "SG5P", "SG6P", "SG7P",
					"SGMP", "S1", "S2", " S3", "S4", "S5", "S6", "S7", "SN", "S1S", "S2S", "S3S", "S4S", "S5S", "S6S",
					"S7S", "SMS", "S1P", "S2P", "S3P", "S4P", "S5P", "S6P", "S7P", "SMP" },

			{ "P", "PG", "PG1S", "PG2S", "PG3S", "P4DS", "P5DS", "P6DS", "P7DS", "P8DS", "PGMS", "P1", "P2", "P3", "P4",
					"P5", "P6", "P7", "P8", "PN", "P1P", "P2P", "P3P", "P4P", "P5P", "P6P", "P7P", "P8P", "PMP", "P1S",
					"P2S", "P3S", "P4S", "P5S", "P6S", "P7S", "P8S", "PMS", "S", "SG", "SG1P", "SG2P", "SG3P", "SG4P",
					"SG5P", "SG6P", "SG7P", "SG8P", "SGMP", "S1", "S2", " S3", "S4", "S5", "S6", "S7", "S8", "SN",
					"S1S", "S2S", "S3S", "S4S", "S5S", "S6S", "S7S", "S8S", "SMS", "S1P", "S2P", "S3P", "S4P", "S5P",
					"S6P", "S7P", "S8P", "SMP" },

			{ "P", "PG", "PG1S", "PG2S", "PG3S", "P4DS", "P5DS", "P6DS", "P7DS", "P8DS", "P9DS", "PGMS", "P1", "P2",
					"P3", "P4", "P5", "P6", "P7", "P8", "P9", "PN", "P1P", "P2P", "P3P", "P4P", "P5P", "P6P", "P7P",
					"P8P", "P9P", "PMP", "P1S", "P2S", "P3S", "P4S", "P5S", "P6S", "P7S", "P8S", "P9S", "PMS", "S",
					"SG", "SG1P", "SG2P", "SG3P", "SG4P", "SG5P", "SG6P", "SG7P", "SG8P", "SG9P", "SGMP", "S1", "S2",
					" S3", "S4", "S5", "S6", "S7", "S8", "S9", "SN", "S1S", "S2S", "S3S", "S4S", "S5S", "S6S", "S7S",
					"S8S", "S9S", "SMS", "S1P", "S2P", "S3P", "S4P", "S5P", "S6P", "S7P", "S8P", "S9P", "SMP" },

			{ "P", "PG", "PG1S", "PG2S", "PG3S", "P4DS", "P5DS", "P6DS", "P7DS", "P8DS", "P9DS", "P10DS", "PGMS", "P1",
					"P2", "P3", "P4", "P5", "P6", "P7", "P8", "P9", "P10", "PN", "P1P", "P2P", "P3P", "P4P", "P5P",
					"P6P", "P7P", "P8P", "P9P", "P10P", "PMP", "P1S", "P2S", "P3S", "P4S", "P5S", "P6S", "P7S", "P8S",
					"P9S", "P10S", "PMS", "S", "SG", "SG1P", "SG2P", "SG3P", "SG4P", "SG5P", "SG6P", "SG7P", "SG8P",
					"SG9P", "SG10P", "SGMP", "S1", "S2", " S3", "S4", "S5", "S6", "S7", "S8", "S9", "S10", "SN", "S1S",
					"S2S", "S3S", "S4S", "S5S", "S6S", "S7S", "S8S", "S9S", "S10S", "SMS", "S1P", "S2P", "S3P", "S4P",
					"S5P", "S6P", "S7P", "S8P", "S9P", "S10P", "SMP" },

			{ "P", "PG", "PG1S", "PG2S", "PG3S", "P4DS", "P5DS", "P6DS", "P7DS", "P8DS", "P9DS", "P10DS", "P11DS",
					"PGMS", "P1", "P2", "P3", "P4", "P5", "P6", "P7", "P8", "P9", "P10", "P11", "PN", "P1P", "P2P",
					"P3P", "P4P", "P5P", "P6P", "P7P", "P8P", "P9P", "P10P", "P11P", "PMP", "P1S", "P2S", "P3S", "P4S",
					"P5S", "P6S", "P7S", "P8S", "P9S", "P10S", "P11S", "PMS", "S", "SG", "SG1P", "SG2P", "SG3P", "SG4P",
					"SG5P", "SG6P", "SG7P", "SG8P", "SG9P", "SG10P", "SG11P", "SGMP", "S1", "S2", " S3", "S4", "S5",
					"S6", "S7", "S8", "S9", "S10", "S11", "SN", "S1S", "S2S", "S3S", "S4S", "S5S", "S6S", "S7S", "S8S",
					"S9S", "S10S", "S11S", "SMS", "S1P", "S2P", "S3P", "S4P", "S5P", "S6P", "S7P", "S8P", "S9P", "S10P",
					"S11P", "SMP" },

			{ "P", "PG", "PG1S", "PG2S", "PG3S", "P4DS", "P5DS", "P6DS", "P7DS", "P8DS", "P9DS", "P10DS", "P11DS",
					"P12DS", "PGMS", "P1", "P2", "P3", "P4", "P5", "P6", "P7", "P8", "P9", "P10", "P11", "P12", "PN",
					"P1P", "P2P", "P3P", "P4P", "P5P", "P6P", "P7P", "P8P", "P9P", "P10P", "P11P", "P12P", "PMP", "P1S",
					"P2S", "P3S", "P4S", "P5S", "P6S", "P7S", "P8S", "P9S", "P10S", "P11S", "P12S", "PMS", "S", "SG",
					"SG1P", "SG2P", "SG3P", "SG4P", "SG5P", "SG6P", "SG7P", "SG8P", "SG9P", "SG10P", "SG11P", "SG12P",
					"SGMP", "S1", "S2", " S3", "S4", "S5", "S6", "S7", "S8", "S9", "S10", "S11", "S12", "SN", "S1S",
					"S2S", "S3S", "S4S", "S5S", "S6S", "S7S", "S8S", "S9S", "S10S", "S11S", "S12S", "SMS", "S1P", "S2P",
					"S3P", "S4P", "S5P", "S6P", "S7P", "S8P", "S9P", "S10P", "S11P", "S12P", "SMP" },

			{ "P", "PG", "PG1S", "PG2S", "PG3S", "P4DS", "P5DS", "P6DS", "P7DS", "P8DS", "P9DS", "P10DS", "P11DS",
					"P12DS", "P13DS", "PGMS", "P1", "P2", "P3", "P4", "P5", "P6", "P7", "P8", "P9", "P10", "P11", "P12",
					"P13", "PN", "P1P", "P2P", "P3P", "P4P", "P5P", "P6P", "P7P", "P8P", "P9P", "P10P", "P11P", "P12P",
					"P13P", "PMP", "P1S", "P2S", "P3S", "P4S", "P5S", "P6S", "P7S", "P8S", "P9S", "P10S", "P11S",
					"P12S", "P13S", "PMS", "S", "SG", "SG1P", "SG2P", "SG3P", "SG4P", "SG5P", "SG6P", "SG7P", "SG8P",
					"SG9P", "SG10P", "SG11P", "SG12P", "SG13P", "SGMP", "S1", "S2", " S3", "S4", "S5", "S6", "S7", "S8",
					"S9", "S10", "S11", "S12", "S13", "SN", "S1S", "S2S", "S3S", "S4S", "S5S", "S6S", "S7S", "S8S",
					"S9S", "S10S", "S11S", "S12S", "S13S", "SMS", "S1P", "S2P", "S3P", "S4P", "S5P", "S6P", "S7P",
					"S8P", "S9P", "S10P", "S11P", "S12P", "S13P", "SMP" },

			{ "P", "PG", "PG1S", "PG2S", "PG3S", "P4DS", "P5DS", "P6DS", "P7DS", "P8DS", "P9DS", "P10DS", "P11DS",
					"P12DS", "P13DS", "P14DS", "PGMS", "P1", "P2", "P3", "P4", "P5", "P6", "P7", "P8", "P9", "P10",
					"P11", "P12", "P13", "P14", "PN", "P1P", "P2P", "P3P", "P4P", "P5P", "P6P", "P7P", "P8P", "P9P",
					"P10P", "P11P", "P12P", "P13P", "P14P", "PMP", "P1S", "P2S", "P3S", "P4S", "P5S", "P6S", "P7S",
					"P8S", "P9S", "P10S", "P11S", "P12S", "P13S", "P14S", "PMS", "S", "SG", "SG1P", "SG2P", "SG3P",
					"SG4P", "SG5P", "SG6P", "SG7P", "SG8P", "SG9P", "SG10P", "SG11P", "SG12P", "SG13P", "SG14P",
					"SGMP", "S1", "S2", " S3", "S4", "S5", "S6", "S7", "S8", "S9", "S10", "S11", "S12", "S13", "S14",
					"SN", "S1S", "S2S", "S3S", "S4S", "S5S", "S6S", "S7S", "S8S", "S9S", "S10S", "S11S", "S12S", "S13S",
					"S14S", "SMS", "S1P", "S2P", "S3P", "S4P", "S5P", "S6P", "S7P", "S8P", "S9P", "S10P", "S11P",
					"S12P", "S13P", "S14P", "SMP" },

			{ "P", "PG", "PG1S", "PG2S", "PG3S", "P4DS", "P5DS", "P6DS", "P7DS", "P8DS", "P9DS", "P10DS", "P11DS",
					"P12DS", "P13DS", "P14DS", "P15DS", "PGMS", "P1", "P2", "P3", "P4", "P5", "P6", "P7", "P8", "P9",
					"P10", "P11", "P12", "P13", "P14", "P15", "PN", "P1P", "P2P", "P3P", "P4P", "P5P", "P6P", "P7P",
					"P8P", "P9P", "P10P", "P11P", "P12P", "P13P", "P14P", "P15P", "PMP", "P1S", "P2S", "P3S", "P4S",
					"P5S", "P6S", "P7S", "P8S", "P9S", "P10S", "P11S", "P12S", "P13S", "P14S", "P15S", "PMS", "S", "SG",
					"SG1P", "SG2P", "SG3P", "SG4P", "SG5P", "SG6P", "SG7P", "SG8P", "SG9P", "SG10P", "SG11P", "SG12P",
					"SG13P", "SG14P", "SG15P", "SGMP", "S1", "S2", " S3", "S4", "S5", "S6", "S7", "S8", "S9", "S10",
					"S11", "S12", "S13", "S14", "S15", "SN", "S1S", "S2S", "S3S", "S4S", "S5S", "S6S", "S7S", "S8S",
					"S9S", "S10S", "S11S", "S12S", "S13S", "S14S", "S15S", "SMS", "S1P", "S2P", "S3P", "S4P", "S5P",
					"S6P", "S7P", "S8P", "S9P", "S10P", "S11P", "S12P", "S13P", "S14P", "S15P", "SMP" }, };

	private static final boolean DEBUG = false;
	private static final int NOT_FOUND = -1;

	public static final int MAXLAYER = 20;

	private int numLayer; // defines the number of layers in the model
	private final float interfaceDepth[] = new float[MAXLAYER]; // layer interface
																// depths
	private final float velocity[][] = new float[2][MAXLAYER]; // layer velocities
																// for
																// both P waves
																// in [0] and S
																// waves in [1]
	private final float thickness[] = new float[MAXLAYER]; // layer thickness

	/**
	 * One entry per layer pair (i > j), stored at i*(i-1)/2 + j. That gives 190 slots for 20
	 * layers. Index 0 holds P and index 1 holds S.
	 */
	private final float velRatio[][] = new float[2][(MAXLAYER - 1) * MAXLAYER / 2];
	private final float angle[][] = new float[2][(MAXLAYER - 1) * MAXLAYER / 2];
	/**
	 * Filled only by setup() with the 1E06 sentinel.
	 */
	private final float crossoverDist[][] = new float[2][MAXLAYER];

	private int sourceLayer; // the layer in which the events hypocenter lies
	private float distFactor;

	// these are working copies of velocity, velRatio, angle and crossoverDistance
	// kept within the global scope
	private final float vertDist[] = new float[2 * MAXLAYER]; // layer vertical
																// distance a
																// wavelength
																// covers;
	private final float horizDist[] = new float[2 * MAXLAYER]; // layer horizontal
																// distance a
																// wavelength
																// covers
	private final float slantDist[] = new float[2 * MAXLAYER]; // layer slant
																// distance a
																// wavelength
																// covers

	private float totalSlantDist = 0.0f;
	/**
	 * Working copies for the wave type being computed. They are refilled on every travelTime call.
	 */
	private final float compVelocity[] = new float[2 * MAXLAYER]; // compute layer
																	// velocities
	private final float compCODist[] = new float[MAXLAYER];
	private final float compVelRatio[] = new float[(MAXLAYER - 1) * MAXLAYER / 2]; // velocity
																					// ratios
	private final float compAngle[] = new float[(MAXLAYER - 1) * MAXLAYER / 2];

	private String lastParsePoint = null;

	/**
	 * Path legs of the last direct or head-wave ray, from the source outward. _numPath gives how
	 * many are set.
	 */
	public final float _horizPath[] = new float[MAXLAYER * 2];
	public final float _vertPath[] = new float[MAXLAYER * 2];
	public int _numPath = 0;
	public int _pathType = 1; // 1 = direct path, 2 = head wave path

	/**
	 * Constructor.
	 * 
	 * @param location
	 *            The location using this velocity model.
	 * @param theName
	 *            The name of the model.
	 */

	public LayerModel(Location location, String theName) {
		super(location, theName, 0);
	}

	public int getNumLayers() {
		return numLayer;
	}

	public int getSourceLayer() {
		return sourceLayer;
	}

	public float getLayerAngle(int layer) {
		return (float) Math.toDegrees(Math.atan2(vertDist[layer], horizDist[layer]));
	}

	public float getLayerTT(int layer) {
		float tt = 0.0f;
		if (compVelocity[layer] != 0) {
			tt = slantDist[layer] / compVelocity[layer];
		}
		return tt;
	}

	public float getSlantDist(int layer) {
		return slantDist[layer];
	}

	public float[] getInterfaceDepth() {
		return interfaceDepth;
	}

	/**
	 * Keeps the thickness of this layer and of the one below consistent with the new depth. The
	 * pair tables are not rebuilt until setup() runs.
	 */
	public void setInterfaceDepth(int layer, float depth) {
		interfaceDepth[layer] = depth;
		if (layer == 0) {
			thickness[0] = depth;
		} else {
			thickness[layer] = interfaceDepth[layer] - interfaceDepth[layer - 1];
		}
		if (layer < (numLayer - 1)) {
			thickness[layer + 1] = interfaceDepth[layer + 1] - interfaceDepth[layer];
		}
	}

	public void setpVelocity(int layer, float kmps) {
		velocity[0][layer] = kmps;
	}

	public void setsVelocity(int layer, float kmps) {
		velocity[1][layer] = kmps;
	}

	public float[][] getVelocity() {
		return velocity;
	}

	/**
	 * This method assesses the validity of the velocity model.
	 * 
	 * @return A boolean value
	 */

	private boolean isValid() {
		// Depths must rise strictly and both velocities must be positive. Distances must satisfy
		// minValid <= minPreferred < maxPreferred <= maxValid. The failing rule is stored in
		// lastParsePoint for the exception text.
		if (numLayer <= 0 || numLayer > MAXLAYER) {
			lastParsePoint = "Number of layers <=0 or > MAXLAYER";
			return false;
		}

		// the interface depths

		for (int i = 1; i < numLayer; i++) {
			if (interfaceDepth[i] <= interfaceDepth[i - 1]) {
				lastParsePoint = "Interface depth for layer number " + i + " is wrong way about?";
				return false;
			}
		}

		for (int i = 0; i < numLayer; i++) {
			if (velocity[0][i] <= 0) {
				lastParsePoint = "First velocity for layer " + i + " is less than or is zero.";
				return false;
			}
			if (velocity[1][i] <= 0) {
				lastParsePoint = "Second velocity for layer " + i + " is less than or is zero.";
				return false;
			}

		}

		// the distances for the valid distance range

		if (minValidDist > minPreferredDist) {
			lastParsePoint = "minValidDist > minPreferredDist";
			return false;
		}
		if (minPreferredDist >= maxPreferredDist) {
			lastParsePoint = "minPreferredDist >= maxPreferredDist";
			return false;
		}
		if (maxPreferredDist > maxValidDist) {
			lastParsePoint = "maxPreferredDist > maxValidDist";
			return false;
		}
		return true;
	}

	/**
	 * Sets up all of the various arrays used by the model.
	 */

	private void setup() {
		// Must run after loading and validation; travelTime reads only the tables built here.
		float vsj, vpj, vsi, vpi;
		float factor;
		short index = 0;
		for (int i = 1; i < numLayer; i++) {
			vpi = velocity[0][i];
			vsi = velocity[1][i];

			for (int j = 0; j < i; j++) {
				vpj = velocity[0][j];
				vsj = velocity[1][j];

				factor = (vpi * vpi - vpj * vpj);
				if (factor > 0.0) {
					factor = (float) Math.sqrt(factor);
					// angle is v_j/sqrt(v_i^2 - v_j^2), the tangent of the critical angle in layer
					// j for refraction along layer i. velRatio is sqrt(v_i^2 - v_j^2)/(v_i*v_j).
					// Example: v_i=8, v_j=6 gives 1.134 and 0.110 s/km.
					angle[0][index] = vpj / factor;
					velRatio[0][index] = factor / (vpi * vpj);

				} else {
					// A lower layer that is not faster gives no critical refraction. The zero left
					// here makes head() reject that refractor.
					angle[0][index] = 0.0f;
					velRatio[0][index] = 0.0f;
				}

				factor = (vsi * vsi - vsj * vsj);
				if (factor > 0.0) {
					factor = (float) Math.sqrt(factor);
					angle[1][index] = vsj / factor;
					velRatio[1][index] = factor / (vsi * vsj);

				} else {
					angle[1][index] = 0.0f;
					velRatio[1][index] = 0.0f;
				}
				index++;
			}

		}

		// Layer 0 starts at depth 0, so its thickness is its interface depth.
		thickness[0] = interfaceDepth[0];
		for (int i = 1; i < numLayer; i++) {
			thickness[i] = (interfaceDepth[i] - interfaceDepth[i - 1]);
		}

		for (int i = 0; i < numLayer; i++) {
			// 1E06 km leaves the direct arrival allowed at any realistic distance when first()
			// compares against compCODist.
			crossoverDist[0][i] = 1E06f;
			crossoverDist[1][i] = 1E06f;
		}
	}

	/**
	 * Calculates the travel time and related details for a phase.
	 * 
	 * @param phaseName
	 *            The wave type.
	 * @param theDist
	 *            The distance.
	 * @param theDelta
	 *            The change in the distance.
	 * @param siteElev
	 *            The site elevation (+ for above sea level).
	 * @param eventDepth
	 *            The depth (+ for below sea level).
	 * @return true if a travel time was calculated.
	 */

	@Override
	public boolean travelTime(String phaseName, float theDist, float theDelta, float siteElev, float eventDepth) {
		// Try and find the phase in the phase list which matches the passed string
		Phase thePhase = null;

		distance = theDist;
		this.siteElev = siteElev;
		this.eventDepth = eventDepth;

		timeDetails.zero();

		for (Phase phase : _phaseList) {
			// Names are compared after trimming both sides, so surrounding spaces in phase names
			// do not matter.
			if (phase.getPhaseName().trim().compareTo(phaseName.trim()) == 0) {
				thePhase = phase;
				break;
			}
		}

		if (thePhase == null) {
			return false;
		}

		// Dont do anything for bad values
		if (theDist < minValidDist) {
			return false;
		}
		if (theDist > maxValidDist) {
			return false;
		}

		// Calculate the reliability for this arrival
		if (theDist < minPreferredDist) {
			// Linear ramp between the valid and preferred limits. Example: minValid 0,
			// minPreferred 10 and distance 5 give 0.5.
			timeDetails.reliability = (theDist - minValidDist) / (minPreferredDist - minValidDist);
		} else if (theDist > maxPreferredDist) {
			timeDetails.reliability = (maxValidDist - theDist) / (maxValidDist - maxPreferredDist);
		} else {
			timeDetails.reliability = 1.0f;
		}

		// Source layer is the first layer whose bottom interface is at or below eventDepth. A
		// source deeper than every interface gives numLayer.
		int counter = 0;

		// find source layer id
		while (counter < numLayer && !(eventDepth <= interfaceDepth[counter])) {
			counter++;
		}
		sourceLayer = counter;

		// velocity model
		int isPOrS = thePhase.getPhaseGroup(); // 0 for pWave, 1 for sWave, 2 for S-P
		int phaseType = thePhase.getPhaseType();
		int numInGroup = thePhase.getNumInGroup();

		// S-P is the S first arrival minus the P first arrival. The P result must be cloned
		// because the second first() overwrites timeDetails.
		if (isPOrS == 2) {

			// this is for S-P phase
			// do either the p or s first arrival
			for (int i = 0; i < numLayer; i++) {
				compVelocity[i] = velocity[0][i];
				compCODist[i] = crossoverDist[0][i];
			}
			for (int i = 0; i < ((MAXLAYER - 1) * MAXLAYER / 2); i++) {
				compVelRatio[i] = velRatio[0][i];
				compAngle[i] = angle[0][i];
			}
			if (first() == false) {
				return false;
			}

			TimeDetails tempDetails = (TimeDetails) timeDetails.clone();

			for (int i = 0; i < numLayer; i++) {
				compVelocity[i] = velocity[1][i];
				compCODist[i] = crossoverDist[1][i];
			}

			for (int i = 0; i < ((MAXLAYER - 1) * MAXLAYER / 2); i++) {
				compVelRatio[i] = velRatio[1][i];
				compAngle[i] = angle[1][i];
			}
			if (first() == false) {
				return false;
			}

			// subtract things
			timeDetails.minusAssign(tempDetails);

			timeDetails.tanDepAngle = 0.0f;
			timeDetails.tanEmAngle = 0.0f;
			// Removes location._param.time from the difference.
			timeDetails.travelTime -= location._param.time;
			return true;
		}

		// Loads the working arrays (compVelocity etc.) for the wave type before the calculation
		// switch below reads them.
		switch (phaseType) {
		case 0:
		case 1:
		case 2:
		case 3:
			for (int i = 0; i < numLayer; i++) {
				this.compVelocity[i] = velocity[isPOrS][i];
				this.compCODist[i] = crossoverDist[isPOrS][i];
			}
			for (int i = 0; i < ((MAXLAYER - 1) * MAXLAYER / 2); i++) {
				this.compVelRatio[i] = velRatio[isPOrS][i];
				this.compAngle[i] = angle[isPOrS][i];
			}
			break;

		case 4:
			// Converted phases need the source below the conversion interface. Layers
			// 0..numInGroup take the other wave type.
			if (sourceLayer <= numInGroup) {
				return false;
			}
			for (int i = 0; i < numLayer; i++) {
				if (i <= numInGroup) {
					compVelocity[i] = velocity[1 - isPOrS][i];
				} else {
					compVelocity[i] = velocity[isPOrS][i];
				}
			}
			break;

		case 5:
		case 7:
		case 8:
			return false;

		case 6:
			// Down legs in layers 0..numInGroup use the converted type. Entries numInGroup+1 ..
			// 2*numInGroup+1 mirror them back up in the original type.
			if (sourceLayer > numInGroup) {
				return false;
			}
			for (int i = 0; i <= numInGroup; i++) {
				compVelocity[i] = velocity[1 - isPOrS][i];
			}
			for (int i = numInGroup + 1; i < (2 * numInGroup + 2); i++) {
				compVelocity[i] = velocity[isPOrS][(2 * numInGroup + 1 - i)];
			}
			break;

		default:
			break;
		}

		// Now do the actual calculations
		boolean result = false;
		switch (phaseType) {
		case 0: // first arrival
			result = first();
			break;

		case 1: // direct
			result = direct();
			break;

		case 2: // head wave
			result = head(numInGroup);
			break;

		case 3: // reflection
			result = reflection(numInGroup);
			break;

		case 4: // direct with type conversion
			result = directTC(numInGroup);
			break;

		case 5:
		case 7:
		case 8:
			result = false;
			break;

		case 6: // reflection with type conversion
			result = reflectionTC(numInGroup);
			break;

		default:
			break;
		}
		return result;
	}

	private boolean first() {
		// Each head wave is tried with partial derivatives switched off. Only the arrival that
		// finally wins gets them.
		int bestLayer = 0;
		boolean saveDoingPDs = location.getDoingPDs();

		location.setDoingPDs(false);

		// 1E06 marks "no head wave found". If it survives, the direct arrival is used.
		float travelTime = 1E06f;

		// find arrivals for all heads
		for (int i = sourceLayer; i < (numLayer - 1); i++) {
			if (head(i)) {
				if (timeDetails.travelTime < travelTime) {
					travelTime = timeDetails.travelTime;
					bestLayer = i;
				}
			}
		}

		// do the direct arrival
		if (sourceLayer == 0 || travelTime == 1E06f || distance < compCODist[sourceLayer]) {
			direct();

			// The flag is restored only after direct(), so direct() ran without PDs. That is why
			// directPDs() is called explicitly when the direct ray wins.
			location.setDoingPDs(saveDoingPDs);

			if (timeDetails.travelTime < travelTime) {
				// do the PD for it
				if (location.getDoingPDs()) {
					directPDs();
				}
				return true;
			}
		}

		location.setDoingPDs(saveDoingPDs);
		// Recomputes the best head wave because timeDetails now holds the direct result or the
		// last head tried.
		head(bestLayer);
		return true;
	}

	private boolean direct() // Calculate direct angle of incidence
	{
		// A source exactly on the top of its layer is treated as lying in the layer above. This
		// change persists in sourceLayer.
		if (sourceLayer > 0) {
			float srcvert = interfaceDepth[sourceLayer - 1] - eventDepth;
			if (srcvert == 0) {
				sourceLayer--; // depth right up on top of layer boundary.
								// Decrease layer so doesn't bomb.
			}
		}

		/*
		 * if source layer is 0 then use the eventDepth else the vertDist is bottom
		 * event depth in sourceLayer
		 */
		if (sourceLayer == 0) {
			// Site elevation lengthens the top leg. Example: interfaces 10 and 25 km, source at 15
			// km, elevation 0 gives vertDist 10 and 5.
			vertDist[0] = eventDepth + siteElev;
		} else {
			// Layers above the source are crossed in full.
			System.arraycopy(thickness, 0, vertDist, 0, sourceLayer);
			vertDist[0] += siteElev;
			vertDist[sourceLayer] = eventDepth - interfaceDepth[sourceLayer - 1];
		}

		solveForDistances(sourceLayer + 1);
		if (location.getDoingPDs()) {
			directPDs();
		}

		_numPath = sourceLayer + 1;
		_pathType = 1;

		// copy the layer distances into the path arrays, source layer first
		for (int i = 0; i <= sourceLayer; i++) {
			// Reversed so that path index 0 is the leg in the source layer and the last index
			// reaches the surface.
			_vertPath[i] = vertDist[sourceLayer - i];
			_horizPath[i] = horizDist[sourceLayer - i];
		}
		return true;

	}

	private void directPDs() {
		// factor is 1/(slant*v). horiz*factor is dT/dx and vert*factor is dT/dz for the leg
		// leaving the source.
		float factor = (float) (1.0 / (slantDist[sourceLayer] * compVelocity[sourceLayer]));
		timeDetails.setPdDistance(horizDist[sourceLayer] * factor);
		timeDetails.pdDepth = vertDist[sourceLayer] * factor;

		// A vertical ray has an infinite tangent, so 1E10 stands in for it.
		if (horizDist[0] == 0) {
			timeDetails.tanEmAngle = 1E10f;
		} else {
			timeDetails.tanEmAngle = vertDist[0] / horizDist[0];
		}
		if (horizDist[sourceLayer] == 0) {
			timeDetails.tanDepAngle = 1E10f;
		} else {
			timeDetails.tanDepAngle = vertDist[sourceLayer] / horizDist[sourceLayer];
		}

		if (this.distance != 0.0) {
			timeDetails.pd2DistDist = timeDetails.getPdDistance() / (this.distance + distFactor);
			timeDetails.pd2DistDepth = -timeDetails.getPdDistance() * vertDist[sourceLayer]
					/ (slantDist[sourceLayer] * slantDist[sourceLayer]);
		}
		float temp2 = (float) (1.0 - vertDist[sourceLayer] / slantDist[sourceLayer]);
		timeDetails.pd2DepthDepth = factor * temp2 * temp2;

	}

	private boolean head(int bottomLayer) {
		// Needs a faster layer below bottomLayer and a source no deeper than it.
		if (bottomLayer < sourceLayer || bottomLayer >= (numLayer - 1)) {
			return false;
		}

		// we may have to increment the source layer in some cases
		float srcvert = interfaceDepth[sourceLayer] - eventDepth;
		/*
		 * special case where the source depth is right at the bottom of source layer:
		 * move the source into the layer below
		 */

		if (srcvert == 0 && sourceLayer < bottomLayer) {
			sourceLayer++;
		}

		// now calculate the distance travelled by the ray

		float horiDist = 0.0f; // accumulation of horizontal distances
		float temp;

		// Start of the pair entries whose refracting layer is bottomLayer+1, so entry baseIndex+i
		// pairs layer i with the refractor.
		int baseIndex = (bottomLayer) * (bottomLayer + 1) / 2;
		// Path layout: index 0 is the leg from the source to the bottom of the source layer.
		// Indices up to base-1 are the legs through the layers down to the refractor, and base is
		// the run along the refractor. Indices up..last rise from layer bottomLayer to layer 0.
		// The descending legs carry negative vertical lengths.
		int base = bottomLayer - sourceLayer + 1; // id of the middle path section
													// in path arrays
		int up = base + 1; // id of the first path section above interface
		int last = up + bottomLayer; // id of the first path section below
										// interface

		float totalHoriz = 0.0f;

		for (int i = 0; i <= bottomLayer; i++) {
			temp = compAngle[i + baseIndex];
			if (temp == 0.0) {
				return false;
			}

			// Vertical distance this layer contributes to the time sum. Layers above the source
			// count once, the source layer counts its full thickness plus the part below the
			// source, and deeper layers count twice.
			vertDist[i] = reflectionVertDist(i);
			float layerHoriz = temp * vertDist[i];
			horiDist += layerHoriz;

			_numPath = last + 1;
			// the section starting above the source layer
			if (i < sourceLayer) {
				int downIdx = last - i;

				_vertPath[downIdx] = thickness[i];
				_horizPath[downIdx] = temp * _vertPath[downIdx];

				totalHoriz += _horizPath[downIdx];
			}

			// Source Layer, up from source to interface and then down to bottom
			// of source layer
			if (i == sourceLayer) {
				int upIdx = 0;
				int downIdx = last - i;

				_vertPath[upIdx] = -(interfaceDepth[i] - eventDepth);
				_vertPath[downIdx] = thickness[i];

				_horizPath[upIdx] = -_vertPath[upIdx] * temp;
				_horizPath[downIdx] = _vertPath[downIdx] * temp;

				totalHoriz += _horizPath[upIdx] + _horizPath[downIdx];
			}

			// for the section that extends up above the interface.
			if (i > sourceLayer && i <= bottomLayer) {
				int upIdx = i - sourceLayer;
				int downIdx = last - i;
				_vertPath[upIdx] = -thickness[i];
				_vertPath[downIdx] = thickness[i];

				_horizPath[upIdx] = -_vertPath[upIdx] * temp;
				_horizPath[downIdx] = _vertPath[downIdx] * temp;

				totalHoriz += _horizPath[upIdx] + _horizPath[downIdx];

			}

			// section just above the interface
			if (i == bottomLayer) {
				int upIdx = i - sourceLayer + 1;

				// The refractor run is whatever remains of distance after the slanted legs.
				_vertPath[upIdx] = 0;
				_horizPath[upIdx] = distance - totalHoriz;
			}
		}
		_pathType = 2;

		// setup path by removing any segments
		// that are zero long.
		for (;;) {
			// Drops leading zero-length legs. An example is a source exactly on the bottom of its
			// layer when that layer is also bottomLayer.
			if (_numPath <= 0 || _vertPath[0] != 0 || _horizPath[0] != 0)
				break;
			for (int i = 1; i < _numPath; i++) {
				_vertPath[i - 1] = _vertPath[i];
				_horizPath[i - 1] = _horizPath[i];
			}
			_numPath--;
		}

		// Inside this horizontal reach the head wave does not exist for this refractor.
		if (distance < totalHoriz) {
			return false;
		}

		// Example: a 10 km layer at 6 km/s over 8 km/s, with the source at 5 km and distance 100.
		// The time is 100/8 + 15*0.110 = 14.15 s, and the slanted legs reach 17.0 km.
		timeDetails.travelTime = distance / compVelocity[bottomLayer + 1];
		for (int i = 0; i <= bottomLayer; i++) {
			timeDetails.travelTime += vertDist[i] * compVelRatio[i + baseIndex];
		}

		if (location.getDoingPDs()) {
			timeDetails.setPdDistance((float) (1.0 / compVelocity[bottomLayer + 1]));
			// A deeper source shortens the source-layer legs, so dT/dz is negative.
			timeDetails.pdDepth = -compVelRatio[sourceLayer + baseIndex];
			timeDetails.tanEmAngle = (float) (1.0 / compAngle[baseIndex]);
			timeDetails.tanDepAngle = (float) (-1.0 / compAngle[sourceLayer + baseIndex]);

			timeDetails.pd2DistDist = 0.0f;
			timeDetails.pd2DistDepth = 0.0f;
			timeDetails.pd2DepthDepth = 0.0f;

		}
		return true;
	}

	private boolean reflection(int bottomLayer) {
		if (bottomLayer < sourceLayer || bottomLayer >= (numLayer - 1)) {
			return false;
		}

		// calculate the ray paths
		_numPath = 0; // represents the number of sections in the path.
		// The reflected path is unfolded into an equivalent direct path, so solveForDistances can
		// solve it like a direct ray.
		for (int i = 0; i <= bottomLayer; i++) {
			vertDist[i] = reflectionVertDist(i);
		}

		solveForDistances(bottomLayer + 1);

		if (location.getDoingPDs()) {
			directPDs();

			// A deeper source shortens the downgoing leg to the reflector, so the depth terms
			// change sign compared with a direct ray.
			timeDetails.pdDepth = -timeDetails.pdDepth;
			timeDetails.pd2DistDepth = -timeDetails.pd2DistDepth;
			timeDetails.tanDepAngle = -timeDetails.tanDepAngle;
		}

		return true;
	}

	private float reflectionVertDist(int layer) {
		float v = thickness[layer];

		if (layer == 0) {
			v += siteElev;
		}

		if (layer == sourceLayer) {
			v += interfaceDepth[layer] - eventDepth;
		}

		else if (layer > sourceLayer) {
			// Layers between the source and the reflector are crossed down and back up.
			v = (float) (2.0 * thickness[layer]);
		}

		return v;
	}

	private boolean directTC(int numInGroup) {
		return false;
	}

	private boolean reflectionTC(int numInGroup) {
		return false;
	}

	/**
	 * Finds the ray through the first numLayers layers, vertDist[0..numLayers-1] tall, whose
	 * horizontal legs add up to distance. It fills horizDist, slantDist, totalSlantDist,
	 * distFactor and timeDetails.travelTime.
	 */
	private void solveForDistances(int numLayers) {
		final float TOLERANCE = 0.01f;
		float[] factor1 = new float[MAXLAYER * 2];
		float[] factor2 = new float[MAXLAYER * 2];

		totalSlantDist = 0.0f;

		// Zero offset means a vertical ray, so each slant leg equals its vertical leg and no
		// iteration is needed.
		if (this.distance == 0) // not very exciting
		{
			timeDetails.travelTime = 0.0f;
			for (int i = 0; i < numLayers; i++) {
				horizDist[i] = 0;
				slantDist[i] = vertDist[i];
				totalSlantDist += slantDist[i];
				timeDetails.travelTime += slantDist[i] / compVelocity[i];
			}

			distFactor = 0.0f;
			return;
		}

		// One layer is a straight line. Example: distance 30, vertDist 10 gives slant 31.62 and
		// distFactor 27000/100 = 270.
		if (numLayers == 1) {
			horizDist[0] = this.distance;
			slantDist[0] = (float) Math.sqrt(this.distance * this.distance + vertDist[0] * vertDist[0]);
			totalSlantDist = slantDist[0];

			distFactor = this.distance * this.distance * this.distance / (vertDist[0] * vertDist[0]);
			timeDetails.travelTime = slantDist[0] / compVelocity[0];
			return;
		}

		// maxVelLayer is the layer with the highest velocity
		int maxVelLayer = 0;
		float temp3 = 0.0f;
		// Starting state is x=0, where f(0) = -distance. The first curvature estimate therefore
		// uses the origin as the previous point.
		float oldFuncVal = -this.distance;
		float oldFDash = 0.0f;
		float oldDist = 0.0f;

		for (int i = 0; i < numLayers; i++) {
			float temp2 = compVelocity[i];
			float temp1 = vertDist[i] * temp2;
			oldFDash += temp1;
			// factor1 holds (z*v)^2. factor2 holds -v^2 until the loop below adds the largest v^2,
			// leaving v_max^2 - v_i^2 >= 0.
			temp2 *= temp2;

			factor1[i] = temp1 * temp1;
			factor2[i] = -temp2;
			// Strict '>' means that when velocities are equal, the shallowest of them is taken as
			// maxVelLayer.
			if (temp2 > temp3) {
				maxVelLayer = i;
				temp3 = temp2;
			}
		}

		float f1InMaxLayer = factor1[maxVelLayer];

		// oldFDash becomes f'(0) = sum(z_i*v_i)/(z_m*v_m), the slope at curDist 0. With the layers
		// above (10 km at 6, 5 km at 8) it is (60+40)/40 = 2.5.
		oldFDash /= (compVelocity[maxVelLayer] * vertDist[maxVelLayer]);

		for (int i = 0; i < numLayers; i++) {
			factor2[i] += temp3;
		}

		// initially, use as the horizontal distance in the max-velocity layer
		float curDist = this.distance;
		// f is x*(1+sum of ratios) - distance. The ratios shrink as x grows, so the root lies
		// between distance/f'(0) and distance.
		float minDist = this.distance / oldFDash;
		float maxDist = this.distance;

		// The unknown is curDist, the horizontal leg in the fastest layer; every other leg is
		// written as a multiple of it. The loop runs until |f| < TOLERANCE, f is exactly zero, the
		// step is zero, or a NaN appears.
		for (int counter = 0;;) {
			float temp1, temp2;

			++counter;

			float curFuncVal = 0.0f;
			float curFDash = 0.0f;
			float distSquared = curDist * curDist;
			for (int i = 0; i < numLayers; i++) {
				if (i == maxVelLayer) {
					continue;
				}
				// get the coordinate horizontal distance in this layer
				// 1/{b*b+c*c*x} term in this layer.
				temp1 = (float) (1.0 / (f1InMaxLayer + distSquared * factor2[i]));
				// Ratio of this layer's leg to curDist: sqrt((z_i*v_i)^2 / ((z_m*v_m)^2 +
				// x^2*(v_m^2 - v_i^2))). Example: z_i=10, v_i=6, z_m=5, v_m=8, x=0 gives 60/40 =
				// 1.5.
				temp2 = (float) Math.sqrt(temp1 * factor1[i]); // horizDist[i]
				horizDist[i] = temp2;
				curFuncVal += temp2;

				// On NaN the loop stops and the remaining steps use the curDist reached so far.
				if (Float.isNaN(curFuncVal)) {
					System.out.println("NaN!!!! curFuncVal " + "temp1=" + temp1 + " factor1[i]=" + factor1[i]
							+ "  f1InMaxLayer:" + f1InMaxLayer + "  curDist:" + curDist + "  factor2[i]:" + factor2[i]
							+ "  vertDist[maxVelLayer]:" + vertDist[maxVelLayer] + "  temp2:" + temp2 + "  maxVelLayer:"
							+ maxVelLayer);
					break;
				}

				curFDash += temp1 * temp2;
			}

			// value of the function: horizDist(xMax) - x
			curFuncVal = (float) (curDist * (1.0 + curFuncVal) - this.distance);
			if (Float.isNaN(curFuncVal)) {
				System.out.println("OI! NaN!!!!  curFDash=" + curFDash + "  f1InMaxLayer=" + f1InMaxLayer);
				break;
			}
			curFDash = (float) (1.0 + curFDash * f1InMaxLayer); // deriv of programmed
																// function

			if (curFuncVal != 0) {
				// Keeps the root bracketed: a negative f means curDist is too short.
				if (curFuncVal < 0.0) {
					minDist = curDist;
				} else {
					maxDist = curDist;
				}
			} else {
				break;
			}

			temp2 = curDist - oldDist;
			if (temp2 == 0.0) {
				break;
			}
			oldDist = curDist;

			// estimated second derivative of programmed function
			temp1 = (float) ((2.0 * curFDash + oldFDash - 3.0 * (curFuncVal - oldFuncVal) / temp2) / temp2);
			// new xVal based on newton's method
			temp2 = curFuncVal / curFDash;
			// Newton step with a second-order correction, taken from the second-derivative
			// estimate above.
			temp1 = (float) (-temp2 * (1.0 + (temp2 * temp1) / curFDash));
			curDist += temp1;
			// if the change in xMax was very large to land outside the feasable
			// range or causes it to oscillate and not converge then back up and
			// do bisection
			if (java.lang.Math.abs(temp1) > 0.9f * (maxDist - minDist) || curDist < minDist || curDist > maxDist) {
				// Falls back to bisection whenever the step leaves [minDist, maxDist] or covers
				// more than 90% of it. This keeps the bracket shrinking even when Newton
				// overshoots.
				curDist = (minDist + maxDist) * 0.5f;
			}

			// check if it is within the defined tolerance
			if (java.lang.Math.abs(curFuncVal) < TOLERANCE) {
				break;
			}

			oldFuncVal = curFuncVal;
			oldFDash = curFDash;
		} // main loop

		// horizDist held ratios to curDist; setting the fastest layer to 1 lets the loop below
		// turn every entry into kilometres with one multiply.
		horizDist[maxVelLayer] = 1.0f;

		timeDetails.travelTime = 0.0f;
		distFactor = 0.0f;

		for (int layer = 0; layer < numLayers; layer++) {
			horizDist[layer] *= curDist;

			// distFactor sums horiz^3/vert^2 over the legs. It goes to zero when any vertDist is
			// zero.
			distFactor += horizDist[layer] * horizDist[layer] * horizDist[layer] / (vertDist[layer] * vertDist[layer]);

			slantDist[layer] = (float) FastMath
					.sqrt(horizDist[layer] * horizDist[layer] + vertDist[layer] * vertDist[layer]);
			timeDetails.travelTime += slantDist[layer] / compVelocity[layer];
			totalSlantDist += slantDist[layer];
		}
	}

	/**
	 * Loads a model from a model file. First the model is loaded from the model
	 * file and then checks are made to determine the validity of the model. If
	 * these checks fail then exceptions are thrown.
	 * 
	 * @throws IOException
	 *             If the model file cannot be read.
	 * @throws BadModelFileException
	 *             If there is a problem with the model file.
	 */

	public void loadModel(String fileName) throws IOException, Model.BadModelFileException {

		// Legacy format: a name line, then a layer-count line with the wave count and distance
		// limits, then one line per layer, then phase name lines.
		BufferedReader br = new BufferedReader(new FileReader(fileName));
		try {
		String thisLine = null;

		thisLine = getNextLine(br);
		// An empty file returns without loading anything or throwing.
		if (thisLine == null) {
			return;
		}

		// Files written by writeModel start with this marker and are read as property files
		// instead.
		if (thisLine.startsWith("format=2")) {
			br.close();
			loadFormat2(fileName);
			return;
		}

		_modelName = parseModelName(thisLine); // Get the model name
		thisLine = getNextLine(br); // read in the layers line

		// This one line carries the layer count, wave count, max preferred distance and max valid
		// distance, in that order.
		numLayer = parseNumberOfLayers(thisLine); // Reads in the number of layers
		parseNumberOfWaves(thisLine);

		maxPreferredDist = parseLocalDistance(thisLine); // Read in the maximum
															// preferred distance
		maxValidDist = parseRegonalDistance(thisLine); // Read in the maximum valid
														// distance

		// Read in the remaining lines in the model file. For each of the layers
		// parse as required

		for (int i = 0; i < numLayer; i++) {
			// Layer line fields: depth, P velocity, S velocity, then optional further values.
			thisLine = getNextLine(br);
			interfaceDepth[i] = parseLayerDepth(thisLine); // Layer depth
			velocity[0][i] = parsePVelocity(thisLine); // Layer P wave velocity
			velocity[1][i] = parseSVelocity(thisLine); // Layer S waves velocity
		}

		thisLine = getNextLine(br);
		// Phase lines must follow the exact order of the loops below. For each of P then S: first
		// arrival, direct, then numLayer-1 lines each for converted direct, head, reflection and
		// converted reflection.
		_phaseList.add(new Phase(parseWaveType(thisLine), 0, 0, 0));

		thisLine = getNextLine(br);
		_phaseList.add(new Phase(parseWaveType(thisLine), 0, 1, 0));

		for (int i = 0; i < numLayer - 1; i++) {
			thisLine = getNextLine(br);
			_phaseList.add(new Phase(parseWaveType(thisLine), 0, 4, i));
		}

		for (int i = 0; i < numLayer - 1; i++) {
			thisLine = getNextLine(br);
			_phaseList.add(new Phase(parseWaveType(thisLine), 0, 2, i));
		}

		for (int i = 0; i < numLayer - 1; i++) {
			thisLine = getNextLine(br);
			_phaseList.add(new Phase(parseWaveType(thisLine), 0, 3, i));
		}
		for (int i = 0; i < numLayer - 1; i++) {
			thisLine = getNextLine(br);
			_phaseList.add(new Phase(parseWaveType(thisLine), 0, 6, i));
		}

		thisLine = getNextLine(br);
		_phaseList.add(new Phase(parseWaveType(thisLine), 1, 0, 0));

		thisLine = getNextLine(br);
		_phaseList.add(new Phase(parseWaveType(thisLine), 1, 1, 0));
		for (int i = 0; i < numLayer - 1; i++) {
			thisLine = getNextLine(br);
			_phaseList.add(new Phase(parseWaveType(thisLine), 1, 4, i));
		}
		for (int i = 0; i < numLayer - 1; i++) {
			thisLine = getNextLine(br);
			_phaseList.add(new Phase(parseWaveType(thisLine), 1, 2, i));
		}
		for (int i = 0; i < numLayer - 1; i++) {
			thisLine = getNextLine(br);
			_phaseList.add(new Phase(parseWaveType(thisLine), 1, 3, i));
		}

		for (int i = 0; i < numLayer - 1; i++) {
			thisLine = getNextLine(br);
			_phaseList.add(new Phase(parseWaveType(thisLine), 1, 6, i));
		}

		// S-P is always added and is never read from the file.
		_phaseList.add(new Phase("S-P", 2, 0, 0));

		boolean ok = true;
		while (ok) {
			try {
				thisLine = getNextLine(br);
				ok = (thisLine != null);

				if (ok && thisLine != null && thisLine.startsWith("#")) {
					_comment = thisLine.substring(1).trim();
				} else if (ok) {
					_comment = "";
				}

			} catch (IOException e) {
				ok = false;
			}
		}

		// Tables are built only for a valid model; otherwise the reason goes into the exception.
		if (isValid()) {
			setup();
		} else {
			throw new BadModelFileException("Invalid Model (" + lastParsePoint + ")");
		}
		} finally {
			br.close();
		}

	}

	public void writeModel(File file) throws IOException {

		String nl = System.getProperty("line.separator");

		StringBuilder sb = new StringBuilder();

		// Output is format 2, so loadModel reads it back through loadFormat2.
		sb.append("format=2").append(nl);
		sb.append("name=").append(_modelName).append(nl);
		sb.append("maxpreferred=").append(maxPreferredDist).append(nl);
		sb.append("maxvalid=").append(maxValidDist).append(nl);
		sb.append("preferredDepth=").append(preferredConstrainedDepth).append(nl);
		sb.append(nl);

		// Layer keys are 1-based and hold depth,vp,vs.
		for (int i = 0; i < numLayer; i++) {
			sb.append(i + 1);
			sb.append("=");
			sb.append(interfaceDepth[i]);
			sb.append(",");
			sb.append(velocity[0][i]);
			sb.append(",");
			sb.append(velocity[1][i]);
			sb.append(nl);
		}
		sb.append(nl);

		sb.append("ml=");
		sb.append(_mlEquation).append(nl);

		PrintWriter out = new PrintWriter(file);
		out.write(sb.toString());
		out.close();

	}

	public String getComment() {
		return _comment;
	}

	/**
	 * Reads in the model name.
	 * 
	 * @param line
	 *            The read lined.
	 * @return The model name as a string value.
	 */

	private String parseModelName(String line) throws BadModelFileException {
		if (line == null || line.indexOf(',') == -1) {
			throw new BadModelFileException("Badly formed model line");
		}

		StringTokenizer st = new StringTokenizer(line, ",");
		return st.nextToken().trim();

	}

	/**
	 * Reads in the model file format.
	 * 
	 * @param line
	 *            The read lined.
	 * @return The model file format as an int value.
	 */

	private int parseModelFormat(String line) throws BadModelFileException {
		try {
			if (line.indexOf(',') == -1) {
				throw new BadModelFileException("Badly formed model line");
			}

			StringTokenizer st = new StringTokenizer(line, ",");

			st.nextToken();
			return toInt(st.nextToken().trim());
		} catch (ParseException pe) {
			throw new BadModelFileException("Parse exception : " + pe);
		}

	}

	/**
	 * Reads in the number of layers from the model file line.
	 * 
	 * @param line
	 *            The read in model line.
	 * @return The number of layers as an int value.
	 */

	private int parseNumberOfLayers(String line) throws BadModelFileException {
		try {
			if (line == null || line.indexOf(',') == -1) {
				throw new BadModelFileException("Badly formed layers line");
			}

			StringTokenizer st = new StringTokenizer(line, ",");
			return toInt(st.nextToken().trim());
		} catch (ParseException pe) {
			throw new BadModelFileException("Parse exception : " + pe);
		}

	}

	/**
	 * Reads in the number of wave types from the model file line.
	 * 
	 * @param line
	 *            The read in model line.
	 * @return The number of wave types as an int value.
	 */

	private int parseNumberOfWaves(String line) throws BadModelFileException {
		try {
			if (line == null || line.indexOf(',') == -1) {
				throw new BadModelFileException("Badly formed layers line");
			}

			StringTokenizer st = new StringTokenizer(line, ",");
			st.nextToken();
			return toInt(st.nextToken().trim());
		} catch (ParseException pe) {
			throw new BadModelFileException("Parse exception : " + pe);
		}

	}

	/**
	 * Returns the maximum preferred distance from the model file line.
	 * 
	 * @param line
	 *            The model line as read in from the model file.
	 * @return The maximum preferred distance as a float value.
	 */

	private float parseLocalDistance(String line) throws BadModelFileException {
		try {
			if (line == null || line.indexOf(',') == -1) {
				throw new BadModelFileException("Badly formed model line");
			}

			StringTokenizer st = new StringTokenizer(line, ",");
			for (int i = 0; i < 2; i++) {
				st.nextToken();
			}

			return toFloat(st.nextToken().trim());
		} catch (ParseException pe) {
			throw new BadModelFileException("Parse exception : " + pe);
		}

	}

	/**
	 * Returns the maximum valid distance from the model file line.
	 * 
	 * @param line
	 *            The model line as read in from the model file.
	 * @return The maximum valid distance as a float value.
	 */

	private float parseRegonalDistance(String line) throws BadModelFileException {
		try {
			if (line == null || line.indexOf(',') == -1) {
				throw new BadModelFileException("Badly formed model line");
			}

			StringTokenizer st = new StringTokenizer(line, ",");
			for (int i = 0; i < 3; i++) {
				st.nextToken();
			}

			return toFloat(st.nextToken().trim());
		} catch (ParseException pe) {
			throw new BadModelFileException("Parse exception : " + pe);
		}

	}

	/**
	 * Reads in a layer depth from the model file line.
	 * 
	 * @param line
	 *            The line as read in from the model file.
	 * @return The layer depth in km.
	 */

	private float parseLayerDepth(String line) throws BadModelFileException {
		try {
			if (line == null || line.indexOf(',') == -1) {
				throw new BadModelFileException("Badly formed layer line");
			}

			StringTokenizer st = new StringTokenizer(line, ",");
			return toFloat(st.nextToken().trim());

		} catch (ParseException pe) {
			throw new BadModelFileException("Parse exception : " + pe);
		}

	}

	/**
	 * Reads in a layer P wave velocity from the model file line.
	 * 
	 * @param line
	 *            The line as read in from the model file.
	 * @return The P wave velocity in km/s.
	 */

	private float parsePVelocity(String line) throws BadModelFileException {
		try {
			if (line == null || line.indexOf(',') == -1) {
				throw new BadModelFileException("Badly formed layer line");
			}

			StringTokenizer st = new StringTokenizer(line, ",");
			st.nextToken();
			return toFloat(st.nextToken().trim());

		} catch (ParseException pe) {
			throw new BadModelFileException("Parse exception : " + pe);
		}

	}

	/**
	 * Reads in a layer S wave velocity from the model file line.
	 * 
	 * @param line
	 *            The line as read in from the model file.
	 * @return The S wave velocity in km/s.
	 */

	private float parseSVelocity(String line) throws BadModelFileException {
		try {
			if (line == null || line.indexOf(',') == -1) {
				throw new BadModelFileException("Badly formed layer line");
			}

			StringTokenizer st = new StringTokenizer(line, ",");
			for (int i = 0; i < 2; i++) {
				st.nextToken();
			}
			return toFloat(st.nextToken().trim());

		} catch (ParseException pe) {
			throw new BadModelFileException("Parse exception : " + pe);
		}

	}

	/**
	 * Reads in a layer density from the model file line.
	 * 
	 * @param line
	 *            The line as read in from the model file.
	 * @return The layer density as a float value.
	 */

	private float parseDensity(String line) throws BadModelFileException {
		try {
			if (line.indexOf(',') == -1) {
				throw new BadModelFileException("Badly formed layer line");
			}

			StringTokenizer st = new StringTokenizer(line, ",");
			for (int i = 0; i < 3; i++) {
				st.nextToken();
			}

			return toFloat(st.nextToken().trim());

		} catch (ParseException pe) {
			throw new BadModelFileException("Parse exception : " + pe);
		}

	}

	/**
	 * Reads in a layers QP factor from the model file.
	 * 
	 * @param line
	 *            The line as read in from the velocity model file.
	 * @return The layers QP factor as a float value.
	 */

	private float parseQP(String line) throws BadModelFileException {
		try {
			if (line == null || line.indexOf(',') == -1) {
				throw new BadModelFileException("Badly formed layer line");
			}

			StringTokenizer st = new StringTokenizer(line, ",");
			for (int i = 0; i < 4; i++) {
				st.nextToken();
			}

			return toFloat(st.nextToken().trim());

		} catch (ParseException pe) {
			throw new BadModelFileException("Parse exception : " + pe);
		}

	}

	/**
	 * Reads in a layers QS factor from the model file.
	 * 
	 * @param line
	 *            The line as read in from the velocity model file.
	 * @return The layers QS factor as a float value.
	 */

	private float parseQS(String line) throws BadModelFileException {
		try {
			if (line.indexOf(',') == -1) {
				throw new BadModelFileException("Badly formed layer line");
			}

			StringTokenizer st = new StringTokenizer(line, ",");
			for (int i = 0; i < 5; i++) {
				st.nextToken();
			}

			return toFloat(st.nextToken().trim());

		} catch (ParseException pe) {
			throw new BadModelFileException("Parse exception : " + pe);
		}

	}

	/**
	 * Reads in a layers P head wave dominant region.
	 * 
	 * @param line
	 *            The line as read in from the velocity model file.
	 * @return The layers P head wave dominant region as a float value.
	 */

	private float parsePHeadWaveR(String line) throws BadModelFileException {
		try {
			if (line.indexOf(',') == -1) {
				throw new BadModelFileException("Badly formed layer line");
			}

			StringTokenizer st = new StringTokenizer(line, ",");

			// The head-wave fields are optional; a line too short for them yields 0.
			try {
				for (int i = 0; i < 6; i++) {
					st.nextToken();
				}

				return toFloat(st.nextToken().trim());
			} catch (NoSuchElementException ee) {
			}

			return 0.0f;

		} catch (ParseException pe) {
			throw new BadModelFileException("Parse exception : " + pe);
		}

	}

	/**
	 * Reads in a layers P head wave dominant amplitude factor.
	 * 
	 * @param line
	 *            The line as read in from the velocity model file.
	 * @return The layers P head wave dominant amplitude factor as a float value.
	 */

	private float parsePHeadWaveI(String line) throws BadModelFileException {
		try {
			if (line == null || line.indexOf(',') == -1) {
				throw new BadModelFileException("Badly formed layer line");
			}

			StringTokenizer st = new StringTokenizer(line, ",");

			try {
				for (int i = 0; i < 7; i++) {
					st.nextToken();
				}
				return toFloat(st.nextToken().trim());
			} catch (NoSuchElementException ee) {
			}
			return 0.0f;
		} catch (ParseException pe) {
			throw new BadModelFileException("Parse exception : " + pe);
		}
	}

	/**
	 * Reads in a layers S head wave dominant region.
	 * 
	 * @param line
	 *            The line as read in from the velocity model file.
	 * @return The layers S head wave dominant region as a float value.
	 */

	private float parseSHeadWaveR(String line) throws BadModelFileException {
		try {
			if (line == null || line.indexOf(',') == -1) {
				throw new BadModelFileException("Badly formed layer line");
			}

			StringTokenizer st = new StringTokenizer(line, ",");

			try {
				for (int i = 0; i < 8; i++) {
					st.nextToken();
				}
				return toFloat(st.nextToken().trim());
			} catch (NoSuchElementException ee) {
			}
			return 0.0f;
		} catch (ParseException pe) {
			throw new BadModelFileException("Parse exception : " + pe);
		}
	}

	/**
	 * Reads in a layers S head wave dominant amplitude factor.
	 * 
	 * @param line
	 *            The line as read in from the velocity model file.
	 * @return The layers S head wave dominant amplitude factor as a float value.
	 */

	private float parseSHeadWaveI(String line) throws BadModelFileException {
		try {
			if (line == null || line.indexOf(',') == -1) {
				throw new BadModelFileException("Badly formed layer line");
			}

			StringTokenizer st = new StringTokenizer(line, ",");

			try {
				for (int i = 0; i < 9; i++) {
					st.nextToken();
				}
				return toFloat(st.nextToken().trim());
			} catch (NoSuchElementException ee) {
			}
			return 0.0f;
		} catch (ParseException pe) {
			throw new BadModelFileException("Parse exception : " + pe);
		}
	}

	/**
	 * Reads in a layers wave type.
	 * 
	 * @param line
	 *            The line as read in from the velocity model file.
	 * @return The layers wave type as a string value.
	 */

	private String parseWaveType(String line) throws BadModelFileException {
		if (line == null) {
			throw new BadModelFileException("Badly formed wave line");
		}

		// Commas and spaces both separate fields, so the name is the first word.
		StringTokenizer st = new StringTokenizer(line, ", ");
		return st.nextToken().trim();

	}

	/**
	 * Reads in a layers P expected.
	 * 
	 * @param line
	 *            The line as read in from the velocity model file.
	 * @return The layers P expected as an int value.
	 */

	private int parseExpected(String line) throws BadModelFileException {
		try {
			if (line == null || line.indexOf(',') == -1) {
				throw new BadModelFileException("Badly formed layer line");
			}

			StringTokenizer st = new StringTokenizer(line, ", ");

			st.nextToken();
			return toInt(st.nextToken().trim());

		} catch (ParseException pe) {
			throw new BadModelFileException("Parse exception : " + pe);
		}

	}

	private float parseWaveWeight(String line) throws BadModelFileException {

		try {
			if (line == null || line.indexOf(',') == -1) {
				throw new BadModelFileException("Badly formed layer line");
			}

			StringTokenizer st = new StringTokenizer(line, ",");
			for (int i = 0; i < 2; i++) {
				st.nextToken();
			}
			return toFloat(st.nextToken().trim());

		} catch (ParseException pe) {
			throw new BadModelFileException("Parse exception : " + pe);
		}

	}

	/**
	 * Returns the time details as a string.
	 * 
	 * @return The time details as a string.
	 */

	@Override
	public String toString() {
		String str = "Layer Model:" + getName() + "  Total Travel Time: " + fmt(this.timeDetails.travelTime)
				+ "  Total Slant km:" + fmt(this.totalSlantDist) + "\n" + "  Mag: " + _mlEquation + "\n";

		str += "    horiz   vert   slant   vel     tt   angle\n";
		for (int i = 0; i <= numLayer; i++) {
			float ang = (float) Math.toDegrees(Math.atan2(vertDist[i], horizDist[i]));
			float vel = this.slantDist[i] / compVelocity[i];
			str += String.format("%2d %6.2f %6.2f  %6.2f  %5.2f  %5.1f  %4.1f\u00b0\n", i, horizDist[i], vertDist[i],
					slantDist[i], compVelocity[i], vel, ang);

		}

		return str;
	}

	private String fmt(float f) {
		return String.format("%.2f", f);
	}

	public void setSourceLayer(int i) {
		sourceLayer = i;
	}

	private void loadFormat2(String filename) throws IOException, BadModelFileException {
		PropertyFile p = new PropertyFile(filename);
		p.load();

		_modelName = p.getStr("name", "unnamed");
		// Defaults apply when the key is absent.
		maxPreferredDist = p.getFloat("maxpreferred", 500);
		maxValidDist = p.getFloat("maxvalid", 1000);
		preferredConstrainedDepth = p.getFloat("preferredDepth", 10);
		numLayer = 0;
		// Reads keys 1, 2, … until a key is missing or lacks exactly three fields. Layers after
		// that gap are ignored.
		for (int i = 1; i <= MAXLAYER; i++) {
			String val = p.getStr("" + i, null);
			if (val == null) {
				break;
			}
			String pieces[] = val.split(",");
			if (pieces.length != 3) {
				break;
			}

			numLayer = i;
			interfaceDepth[i - 1] = Float.parseFloat(pieces[0].trim());
			velocity[0][i - 1] = Float.parseFloat(pieces[1].trim());
			velocity[1][i - 1] = Float.parseFloat(pieces[2].trim());
		}

		// With no layers the phase list stays empty and the model is neither validated nor set up.
		if (numLayer > 0 && numLayer <= MAXLAYER) {
			int i = 0;
			// Phase names come from the row for this layer count, consumed in the same order as
			// the legacy file.
			if (numLayer >= PHASES.length) {
				throw new BadModelFileException("Invalid Model (no phase names for " + numLayer + " layers)");
			}
			String phases[] = PHASES[numLayer];
			_phaseList.add(new Phase(phases[i++], 0, 0, 0));
			_phaseList.add(new Phase(phases[i++], 0, 1, 0));
			for (int j = 0; j < numLayer - 1; j++) {
				_phaseList.add(new Phase(phases[i++], 0, 4, j));
			}
			for (int j = 0; j < numLayer - 1; j++) {
				_phaseList.add(new Phase(phases[i++], 0, 2, j));
			}
			for (int j = 0; j < numLayer - 1; j++) {
				_phaseList.add(new Phase(phases[i++], 0, 3, j));
			}
			for (int j = 0; j < numLayer - 1; j++) {
				_phaseList.add(new Phase(phases[i++], 0, 6, j));
			}
			_phaseList.add(new Phase(phases[i++], 1, 0, 0));
			_phaseList.add(new Phase(phases[i++], 1, 1, 0));
			for (int j = 0; j < numLayer - 1; j++) {
				_phaseList.add(new Phase(phases[i++], 1, 4, j));
			}
			for (int j = 0; j < numLayer - 1; j++) {
				_phaseList.add(new Phase(phases[i++], 1, 2, j));
			}
			for (int j = 0; j < numLayer - 1; j++) {
				_phaseList.add(new Phase(phases[i++], 1, 3, j));
			}
			for (int j = 0; j < numLayer - 1; j++) {
				_phaseList.add(new Phase(phases[i++], 1, 6, j));
			}
			_phaseList.add(new Phase("S-P", 2, 0, 0));

			_mlEquation = p.getStr("ml", "log(A*2080)+log(D)+0.00301*D+0.7");
			_region = p.getStr("region", "");
			_mlName = p.getStr("mlname", "");
			_mlReference = p.getStr("mlref", "");

			_comment = p.getStr("comment", "");
			if (!isValid()) {
				throw new BadModelFileException("Invalid Model (" + lastParsePoint + ")");
			}

			setup();
		}
	}

	/**
	 * Returns the live array. Writing to it changes the model without rerunning setup().
	 */
	public float[] getPVelocities() {
		return velocity[0];
	}

	public float[] getSVelocities() {
		return velocity[1];
	}

	public float[] getDepths() {
		return interfaceDepth;
	}

	public void setNumLayers(int num) {
		numLayer = num;
	}

}
