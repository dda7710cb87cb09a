package com.garderel.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.neemsoft.jmep.XExpression;

import org.junit.jupiter.api.Test;

class ParserTest
{
	@Test
	void magnitudeFromTheDefaultFormula() throws Exception
	{
		Parser parser = new Parser("log(A*2080)+log(D)+0.00301*D+0.7");
		parser.D = 100;
		parser.A = 0.1;
		assertEquals(Math.log10(208) + 2 + 0.301 + 0.7, parser.calculate(), 1e-9);
		// The variables are read at each evaluation.
		parser.A = 1;
		assertEquals(Math.log10(2080) + 2 + 0.301 + 0.7, parser.calculate(), 1e-9);
	}

	@Test
	void formulasWithFunctionsAndTheParserRules() throws Exception
	{
		Parser parser = new Parser("p1+0.45*power((log(D)),2.4)+0.0045*Rf*power(e,(-0.002 * Rf))");
		parser.D = 100;
		parser.p1 = 1;
		parser.focalDistance = 50;
		assertEquals(1 + 0.45 * Math.pow(2, 2.4) + 0.0045 * 50 * Math.exp(-0.1), parser.calculate(), 1e-9);
		// log of 0 gives the whole number -10, which arithmetic still takes.
		assertEquals(-9.5, new Parser("log(0)+0.5").calculate());
		// A0 is worked out from the distance.
		parser = new Parser("logA0");
		parser.distance = 100;
		assertEquals(3.001, parser.calculate(), 1e-9);
	}

	@Test
	void badFormulasThrow()
	{
		assertThrows(XExpression.class, () -> new Parser("log(A"));
		assertThrows(XExpression.class, () -> new Parser("X+1"));
		// power takes two arguments; with one it gives no value.
		assertThrows(XExpression.class, () -> new Parser("power(2)").calculate());
	}
}
