/*
 * Locates a synthetic earthquake with HypocenterWithoutDB and the IASPEI crust model, then checks
 * the solution, its uncertainties and the files it saves. sixStations sets the true origin on the
 * location and asks hypo for the P and S times that origin gives at six stations.
 * locatedSixStations then relocates the event from those arrivals, starting at the first station.
 * The later tests build on that located state: they add amplitude arrivals to loc._arrivalList,
 * write Seisan, ISF or copy-paste files, and read them back into a fresh Location using a
 * code-to-Seismograph map.
 */
package com.garderel.hypocenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderel.fileformat.isf.IsfFormat;
import com.garderel.fileformat.seisan.CopyPasteArrivals;
import com.garderel.fileformat.seisan.Seisan;
import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Arrival;
import com.garderel.seismology.Seismograph;
import com.garderel.seismology.hypocenter.LayerModel;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.seismology.hypocenter.LocationArrival;
import com.garderel.util.SeisCalendar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HypocenterWithoutDBTest
{
	static Arrival arrival(Seismograph seis, String phase, SeisCalendar time, float amplitude)
	{
		Arrival arr = new Arrival();
		arr.setSeismograph(seis);
		arr.setPhase(phase);
		arr.setTime(time);
		arr.amplitude = amplitude;
		return arr;
	}

	static LayerModel crust() throws Exception
	{
		LayerModel model = new LayerModel(null, "IASPEI CRUST");
		model.loadModel(Paths.get(HypocenterWithoutDBTest.class.getResource("/com/garderel/seismology/hypocenter/IASPEI Crust").toURI()).toString());
		return model;
	}

	/** The event: 35.30 S 149.10 E, 10 km deep, at 2024-01-01 00:00:12.5, with its P and S times at six stations */
	static LinkedList<Arrival> sixStations(HypocenterWithoutDB hypo)
	{
		Location loc = hypo.getLoc();
		// The true origin goes in as a minute plus 12.5 s at 10 km depth, so the getArrivalTime
		// calls below return times travelled from it.
		loc._originMinute = new SeisCalendar("2024-01-01 00:00:00");
		loc._param.time = 12.5f;
		loc._param.depth = 10;
		loc.setPosition(-35.30f, 149.10f);
		double[][] stations = {{-35.0, 149.0}, {-35.6, 149.5}, {-34.9, 149.6}, {-35.7, 148.7}, {-35.2, 148.5}, {-35.9, 149.3}};
		LinkedList<Arrival> arrivals = new LinkedList<>();
		for (int i = 0; i < stations.length; i++)
		{
			// The station codes ST0 to ST5 match the names passed to getArrivalTime, and each
			// station sits at elevation 0.
			Seismograph seis = new Seismograph(new GeoPosition(stations[i][0], stations[i][1]), 0.0, "ST" + i);
			arrivals.add(arrival(seis, "P", hypo.getArrivalTime("ST" + i, "P", seis), 0));
			arrivals.add(arrival(seis, "S", hypo.getArrivalTime("ST" + i, "S", seis), 0));
		}
		return arrivals;
	}

	/** The six stations' arrivals, located from the first station */
	static LinkedList<Arrival> locatedSixStations(HypocenterWithoutDB hypo) throws Exception
	{
		LinkedList<Arrival> arrivals = sixStations(hypo);
		hypo.doLocation(arrivals, arrivals.getFirst().getSeismograph().getPosition());
		return arrivals;
	}

	@Test
	void locatesASyntheticEventFromItsStations() throws Exception
	{
		LayerModel model = crust();
		HypocenterWithoutDB hypo = new HypocenterWithoutDB(model);
		GeoPosition epicentre = new GeoPosition(-35.30, 149.10);
		LinkedList<Arrival> arrivals = sixStations(hypo);
		Location loc = hypo.getLoc();
		Seismograph near = arrivals.getFirst().getSeismograph();
		// This is the straight-line distance from the 10 km deep source to the first station,
		// built from its epicentral distance in km.
		double hypoDist = Math.hypot(epicentre.getDistance(near.getPosition()), 10);
		// Adds one amplitude of 0.5 at the first station's P time, under the phase AML.
		arrivals.add(arrival(near, "AML", arrivals.getFirst().getTime(), 0.5f));

		// Located from the first station, depth held at the model's preferred 10 km.
		hypo.setConstrained(true);
		hypo.setDepth(model.getPreferredConstrainedDepth());
		hypo.doLocation(arrivals, near.getPosition());

		assertTrue(epicentre.getDistance(loc.getPosition()) < 1.0, "epicentre off by " + epicentre.getDistance(loc.getPosition()) + " km");
		SeisCalendar origin = new SeisCalendar("2024-01-01 00:00:12.5");
		// The origin time must come back within 100 ms of 00:00:12.5.
		assertEquals(origin.getMillisec(), loc.getTime().getMillisec(), 100);
		// Six P, six S and the one AML arrival make 13.
		assertEquals(13, hypo.getLocationArrivalList().size());
		// The expected MLv is computed from the 0.5 amplitude at hypoDist; the check allows 0.05
		// magnitude units.
		double mlv = Math.log10(0.5 * 2080) + Math.log10(hypoDist) + 0.00301 * hypoDist + 0.7;
		assertEquals(mlv, hypo.getMagnitudeMLv(), 0.05);
	}

	@Test
	void uncertaintiesFollowTheAxesOfTheFittedMatrix() throws Exception
	{
		HypocenterWithoutDB hypo = new HypocenterWithoutDB(crust());
		locatedSixStations(hypo);
		Location loc = hypo.getLoc();

		// the matrix that uncertainties() decomposes: the Hessian plus factorise's diagonal shift
		loc.calcHessianAndGradient(4);
		double[][] m = new double[4][4];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				m[i][j] = loc.hessCopy[i][j];
		loc.factorise(4);
		for (int i = 0; i < 4; i++)
			m[i][i] += loc.diagonalMod[i];
		assertTrue(loc.uncertainties());

		// each uncertainty is the largest projection of the semi-axes, which go as 1/sqrt(eigenvalue)
		EigenDecomposition eigen = new EigenDecomposition(new Array2DRowRealMatrix(m));
		double[] expected = new double[4];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				expected[i] = Math.max(expected[i], Math.abs(eigen.getV().getEntry(i, j)) / Math.sqrt(eigen.getRealEigenvalue(j)));
		float[] unc = {loc._param.timeUnc, loc._param.longitudeUnc, loc._param.latitudeUnc, loc._param.depthUnc};
		// Only ratios to the time uncertainty are compared, so any common scale applied in
		// uncertainties() cancels; each ratio must agree within 1 %.
		for (int i = 1; i < 4; i++)
			assertEquals(expected[i] / expected[0], unc[i] / unc[0], 0.01 * expected[i] / expected[0], "uncertainty " + i);
	}

	@Test
	void savingAsIsfKeepsTheNearestSite() throws Exception
	{
		HypocenterWithoutDB hypo = new HypocenterWithoutDB(crust());
		locatedSixStations(hypo);
		Location loc = hypo.getLoc();
		// The ISF bytes are discarded; save is called for what it sets on loc.
		IsfFormat.save(new ByteArrayOutputStream(), loc);
		// ST0, at 35.0 S 149.0 E, is 0.3° north and 0.1° west of the epicentre, about 35 km away,
		// the closest of the six stations.
		assertEquals("ST0", loc.nearestSgSite);
	}

	@Test
	void seisanPeriodColumnHoldsTheReciprocalOfTheFrequency(@TempDir Path dir) throws Exception
	{
		HypocenterWithoutDB hypo = new HypocenterWithoutDB(crust());
		LinkedList<Arrival> arrivals = locatedSixStations(hypo);
		Location loc = hypo.getLoc();
		Seismograph seis = arrivals.getFirst().getSeismograph();
		// 2 micrometres at 5 Hz, a period of 0.2 s
		loc._arrivalList.add(new LocationArrival(loc, seis, 2e-6f, 5f, ' ', ' ', "MAX", 20f, 0.01f, 1.0f));
		File f = dir.resolve("event.nor").toFile();
		Seisan.write(f, loc);
		// Picks the first line of the written file that contains MAX.
		String line = Files.readAllLines(f.toPath()).stream().filter(l -> l.contains("MAX")).findFirst().get();
		// Zero-based characters 41 to 44 hold the period, 1/5 Hz = 0.2 s, written as 00.2.
		assertEquals("00.2", line.substring(41, 45));
		HashMap<String, Seismograph> sites = new HashMap<>();
		sites.put(seis.getCode(), seis);
		Location back = new Location();
		Seisan.load(f, back, sites);
		// Loading turns the 0.2 s period back into 5 Hz, to within 1e-4.
		assertEquals(5f, back._arrivalList.stream().filter(a -> a.getPhaseName().equals("MAX")).findFirst().get().frequency, 1e-4);
	}

	@Test
	void amplitudePhasesReadBackAsWrittenFromCopyPasteAndSeisanFiles(@TempDir Path dir) throws Exception
	{
		HypocenterWithoutDB hypo = new HypocenterWithoutDB(crust());
		LinkedList<Arrival> arrivals = locatedSixStations(hypo);
		Location loc = hypo.getLoc();
		Seismograph seis = arrivals.getFirst().getSeismograph();
		// 2 micrometres at 0.5 Hz on each amplitude phase
		String[] phases = {"IVmB_BB", "IVMs_BB", "MAX", "S-Amp", "AML"};
		for (String phase : phases)
			loc._arrivalList.add(new LocationArrival(loc, seis, 2e-6f, 0.5f, ' ', ' ', phase, 20f, 0.01f, 1.0f));
		File copy = dir.resolve("arrivals.txt").toFile();
		File nor = dir.resolve("event.nor").toFile();
		// The same location is written in both formats, and each file is then loaded into its own
		// Location.
		CopyPasteArrivals.write(copy, loc);
		Seisan.write(nor, loc);
		HashMap<String, Seismograph> sites = new HashMap<>();
		sites.put(seis.getCode(), seis);
		Location fromCopy = new Location();
		Location fromSeisan = new Location();
		CopyPasteArrivals.load(copy, fromCopy, sites);
		Seisan.load(nor, fromSeisan, sites);
		for (Location back : new Location[] {fromCopy, fromSeisan})
			for (String phase : phases)
				assertEquals(2e-6, back._arrivalList.stream().filter(a -> a.getPhaseName().equalsIgnoreCase(phase)).findFirst().get().amplitude, 1e-9, phase);
	}
}
