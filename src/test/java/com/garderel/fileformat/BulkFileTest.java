/*
 * Checks the command-line tools on bulk and gzip files and the bulk file window. `writeBulkFile`
 * builds a bulk file by hand from two SUDS files. The split test runs `BulkFile.main` through
 * `runMain` and checks the files it writes; the window test clicks the select button while a
 * repaint manager records any repaint asked for off the event thread. The gzip test builds a gzip
 * file with a stored name and time and checks what `GzipHeader` prints.
 */
package com.garderel.fileformat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garderel.bulkgui.BulkFileFrame;
import com.garderel.fileformat.bulk.BulkFile;
import com.garderel.fileformat.gzip.GzipHeader;
import com.garderel.fileformat.sud.SUDS;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line tools on the file formats: BulkFile (split) and GzipHeader; and the bulk file's window. */
public class BulkFileTest
{
	/** what main prints on standard output; the other command-line tools' tests use it too */
	public static String runMain(Runnable main)
	{
		// The real stream is put back in finally, even when main throws, so later output is not
		// swallowed.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try
		{
			main.run();
		}
		finally
		{
			System.setOut(out);
		}
		// The captured bytes are decoded with the platform's default charset, as the `PrintStream`
		// wrote them.
		return buf.toString();
	}

	/** writes dir/in.blk holding the SUDS files of sites ABC and DEF, and returns those files */
	static byte[][] writeBulkFile(Path dir) throws Exception
	{
		// Header block: code word, version, size, file count, block size, header blocks, fill, then each file's blocks.
		int blockSize = 128;
		byte[][] subs = new byte[2][];
		String[] sites = {"ABC", "DEF"};
		for (int k = 0; k < 2; k++)
		{
			SiteDataSet sds = FileFormatDeciderTest.makeSiteDataSet();
			((SiteData) sds.getFirstChild()).setName(sites[k]);
			ByteArrayOutputStream suds = new ByteArrayOutputStream();
			new SUDS().write(sds, suds);
			// Pads each SUDS file to whole 128-byte blocks; for example, 300 bytes becomes (300 +
			// 127) / 128 × 128 = 384.
			subs[k] = Arrays.copyOf(suds.toByteArray(), (suds.size() + blockSize - 1) / blockSize * blockSize);
		}
		ByteBuffer header = ByteBuffer.allocate(blockSize).order(ByteOrder.LITTLE_ENDIAN);
		// The first 24 bytes hold the code word, version, total size in whole KB (truncated), file
		// count 2, block size, one header block and 10 fill bytes. The block counts follow at
		// bytes 24 and 26, and the rest of the 128-byte block stays zero.
		header.putInt(BulkFile.FC_CODEWORD).putShort((short) 1).putShort((short) ((subs[0].length + subs[1].length) / 1024))
			.putShort((short) 2).putShort((short) blockSize).putShort((short) 1).put(new byte[10]);
		for (byte[] sub : subs)
			header.putShort((short) (sub.length / blockSize));
		File bulk = dir.resolve("in.blk").toFile();
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(header.array());
		all.write(subs[0]);
		all.write(subs[1]);
		// The header block is followed by the two padded SUDS files back to back.
		Files.write(bulk.toPath(), all.toByteArray());
		return subs;
	}

	@Test
	void splitsABulkFileIntoItsSudsFiles(@TempDir Path dir) throws Exception
	{
		byte[][] subs = writeBulkFile(dir);
		File bulk = dir.resolve("in.blk").toFile();
		File out = dir.resolve("out").toFile();
		String printed = runMain(() -> BulkFile.main(new String[] {bulk.getPath(), out.getPath()}));
		assertEquals("Done", printed.trim());
		String[] names = out.list();
		Arrays.sort(names);
		// The names are built from the start time and the site; they are sorted first, because
		// `File.list` gives no order.
		assertEquals(Arrays.asList("2023-11-14 2213 ABC.dmx", "2023-11-14 2213 DEF.dmx"), Arrays.asList(names));
		File first = new File(out, names[0]);
		// The written file keeps the padded length, fill included.
		assertEquals(subs[0].length, first.length());
		assertEquals("ABC", FileFormatDecider.getWaveFormat(first).getSiteDataSet(first).getSites().get(0).getName());
	}

