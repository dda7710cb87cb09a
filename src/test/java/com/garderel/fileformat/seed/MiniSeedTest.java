package com.garderel.fileformat.seed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.Waveform;

import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

class MiniSeedTest
{
	@Test
	void steim1RecordsDecodeToTheSamplesWritten() throws Exception
	{
		// Steps of every size, so the differences need 8, 16 and 32 bits.
		float[] samples = new float[5000];
		Random random = new Random(7);
		for (int i = 1; i < samples.length; i++)
			samples[i] = samples[i - 1] + (float) Math.round(random.nextGaussian() * Math.pow(10, i % 7));

		SiteDataSet sds = new SiteDataSet("test");
		SiteData sd = new SiteData("ABC");
		sds.addChild(sd);
		ChannelSet cs = new ChannelSet("HH");
		sd.addChild(cs);
		Channel chan = new Channel("Z");
		cs.addChild(chan);
		Waveform w = new Waveform();
		w.insertWaveform(samples, new SeisCalendar(1700000000000L), samples.length, 10000);
		chan.getWaveforms().addWave(w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MiniSeed().write(sds, out);
		byte[] file = out.toByteArray();
		assertEquals(0, file.length % 512, "whole 512-byte records");

		// The records as seisFile reads them, with its own Steim1 decoder.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(file));
		float[] decoded = new float[samples.length];
		int n = 0;
		while (in.available() > 0)
		{
			DataRecord rec = (DataRecord) SeedRecord.read(in);
			assertEquals(10, ((edu.sc.seis.seisFile.mseed.Blockette1000) rec.getUniqueBlockette(1000)).getEncodingFormat());
			for (int v : rec.decompress().getAsInt())
				decoded[n++] = v;
		}
		assertEquals(samples.length, n);
		assertArrayEquals(samples, decoded);

		// And as the project reads them back.
		SiteDataSet back = new MiniSeed().getSiteDataSet(new ByteArrayInputStream(file), false);
		Waveform read = back.getChannelsNoSort().get(0).getWaveform();
		assertEquals(samples.length, read.getNumSamples());
		for (int i = 0; i < samples.length; i++)
			assertEquals(samples[i], read.getSample(i), "sample " + i);
	}
}
