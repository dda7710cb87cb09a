/*
 * Reads a bulk container stream: a header of short fields giving the block size, the header length
 * in blocks and each sub-file's length in blocks, followed by the sub-files back to back. read
 * records each sub-file's size, type and name in fFiles, and the data itself is not kept.
 * writeSubFiles then takes a stream positioned at the container's start, skips the header and
 * copies each sub-file, in list order, to its own file. read2 instead scans the whole buffer in
 * 128-byte steps and starts a new sub-file wherever FileFormatDecider recognises a format. split
 * runs read and then writeSubFiles using mark/reset, and main runs split on one file or on every
 * file in a folder.
 */
package com.garderel.fileformat.bulk;

import com.garderel.fileformat.ByteSwap;
import com.garderel.fileformat.FileFormat;
import com.garderel.fileformat.FileFormatDecider;
import com.garderel.fileformat.UnknownFileFormat;
import com.garderel.fileformat.sud.SUDS;
import com.garderel.util.BadFormatException;
import com.garderel.util.SeisFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class BulkFile extends FileFormat {
	
	/**
	 * isThisFormat compares the first int of a stream with this value; read stores the int it
	 * reads but does not check it.
	 */
	public static final int FC_CODEWORD = 1262635078;
	public static final short MAX_FILE_XFER = 500;
	public static final short FC_VERSION = 1;
	/**
	 * Formats the version part that incSubFileName produces as two zero-padded digits, so 3
	 * becomes "03".
	 */
	public static final SeisFormat FMT = new SeisFormat("%02d");

	int fCodeWord;
	short fVersion; 
	short fTotalNumKb;
	short fNumFiles;
	/**
	 * Stays -1 until read or setBlockSize sets it; read multiplies both the header length and
	 * every sub-file length by it.
	 */
	short fBlockSize = -1;
	short fNumHeaderBytes=0;
	short[] fFill = new short[5];
	/**
	 * One entry per sub-file in stream order; writeSubFile and writeSubFiles look entries up by
	 * this index.
	 */
	ArrayList <SubFileInfo> fFiles = new ArrayList<SubFileInfo>();

	
	public BulkFile() {

		fFormatName = "Bulk File";
	}


	public int getCodeWord() {
		return fCodeWord;
	}
	public short getVersion() {
		return fVersion;
	}
	public short getTotalNumKb() {
		return fTotalNumKb;
	}

	public short getBlockSize() {
		return fBlockSize;
	}
	
	public void setBlockSize(short n) {
		fBlockSize = n;
	}

	public short getNumHeaderBytes() {
		return fNumHeaderBytes;
	}


	/**
	 * mark(4) and reset let the peek leave the stream where it was, so the stream must support
	 * mark.
	 */
	public static boolean isThisFormat(InputStream is) throws IOException {
		is.mark(4);
		int code = ByteSwap.getSwapInt(is);
		is.reset();
		return code == FC_CODEWORD;
	}
	
	@Override
	protected String constructFilename(InputStream is) {
		is.mark(1);
		return "bulkfile.bulk";
	}

	@Override
	public void read(InputStream is) 
	throws IOException, BadFormatException {

		int pos = 0;

		// The fixed header is a 4-byte int and five shorts (14 bytes), then five fill shorts, then
		// one block-count short per sub-file; pos counts those bytes.
		fCodeWord = ByteSwap.getSwapInt(is);
		fVersion = ByteSwap.getSwapShort(is);
		fTotalNumKb = ByteSwap.getSwapShort(is);
		fNumFiles = ByteSwap.getSwapShort(is);
		fBlockSize = ByteSwap.getSwapShort(is);
		short numHeaderBlocks = ByteSwap.getSwapShort(is);
		// For example, 4 header blocks of 128 bytes give 512 header bytes; the product is cast to
		// short.
		fNumHeaderBytes = (short) (numHeaderBlocks * fBlockSize);
		pos += (4+2+2+2+2+2);

		for ( int i=0; i<fFill.length; i++) {

			fFill[i] = ByteSwap.getSwapShort(is);

			pos += 2;

		}

		for ( int i=0; i<fNumFiles; i++ ) {

			SubFileInfo info = new SubFileInfo();
			// The sub-file length is its block count times the block size, so 3 blocks of 128
			// bytes give 384 bytes.
			int fileBlocks = ByteSwap.getSwapShort(is);
			info.fFileBytes = fileBlocks * fBlockSize;

			// version 1 with 128-byte blocks: pad the second file to an even length
			if ( i==1 && fBlockSize == 128 && fVersion ==1) {
				info.fFileBytes += (info.fFileBytes % 2);
			}
			fFiles.add(info);

			pos += 2;

		}

		// This skips the rest of the header: with 3 files pos is 14+10+6=30, so a 512-byte header
		// skips 482 bytes.
		int skipBytes = fNumHeaderBytes - pos;
		is.skip(skipBytes);
		pos += skipBytes;

		
		for ( int i=0; i<fNumFiles; i++ ) {

			SubFileInfo info = fFiles.get(i);
			byte[] data = new byte[info.fFileBytes];
			// Each sub-file is buffered only long enough to detect its format and name it from its
			// own bytes.
			is.read(data);
			pos += info.fFileBytes;
			
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			FileFormat format = FileFormatDecider.getFormat(bais);
			info.fFileType = format.getFileTypeName();
			info.fName = format.makeFilename(bais);	
			bais.close();
		}
		
		makeUniqueSubFileNames();
		
		is.close();
		System.gc();
	}

	/**
	 * Splits the stream without a header table: each 128-byte block that begins a recognised
	 * format starts a new sub-file, and every other block is appended to the current one.
	 */
	public void read2(InputStream is) 
	throws IOException, BadFormatException {

		int pos = 0;

		int blockSize = 128;

		SubFileInfo previousInfo = null;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int totalBytes=0;
		String previousName = "nuffin";
		
		byte[] buffer = new byte[is.available()];	
		fNumHeaderBytes = 0;
		is.read(buffer);
		// Each pass tests the block at pos for a format and then appends that block to baos, so
		// when a new sub-file starts, baos holds exactly the previous sub-file.
		while ( pos < buffer.length ) {

			ByteArrayInputStream bais = new ByteArrayInputStream(buffer, pos, buffer.length-pos);
			FileFormat format = FileFormatDecider.getFormat(bais);
			if ( ! (format instanceof UnknownFileFormat)) {
				SubFileInfo info = new SubFileInfo();
				info.fFileType = format.getFileTypeName();
				try {
					info.fName = format.makeFilename(bais);			
				} catch(IOException ioe) {
					// If naming fails, the block counts as a continuation of the current sub-file
					// and no new one is started.
					baos.write(buffer, pos, Math.min(blockSize, buffer.length - pos));
					pos += blockSize;
					continue;
				}
				
				// a SUDS file repeating the previous name is ignored
				if ( format instanceof SUDS && previousName.equals(info.fName )) {
					baos.write(buffer, pos, Math.min(blockSize, buffer.length - pos));
					pos += blockSize;
					continue;
				}
				previousName = info.fName;

				if ( previousInfo != null ) {
					// The previous sub-file's size is all the bytes gathered since it started, a
					// whole number of blocks except at the end of the buffer.
					previousInfo.fFileBytes = baos.size();
					totalBytes += previousInfo.fFileBytes;
					
					// The first sub-file to be closed sets the header size; for example, a piece
					// detected at 0 followed by another at 256 gives 256.
					if ( fNumHeaderBytes == 0 ) {
						fNumHeaderBytes = (short) previousInfo.fFileBytes;
					}
					
					byte[] previousBytes = baos.toByteArray();
					ByteArrayInputStream previousStream = new ByteArrayInputStream(previousBytes);
					
					new String(previousBytes);
					FileFormat previousFormat = FileFormatDecider.getFormat(previousStream);
					// The name given at detection is replaced by one made from the sub-file's
					// complete bytes.
					previousInfo.fName = previousFormat.makeFilename(previousStream);	
					previousStream.close();
				}

				
				
				baos.reset();
				previousInfo = info;
				
				// A nested bulk header is tracked and sized like any other piece, but it is left
				// out of fFiles.
				if (! (format instanceof BulkFile) ) 
					fFiles.add(info);
			}

			// The last block may be shorter than 128 bytes, while pos always moves a full block,
			// which ends the loop.
			int writesize = Math.min(blockSize, buffer.length - pos);
			baos.write(buffer, pos, writesize);
			pos += blockSize;
			
			bais.close();
		}
		
		// The sub-file still open when the loop ends is sized and named here.
		if ( previousInfo != null ) {
			previousInfo.fFileBytes = baos.size();
			totalBytes += previousInfo.fFileBytes;
			
			byte[] previousBytes = baos.toByteArray();
			ByteArrayInputStream previousStream = new ByteArrayInputStream(previousBytes);
			
			String previousText = new String(previousBytes);
			System.out.println("***"+previousText.substring(0, Math.min(128, previousText.length())));
			FileFormat previousFormat = FileFormatDecider.getFormat(previousStream);
			previousInfo.fName = previousFormat.makeFilename(previousStream);	
			previousStream.close();
		}


		is.close();
		baos.close();
		System.gc();

		// Integer division: 5000 bytes adds 4.
		fTotalNumKb += totalBytes / 1024;
		makeUniqueSubFileNames();
	}
	
	
	@Override
	public void write(OutputStream os) 
	throws IOException {
		throw new IOException("Can't write a Bulk File");
	}

	@Override
	public String toString() {

		String str = "BulkHeader:";
		str += " fCodeWord="+fCodeWord;
		str += " fVersion="+fVersion;
		str += " fTotalNumKb="+fTotalNumKb;
		str += " fNumFiles="+fNumFiles;
		str += " fBlockSize="+fBlockSize;
		str += " fNumHeaderBytes="+fNumHeaderBytes;

		str += " fFileBlocks/fFileBytes:";
		// Lists fNumFiles entries, a count that only read sets.
		for ( int i=0; i<fNumFiles; i++) {

			SubFileInfo info = fFiles.get(i);
			str += " " + i+"="+info.fFileBytes;
		}

		return str;
	}

	/**
	 * Copies fFileBytes bytes from the stream's current position, or fewer if the stream ends, and
	 * writes only the bytes actually read; the stream must sit at the start of this sub-file.
	 */
	public void writeSubFile(int fileNum, OutputStream os, InputStream is) 
	throws IOException {
		SubFileInfo info = fFiles.get(fileNum);

		byte[] data = new byte[info.fFileBytes];
		int off = is.readNBytes(data, 0, data.length);
		os.write(data, 0, off);
	}

	/**
	 * A null name uses the stored sub-file name. The target directory is created first, and a name
	 * that resolves outside it is refused before any file is opened.
	 */
	public void writeSubFile(int fileNum, String path, String name, InputStream is) 
	throws IOException {

		SubFileInfo info = fFiles.get(fileNum);

		if ( name==null )
			name = info.fName;

		File dir = new File(path);
		dir.mkdirs();

		File f = new File(path, name);
		if ( ! isInsideDirectory(dir, f) ) {
			throw new IOException("Invalid sub-file name: " + name);
		}
		FileOutputStream fos = new FileOutputStream(f);
		try {
			writeSubFile(fileNum, fos, is);
		} finally {
			fos.close();
		}
	}

	private static boolean isInsideDirectory(File dir, File f) 
	throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator stops a sibling such as "/out2/x" from passing as inside "/out".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return f.getCanonicalPath().startsWith(prefix);
	}

	/**
	 * The stream must be at the container's start; after the header, sub-files are written one
	 * after another in fFiles order, and the stream is then closed.
	 */
	public void writeSubFiles(String path, InputStream is) 
	throws IOException {		

		is.skip( fNumHeaderBytes );

		int n = fFiles.size();
		for ( int i=0; i<n; i++) {
			writeSubFile(i, path, null, is);
		}

		is.close();
		System.gc();
	}

	public ArrayList<SubFileInfo> getSubFiles() {
		return fFiles;
	}

	/**
	 * Loop through SubFiles and make sure no repeated names exist.
	 * When writing SubFiles to directory, duplicate names won't accidentally
	 * overwrite one another.
	 */
	protected void makeUniqueSubFileNames() {
		
		// With names a.01.dat and a.01.dat, the second becomes a.02.dat; restarting the scan
		// checks the new name against every earlier entry again.
		for (int i=1; i<fFiles.size(); i++) {
			SubFileInfo sub = fFiles.get(i);
			
			for (int j=0; j<i; j++) {
				
				SubFileInfo sub2 = fFiles.get(j);
				if (sub2.fName.equals(sub.fName)) {
					sub.fName = incSubFileName(sub.fName);
					// restart the comparison from the first entry
					j=-1;
				}
			}
		}
	}

	/**
	 * Increments the version part of a subfile name
	 */
	protected String incSubFileName(String name) {

		// Only the first three dot-separated tokens are kept, so "x.y.z.w" loses "w".
		StringTokenizer tokenizer = new StringTokenizer(name, ".");
		
		String[] tokens = new String[3];
		int counter=0;
		while(tokenizer.hasMoreTokens() && counter<3) {
			tokens[counter++] = tokenizer.nextToken();
		}
		
		// name is name.version.extension, version starting at 00
		switch(counter) {
		case 0:
			tokens[0] = "unknown";
			tokens[1] = "00";
			tokens[2] = "xxx";
			break;
		case 1:
			tokens[1] = "00";
			tokens[2] = "xxx";
			break;
		case 2:
			tokens[2] = tokens[1];
			tokens[1] = "00";
			break;
		default:
		}
		
		int version = 0;
		try {
			// A non-numeric middle token counts as 0, so "a.b.c" becomes a.01.c.
			version = Integer.parseInt(tokens[1]);
		} catch (NumberFormatException nfe) {
			System.out.println("bad version number:"+tokens[1]);
		}
		version++;
		tokens[1] = FMT.form(version);
		
		return tokens[0] + "." + tokens[1] + "." + tokens[2];
	}

	/**
	 * Every sub-file is either written or skipped, so the stream stays aligned with the next
	 * sub-file.
	 */
	public void writeSubFiles(String path, int[] chosen, InputStream is) 
	throws IOException {		

		is.skip( fNumHeaderBytes );

		for ( int j=0; j<fFiles.size(); j++) {
			boolean found = false;
			for ( int i=0; i<chosen.length; i++) {
				if ( chosen[i] == j) {
					writeSubFile(j, path, null, is);
					found = true;
				}
			}
			if ( ! found ) {
				SubFileInfo sub = fFiles.get(j);
				is.skip(sub.fFileBytes);
			}
		}

		is.close();

	}

	public static void split(File f, String outPath) 
	throws IOException, BadFormatException {

		if ( ! f.exists() || ! f.isFile() ) {
			throw new IOException(f.getName() +" is not a File.");			
		}

		FileFormat ff = FileFormatDecider.getFormat(f);

		if ( ! ( ff instanceof BulkFile ) ) {
			throw new IOException(f.getName() +" is not a Bulk File.  It is " + ff.getFormatName());		
		} 

		InputStream is = FileFormat.getInputStream(f);
		if ( is == null) {
			throw new IOException("Cannot open "+f.getName());					
		} 

		BulkFile bulk = (BulkFile) ff;
		// Marking with the available length lets reset return to the start after read, so
		// writeSubFiles sees the header again.
		is.mark(is.available());
		bulk.read(is);
		is.reset();
		bulk.writeSubFiles(outPath,is);
		is.close();

	}

	public static void main(String[] args) {

		String outPath = ".";

		if ( args.length == 0 ) {
			System.out.println("Usage:");
			System.out.println("java -cp eqwave.jar com.garderel.fileformat.bulk.BulkFile src dest");
			System.out.println("  src = source file or folder. If a folder, split all files inside");
			System.out.println("  dest = destination folder for split files.  Default = \".\"");
			return;
		} 

		File f = new File(args[0]);
		if ( ! f.exists() ) {
			System.out.println("Error: " +args[0] + " does not exist");
			return;
		}

		if ( args.length >= 2) 
			outPath = args[1];

		if ( f.isDirectory() ) {

			File[] files = f.listFiles();
			// Errors are printed one file at a time, and the loop goes on with the next file.
			for ( int i=0; files!=null && i<files.length; i++) {
				try {
					split(files[i], outPath);
				} catch(Exception e) {
					System.out.println(e.getMessage());
				}

			}

		}
		if ( f.isFile() )  {
			try {
				split(f, outPath);
			} catch(Exception e) {
				System.out.println(e.getMessage());
			}

		}

		System.out.println("Done");

	}
}