	@Test
	void theBulkWindowsButtonsLeaveSwingToTheEventThread(@TempDir Path dir) throws Exception
	{
		writeBulkFile(dir);
		List<String> offThread = new CopyOnWriteArrayList<>();
		// Records the class names of components marked for repaint from any thread other than the
		// event thread.
		RepaintManager.setCurrentManager(new RepaintManager() {
			@Override
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h)
			{
				if (!SwingUtilities.isEventDispatchThread())
					offThread.add(c.getClass().getSimpleName());
				super.addDirtyRegion(c, x, y, w, h);
			}
		});
		BulkFileFrame[] frame = new BulkFileFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				frame[0] = new BulkFileFrame(dir.resolve("in.blk").toFile(), null);
			}
			catch (IOException e)
			{
				// The frame's constructor throws `IOException`, which a Runnable cannot throw, so
				// it is wrapped unchecked.
				throw new UncheckedIOException(e);
			}
			frame[0].setVisible(true);
		});
		// The button and the event field are private, so reflection reaches them.
		Field select = BulkFileFrame.class.getDeclaredField("fSelectButton");
		select.setAccessible(true);
		SwingUtilities.invokeAndWait(((JButton) select.get(frame[0]))::doClick);
		Field event = BulkFileFrame.class.getDeclaredField("fEvent");
		event.setAccessible(true);
		// Waits up to 400 × 50 ms = 20 s for the select work to clear `fEvent`.
		for (int wait = 0; wait < 400 && event.get(frame[0]) != null; wait++)
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(frame[0]::dispose);
		// Removes the recording manager before the asserts, so it cannot outlive this test.
		RepaintManager.setCurrentManager(null);
		assertNull(event.get(frame[0]));
		// An empty list means every repaint was asked for on the event thread.
		assertEquals(Arrays.asList(), offThread);
	}

	@Test
	void printsTheNameAndDateInAGzipHeader(@TempDir Path dir) throws Exception
	{
		// A gzip file as "gzip -N" makes it: the FNAME flag, MTIME 2023-11-14 22:13:20 UTC and the name.
		byte[] data = "hello\n".getBytes();
		// `nowrap` true gives raw deflate data without the zlib wrapper, as the body of a gzip
		// file needs.
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		deflater.setInput(data);
		deflater.finish();
		// 64 bytes is ample room for the six input bytes once compressed.
		byte[] packed = new byte[64];
		int n = deflater.deflate(packed);
		CRC32 crc = new CRC32();
		crc.update(data);
		// Ten header bytes, eight for "ABC.dmx" and its terminator, the deflate data, then an
		// eight-byte trailer.
		ByteBuffer gz = ByteBuffer.allocate(10 + 8 + n + 8).order(ByteOrder.LITTLE_ENDIAN);
		// Magic bytes, method 8 (deflate), flag 0x08 for a stored name, MTIME as little-endian
		// seconds, then the extra-flags and OS bytes.
		gz.put(new byte[] {0x1f, (byte) 0x8b, 8, 0x08}).putInt(1700000000).put(new byte[] {0, 3});
		// The trailer holds the CRC32 of the uncompressed data and its length.
		gz.put("ABC.dmx\0".getBytes()).put(packed, 0, n).putInt((int) crc.getValue()).putInt(data.length);
		File f = dir.resolve("ABC.dmx.gz").toFile();
		Files.write(f.toPath(), gz.array());

		String printed = runMain(() -> GzipHeader.main(new String[] {f.getPath()}));
		// The tool prints the file name between markers, then the zip date down to the seconds.
		assertEquals(">>>ABC.dmx.gz<<<" + System.lineSeparator() + "Zip Date: 2023-11-14 2213 20.0000", printed.trim());
	}
}
