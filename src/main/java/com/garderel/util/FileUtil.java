/*
 * Static helpers for file-system work. They copy folders with an optional find/replace pass over
 * non-media files, zip, gzip and append files, read and write whole files, set permissions, and
 * prune old files and empty folders. Most traversal methods share one pattern: list a folder
 * through a filter, recurse into subfolders, and delete folders found empty on the way.
 * getOldestFiles builds on getOldestFolders and getOldestFolder, while getTreeFiles builds on
 * getTrimmedTree and getDirTree. chmod hands five fixed modes to chmod2, which uses lazily cached
 * permission sets, and runs the external chmod command for any other mode; it does nothing on
 * Windows.
 */
package com.garderel.util;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil
{
	/**
	 * Lowercase suffixes that copyFile checks with endsWith against the lowercased source path; a
	 * match copies the bytes unchanged, with no filter pass.
	 */
	static String[] DONTCHANGE = {"gif", "jpg", "jpeg", "tiff", "mov", "snd", "wav", ".au"};

	/**
	 * The list is seeded with rootFolder and passed to getOldestFolder as its exclusion list, so
	 * the filter built there can skip folders already found. The loop stops early when that call
	 * yields null or rootFolder itself, and a returned folder is added only once.
	 */
	public static LinkedList<File> getOldestFolders(File rootFolder, int n)
	{
		LinkedList<File> foundFolders = new LinkedList<File>();
		foundFolders.add(rootFolder);
		FolderComparator fc = new FolderComparator();
		for(int i=0; i<n; i++)
		{
			File f = getOldestFolder(rootFolder, fc, foundFolders);
			if(!foundFolders.contains(f))
				foundFolders.add(f);
			if(f == null)
				break;
			if(f.equals(rootFolder))
				break;
		}
		return foundFolders;
	}
	/**
	 * Works with deleteEmptyFolders by mutual recursion, so the tree is cleaned bottom-up. Any
	 * exception, including one from listing, is logged and ends the walk at this level, so the
	 * remaining siblings are skipped.
	 */
	public static void deleteEmptySubfolders(File f) 
	{
		try
		{
			File[] files = f.listFiles();
			if(files != null)
			{
				for(File ff : files)
				{
					deleteEmptyFolders(ff);
				}
			}
		}
		catch(Exception e)
		{
			LogFile.add("Can't delete empty subfolders " + f.getAbsolutePath() + "  " + e.getMessage());
			e.printStackTrace(System.out);
		}
	}
	/**
	 * Children are handled first so that this folder can become empty before its own check.
	 * Non-directories are ignored. The grace period is 10 * 60 * 1000 = 600,000 ms, so a folder
	 * emptied within the last ten minutes survives.
	 */
	public static void deleteEmptyFolders(File f) 
	{
		if(f.isDirectory())
		{
			deleteEmptySubfolders(f);
			// Folder has no more subfolders 
			deleteIfOldAndEmpty(f, 10 * 60 * 1000L);
		}
	}

	/**
	 * Deletes only when hasFiles reports nothing inside and the last modification is older than
	 * millisecs. For example, with millisecs 600,000, a folder touched 300,000 ms ago is kept. A
	 * false result from delete is not checked.
	 */
	private static void deleteIfOldAndEmpty(File f, long millisecs)
	{
		try
		{

			if(!hasFiles(f))
			{
				long now = System.currentTimeMillis();
				long fileTime = f.lastModified();
				long delta = now - fileTime;
				if(delta > millisecs)
					f.delete();
			}
		}
		catch(Exception e)
		{
			LogFile.add("Can't delete old and empty " + f.getAbsolutePath() + "  " + e.getMessage());
		}
	}

	/**
	 * Deletes depth-first and prints each subfolder path before descending. Results of the inner
	 * deletes are ignored, so the return value reflects only the final delete of this directory,
	 * which fails if anything inside remained or the directory never existed.
	 */
	public static boolean deleteDirectory(File directory) 
	{
		if (directory.exists()) 
		{
			File[] files = directory.listFiles();
			if (files != null) 
			{
				for (File file : files)
				{
					if (file.isDirectory()) 
					{
						System.out.println("" + file.getPath());
							deleteDirectory(file);
					} else 
					{
						file.delete();
					}
				}
			}
		}
		return directory.delete();
	}
	public static boolean chmod(File f, String permissions) 
	{
		return chmod(f.getPath(), permissions);
	}
	/**
	 * On Windows this returns true without any change. The modes 777, 666, 644, 776 and 775 go to
	 * chmod2 and are applied in-process. Other strings run the external command, and ok turns
	 * false only when exec throws.
	 */
	public static boolean chmod(String path, String permissions) 
	{
		boolean ok = true;
		if(!Os.isWin())
		{
			if(permissions.equals("777") || permissions.equals("666") || permissions.equals("644") 
					|| permissions.equals("776") || permissions.equals("775"))
				return chmod2(path, permissions);
			Process p = null;
			InputStream is = null;
			// Arguments are passed as an array, so exec starts the command directly without a
			// shell, and a path containing spaces stays one argument.
			String[] cmds = { "chmod", permissions, path };
			try
			{
				p = Runtime.getRuntime().exec(cmds);
				is = p.getInputStream();
			}
			catch(IOException e)
			{
				System.out.println(e.getMessage());
				ok = false;
			}
			if(p == null)
				return ok;
			try
			{
				p.getErrorStream().close();
			}
			catch(IOException e)
			{
			};
			try
			{
				// Only one read of up to 256 bytes from the command's standard output is taken,
				// and it is logged at debug level when anything arrived.
				byte b[] = new byte[256];
				if(is != null)
				{
					int n = is.read(b);
					if(n > 0) 
					{
						LogFile.debug("Reply: " + new String(b));
					}
					is.close();
				}

			}
			catch(IOException e)
			{
			};
			try
			{
				p.getOutputStream().close();
			}
			catch(IOException e)
			{
			};
			p.destroy();
		}
		return ok;
	}

	/**
	 * Lazily built permission sets, one per mode chmod2 accepts, reused by later calls. Each octal
	 * digit is read=4, write=2, execute=1 for owner, group and others. For example, 775 gives
	 * owner rwx, group rwx and others r-x.
	 */
	private static Set<PosixFilePermission> _777 = null;
	private static Set<PosixFilePermission> _776 = null;
	private static Set<PosixFilePermission> _775 = null;
	private static Set<PosixFilePermission> _666 = null;
	private static Set<PosixFilePermission> _644 = null;
	/**
	 * Matches the mode string against the five known values, builds its set on first use, and
	 * applies it with Files.setPosixFilePermissions. An IOException is printed, and the method
	 * still returns true.
	 */
	public static boolean chmod2(String path, String permissions) 
	{
		boolean ok = true;
		Set<PosixFilePermission> p = null;
		if(permissions.equals("777"))
		{
			if(_777 == null)
			{
				_777 = new HashSet<PosixFilePermission>();
				_777.add(PosixFilePermission.OWNER_READ);
				_777.add(PosixFilePermission.OWNER_WRITE);
				_777.add(PosixFilePermission.OWNER_EXECUTE);
				_777.add(PosixFilePermission.GROUP_READ);
				_777.add(PosixFilePermission.GROUP_WRITE);
				_777.add(PosixFilePermission.GROUP_EXECUTE);
				_777.add(PosixFilePermission.OTHERS_READ);
				_777.add(PosixFilePermission.OTHERS_WRITE);
				_777.add(PosixFilePermission.OTHERS_EXECUTE);				
			}
			p = _777;
		}
		if(permissions.equals("775"))
		{
			if(_775 == null)
			{
				_775 = new HashSet<PosixFilePermission>();
				_775.add(PosixFilePermission.OWNER_READ);
				_775.add(PosixFilePermission.OWNER_WRITE);
				_775.add(PosixFilePermission.OWNER_EXECUTE);
				_775.add(PosixFilePermission.GROUP_READ);
				_775.add(PosixFilePermission.GROUP_WRITE);
				_775.add(PosixFilePermission.GROUP_EXECUTE);
				_775.add(PosixFilePermission.OTHERS_READ);
				_775.add(PosixFilePermission.OTHERS_EXECUTE);
			}
			p = _775;
		}
		if(permissions.equals("776"))
		{
			if(_776 == null)
			{
				_776 = new HashSet<PosixFilePermission>();
				_776.add(PosixFilePermission.OWNER_READ);
				_776.add(PosixFilePermission.OWNER_WRITE);
				_776.add(PosixFilePermission.OWNER_EXECUTE);
				_776.add(PosixFilePermission.GROUP_READ);
				_776.add(PosixFilePermission.GROUP_WRITE);
				_776.add(PosixFilePermission.GROUP_EXECUTE);
				_776.add(PosixFilePermission.OTHERS_READ);
				_776.add(PosixFilePermission.OTHERS_WRITE);
			}
			p = _776;
		}
		if(permissions.equals("666"))
		{
			if(_666 == null)
			{
				_666 = new HashSet<PosixFilePermission>();
				_666.add(PosixFilePermission.OWNER_READ);
				_666.add(PosixFilePermission.OWNER_WRITE);
				_666.add(PosixFilePermission.GROUP_READ);
				_666.add(PosixFilePermission.GROUP_WRITE);
				_666.add(PosixFilePermission.OTHERS_READ);
				_666.add(PosixFilePermission.OTHERS_WRITE);
			}
			p = _666;
		}
		if(permissions.equals("644"))
		{
			if(_644 == null)
			{
				_644 = new HashSet<PosixFilePermission>();
				_644.add(PosixFilePermission.OWNER_READ);
				_644.add(PosixFilePermission.OWNER_WRITE);
				_644.add(PosixFilePermission.GROUP_READ);
				_644.add(PosixFilePermission.OTHERS_READ);
			}
			p = _644;
		}

		try
		{
			Files.setPosixFilePermissions(Paths.get(path), p);
		}
		catch ( IOException e)
		{
			System.out.println("Error setting " + path + " to perm " + permissions);
		}
		return ok;
	}

	/**
	 * Recursively mirrors a folder. It creates the destination with mkdirs, sends each regular
	 * file through the filtering copyFile, and recurses into each subfolder. It throws IOException
	 * when the source is missing or not a folder, or when the destination cannot be created.
	 * Children that are neither file nor folder at check time are skipped.
	 */
	public static void copy(String source, String dest, Properties filter) throws IOException 
	{
		File srcFile = new File(source);
		if (!srcFile.exists()) 
			throw new IOException("Folder \"" + srcFile.getAbsolutePath() + "\" does not exist");

		if (!srcFile.isDirectory()) 
			throw new IOException("File \"" + srcFile.getAbsolutePath() + "\" is not a Folder");

		File destFile = new File(dest);
		destFile.mkdirs();
		if (!destFile.exists() || !destFile.isDirectory()) 
			throw new IOException("Folder \"" + destFile.getAbsolutePath() + "\" could not be created");

		String[] kids = srcFile.list();
		for (String kid : kids) 
		{
			String kidSourcePath = source + File.separator + kid;
			String kidDestPath = dest + File.separator + kid;
			File kidFile = new File(kidSourcePath);
			if (kidFile.exists() && kidFile.isFile()) 
				copyFile(kidSourcePath, kidDestPath, filter);
			if (kidFile.exists() && kidFile.isDirectory()) 
				copy(kidSourcePath, kidDestPath, filter);
		}
	}

	/**
	 * Copy one file to another, applying the find/replace filter unless the file is a media file.
	 */
	public static void copyFile(String source, String destination, Properties filter) throws IOException 
	{
		File srcFile = new File(source);
		if (!srcFile.exists()) 
			throw new IOException("File \"" + source + "\" does not exist");

		File destFile = new File(destination);
		// createNewFile makes an empty destination only if none exists. An existing destination is
		// later overwritten by FileOutputStream.
		destFile.createNewFile();
		if (!destFile.exists()) 
			throw new IOException("File \"" + source + "\" could not be created");

		FileInputStream fis = new FileInputStream(srcFile);
		// The length is cast to int, and the whole file goes into one buffer of exactly that size.
		// A zero-length source leaves only the empty destination and closes the stream, with no
		// chmod.
		int len = (int)srcFile.length();
		if (len > 0) 
		{
			boolean doFilter = true;
			for(String skipExt : DONTCHANGE)
			{
				String lowSource = source.toLowerCase();
				if(lowSource.endsWith(skipExt))
					doFilter = false;
			}
			byte[] data = null;
			try (BufferedInputStream bis = new BufferedInputStream(fis, len)) 
			{
				data = new byte[len];
				// A single read call fills the buffer; its count is not checked.
				bis.read(data);
			}

			if (filter != null && doFilter) 
			{
				// Bytes are decoded and re-encoded with the platform default charset around the
				// filter's replacement pass.
				String str = new String(data);
				String newStr = FindReplace.replace(str, filter);
				data = newStr.getBytes();
			}
			try (FileOutputStream fos = new FileOutputStream(destFile))
			{
				fos.write(data);
			}
			// Every non-empty copied file ends up with mode 666 through chmod.
			chmod(destFile, "666");
		}
		else
			fis.close();
	}

	public static void copyFile(String srFile, String dtFile) throws FileNotFoundException, IOException
	{
		File f1 = new File(srFile);
		File f2 = new File(dtFile);
		copyFile(f1, f2);
	}

	/**
	 * Copies with attributes and replaces any existing target. On IOException it logs, then
	 * retries once with the same options if the source still exists. The second failure is only
	 * printed, and nothing is rethrown to the caller.
	 */
	public static void copyFile(File srFile, File dtFile) throws IOException
	{

		Path sourcePath = srFile.toPath();
		Path targetPath = dtFile.toPath();
		try
		{
			Files.copy((sourcePath), targetPath, 
					StandardCopyOption.COPY_ATTRIBUTES, 
					StandardCopyOption.REPLACE_EXISTING);
		}
		catch(IOException t)
		{

			System.out.println("FileUtil.copyfile() Trouble copying " + sourcePath + "->" + targetPath);
			System.out.println("Err:" + t.getMessage() + " " + t);
			if(srFile.exists())
			{
				System.out.println("Second attempt.");
				try
				{
					Files.copy((sourcePath), targetPath, 
							StandardCopyOption.COPY_ATTRIBUTES, 
							StandardCopyOption.REPLACE_EXISTING);

				}
				catch(IOException tt)
				{
					System.out.println("Second Attempt failed");
				}
			}
			else
			{
				System.out.println(sourcePath + " does not exist");
			}
		}
	}
	/**
	 * Writes one zip entry per source that is a regular file. Each entry is named by the base name
	 * only, so a later source sharing a name with an earlier one fails with ZipException. That
	 * failure is logged, and the remaining sources are still processed. Each file is read fully
	 * into memory.
	 */
	public static void copyFilesZip(String[] sources, String zipfile) 
	{
		try
		{
			// The file stream is opened outside try-with-resources, but closing zos also closes
			// it.
			FileOutputStream fos = new FileOutputStream(new File(zipfile));
			try( ZipOutputStream zos = new ZipOutputStream(fos))
			{
				for (String source : sources) 
				{
					File f = new File(source);
					if(f.isFile())
					{
						ZipEntry entry = new ZipEntry(f.getName());
						try
						{
							zos.putNextEntry(entry);

							Path path = Paths.get(source);
							byte[] b = Files.readAllBytes(path);
							zos.write(b);
							zos.closeEntry();
						}
						catch(IOException ioe)
						{
							System.out.println("zip entry err:" + ioe.getMessage());
							ioe.printStackTrace(System.out);
						}
					}
				}
				zos.flush();
				zos.close();
			}
			catch(IOException ioe)
			{
				System.out.println("copyFilesZip err 1:" + ioe.getMessage());
				ioe.printStackTrace(System.out);
			}
		}
		catch(FileNotFoundException fnfe)
		{
			System.out.println("copyFilesZip err 2:" + fnfe.getMessage());
			fnfe.printStackTrace(System.out);
		}
	}

	/**
	 * Sources ending in .gz or .zip are copied unchanged. Any other source is compressed into the
	 * destination, with .gz appended when missing; for example, a destination of "/x/a.log"
	 * becomes "/x/a.log.gz". A zero-length source leaves an empty destination with no gzip data.
	 * The destination then receives mode 666 on either path.
	 */
	public static void copyFileGzip(String source, String destination) throws IOException 
	{
		File destFile = null;
		if(source.endsWith(".gz") ||source.endsWith(".zip"))
		{
			FileUtil.copyFile(source, destination);
			destFile = new File(destination);
		}
		else
		{
			File srcFile = new File(source);
			if (!srcFile.exists()) 
				throw new IOException("File \"" + source + "\" does not exist");
			
			String destgz = destination;
			if(!destgz.endsWith(".gz"))
				destgz = destgz + ".gz";
			 destFile = new File(destgz);
			destFile.createNewFile();
			if (!destFile.exists()) 
				throw new IOException("File \"" + source + "\" could not be created");
			
			// The 16 KiB size is used both for the read buffer and for the deflater's output
			// buffer.
			int bufsiz = 16*1024;
			try (FileInputStream fis = new FileInputStream(srcFile))
			{
			int len = (int)srcFile.length();
			if (len > 0) 
			{
				byte[] buffer = new byte[bufsiz];
					
				try(GZIPOutputStream gzos = new GZIPOutputStream(new FileOutputStream(destFile), bufsiz)) 
				{
					while ((len = fis.read(buffer)) > 0)
						gzos.write(buffer, 0, len);
				
					fis.close();
					gzos.finish();
					gzos.flush();
					gzos.close();
				}
			}
			}
		}
		chmod(destFile, "666");
	}

	/**
	 * Appends the source bytes when the destination exists and copies it otherwise. If either step
	 * throws IOException, the fallback copy uses REPLACE_EXISTING, which overwrites the
	 * destination instead of appending.
	 */
	public static void mergeFile(File srFile, File dtFile) throws IOException
	{
		Path sourcePath = srFile.toPath();
		Path targetPath = dtFile.toPath();
		
		try
		{
			if(dtFile.exists())
			{
				byte bytes[] = FileUtil.readBytes(srFile);
				Files.write(targetPath, bytes, StandardOpenOption.APPEND );
			}
			else
			{
				Files.copy((sourcePath), targetPath, 
					StandardCopyOption.COPY_ATTRIBUTES, 
					StandardCopyOption.REPLACE_EXISTING);
			}
		}
		catch(IOException t)
		{

			System.out.println("FileUtil.copyfile() Trouble copying " + sourcePath + "->" + targetPath);
			System.out.println("Err:" + t.getMessage() + " " + t);
			if(srFile.exists())
			{
				System.out.println("Second attempt.");
				try
				{
					Files.copy((sourcePath), targetPath, 
							StandardCopyOption.COPY_ATTRIBUTES, 
							StandardCopyOption.REPLACE_EXISTING);

				}
				catch(IOException tt)
				{
					System.out.println("Second Attempt failed");
				}
			}
			else
			{
				System.out.println(sourcePath + " does not exist");
			}
		}
	}

	public static void deleteOldFiles(File folder, long seconds, int maxNum)
	{
		deleteOldFiles(folder, seconds, maxNum, null);
	}
 
	/**
	 * The path-length guard rejects short paths; for example, "/tmp" (4 characters) is left alone
	 * while "/data" (5) is processed. After sorting with FileModifiedComparator, only the first
	 * min(length, maxNum) entries are considered. Each of those is deleted when it was last
	 * modified more than seconds ago. For example, seconds 3600 sets the cutoff at now minus
	 * 3,600,000 ms. Subfolders go only if empty, since File.delete fails otherwise.
	 */
	public static void deleteOldFiles(File folder, long seconds, int maxNum, FilenameFilter filter)
	{
		if(folder != null && (folder.getPath().length() > 4)) 
		{
			File[] f;
			if(filter == null)
				f = folder.listFiles();
			else
				f = folder.listFiles(filter);
			if(f == null)
				return;
			try
			{
				// A failed sort is logged, and the loop still runs over the array as it stands.
				Arrays.sort(f, new FileModifiedComparator());
			}
			catch(Exception e)
			{
				System.out.println("FileUtil.deleteOldFile()  " + e.getMessage());
			}
			long msec = System.currentTimeMillis() - seconds * 1000L;
			int n = Math.min(f.length, maxNum);
			for(int i=0; i<n; i++) 
			{
				File ff = f[i];
				long lm = ff.lastModified();
				if(lm < msec)
					ff.delete();
			}
		}
	}

	/**
	 * @param folder folder whose contents are deleted recursively
	 */
	public static void deleteAllFiles(File folder)
	{
		// Deletes children before their own entry, so nested folders are empty when removed. The
		// given folder itself is kept. Delete failures are ignored, and an unlistable or
		// non-directory argument returns at once.
		File[]	files  = folder.listFiles();
		if(files == null)
			return;
		for(File f : files)
		{
			if(f.isDirectory())
				FileUtil.deleteAllFiles(f);
			f.delete();
		}
	}
	static public boolean isProbablyFile(File f)
	{
		return isProbablyFile(f.getName());
	}
	/**
	 * A name-only, case-sensitive suffix test with no disk access. Callers use it as a cheap first
	 * guess before a real isDirectory or isFile check.
	 */
	static public boolean isProbablyFile(String name)
	{
		return name.endsWith(".ms") || name.endsWith(".zip") || name.endsWith(".dmx") ||
			name.endsWith(".gz") || name.endsWith(".mseed") || name.endsWith(".ss") ||
			name.endsWith(".xml") || name.endsWith(".json");
	}
	/**
	 * Returns base itself, or null when base is null, looks like a file and is not a directory, or
	 * cannot be listed. Entries admitted by FolderFilter are sorted with the comparator and walked
	 * recursively. Each one that comes back non-null and for which hasFiles is false is then
	 * deleted. Because children are checked after their own subtrees, a chain like base/a/b with b
	 * empty loses b first, then a.
	 */
	static public File getOldestFolder(File base, Comparator<File> comparator, LinkedList<File> foundFolders) 
	{
		if(base == null)
			return null;
		// A name without a file-like suffix is treated as a folder without asking the disk;
		// listFiles then returns null for a real file, which falls through to returning base.
		boolean isdir = !isProbablyFile(base) || Files.isDirectory(base.toPath());
		if(!isdir)
			return null;
		FolderFilter off = new FolderFilter(foundFolders);
		File[] dirs;

		try
		{
			dirs = base.listFiles(off);
		}
		catch(SecurityException se)
		{
			LogFile.add("Cannot list files in " + base.getAbsolutePath() + "Is is readable? " + se.getMessage());
			return null;
		}
		if(dirs != null && dirs.length > 0)
		{
			try
			{
				Arrays.sort(dirs, comparator);
			}
			catch(Exception e)
			{
				e.printStackTrace(System.out);
				System.out.println(e.getMessage());
			}
			File found = null;
			for (File dir : dirs)
			{
				found = getOldestFolder(dir, comparator, foundFolders);
				// Remove empty subfolders along the way
				if(found != null && !found.equals(base))
				{
					if(!hasFiles(found))
					{
						found.delete();
					}
				}				
			}
		}
		return base;
	}

	/**
	 * Searches recursively for the file with the largest lastModified whose name contains keyword.
	 * An earlier find wins ties. Folders are descended into but never returned, and the result is
	 * null when nothing matches or folder is not a directory.
	 */
	public static File getNewestFile(File folder, String keyword)
	{
		File best = null;
		if(folder.isDirectory())
		{
			File[] files = folder.listFiles();
			if(files != null)
			for(File f : files)
			{
				File ff = null;
				if(f.isDirectory())
					ff = getNewestFile(f, keyword);
				else
				{
					if(f.getName().contains(keyword))
						ff = f;
				}
				if(ff != null)
				{
					if(best == null)
						best = ff;
					else
					{
						if(best.lastModified() < ff.lastModified())
							best = ff;
					}
				}
			}
		}
		return best;
	}

	/**
	 * @return array of files from the base folder, using sub folders if necessary
	 */
	public static File[] getOldestFiles(String folder, int num, FilenameFilter filter)
	{
		// Same as the File overload, with the path wrapped in a File.
		return FileUtil.getOldestFiles(new File(folder), num, filter);
	}
	/**
	 * Concatenates the listings, filtered when a filter is given, of each folder from
	 * getOldestFolders, in listFiles order with no sorting. The result is then cut to num entries.
	 * For example, listings of 3 and 4 entries with num 5 give all 3 plus the first 2 of the
	 * second. A num of zero or less skips every folder and yields null. A SecurityException
	 * returns null at once, and other exceptions are logged, returning what was gathered.
	 */
	public static File[] getOldestFiles(File rootFolder, int num, FilenameFilter filter)
	{
		File[] f = null;
		try
		{
			LinkedList<File> folders = FileUtil.getOldestFolders(rootFolder, 5);
			for(File folder : folders)
			{
				if(num <= 0)
					continue;
				if(folder != null && folder.isDirectory())
				{
					File[] files;
					try
					{
						if(filter == null)
							files = folder.listFiles();
						else
							files = folder.listFiles(filter);
					}
					catch(SecurityException se)
					{
						LogFile.add(" Cannot listFiles in " + folder.getAbsolutePath() + "  " + se.getMessage());
						return null;
					}
					// The first listing is taken as-is; later non-empty listings are appended by
					// copying both arrays into a new one.
					if(f == null)
						f = files;
					else if(files != null && files.length > 0)
					{
						File[] ff = new File[f.length + files.length];
						System.arraycopy(f, 0, ff, 0, f.length);
						System.arraycopy(files, 0, ff, f.length, files.length);
						f = ff;
					}
				}
			}
			if(f != null && f.length > num)
				f = Arrays.copyOfRange(f, 0, num);
		}
		catch(Exception e)
		{
			LogFile.add("Exception in getOldestFiles " + e.getMessage());
			e.printStackTrace(System.out);
		}
		// Weird, hidden files
		if(f != null)
			for(File ff : f)
			{
				// Each returned entry whose name starts with "." and is not a directory is logged
				// and copied to its grandparent folder under the same name. For example, /d/x/y/.f
				// is copied to /d/x/.f. The original stays in place and in the returned array.
				if(ff.getName().startsWith(".") && !ff.isDirectory())
				{
					if(ff.exists() )
					{
						String s = ff.getPath() + " - isfile=" + ff.isFile() + "len=" + ff.length();
						System.out.println(s);
						File fout = new File(ff.getParentFile().getParent(), ff.getName());
						try
						{
							FileUtil.copyFile(ff, fout);
							System.out.println("Weird File Wrote: " + fout.getPath());
						}
						catch(IOException ioe)
						{
							System.out.println("Weird File. Cant write " + fout.getPath());
						}
					}
					else
					{
						System.out.println("Weird File. Already gone " + ff.getPath());
						
					}
				}
			}
		return f;
	}
	/**
	 * @param hoursBack time to keep files (in hours)
	 */
	public static void deleteFilesOlderThanNHours(int hoursBack, String dir)
	{
		// Checks only the folder's direct entries and does not recurse; subfolders are removed
		// only when empty. The 60L factor makes the arithmetic long. For example, hoursBack 24
		// gives a cutoff of now minus 86,400,000 ms with no int overflow.
		File directory = new File(dir);
		if(directory.exists())
		{
			File[] listFiles = directory.listFiles();
			long purgeTime = System.currentTimeMillis() - (hoursBack * 60L * 60 * 1000);
			if(listFiles != null) 
			for(File listFile : listFiles)
			{
				if(listFile.lastModified() < purgeTime)
				{
					if (!listFile.delete()) 
					{
						System.out.println("Unable to delete file: " + listFile);
					}
				}
			}
		}
		else
		{
			System.out.println("Failed deleting old files.  " + dir + " does not exist");
		}
	}

	public static String readFile(String pathname) throws IOException
	{
		return  readFile(new File(pathname));
	}
	/**
	 * Reads line by line and re-joins the lines with the platform line separator. Line endings are
	 * therefore normalized, and a separator always follows the last line. For example, "a\r\nb"
	 * becomes "a\nb\n" where the separator is "\n".
	 */
	public static String readFile(File file) throws IOException 
	{
		StringBuilder fileContents = new StringBuilder((int)file.length());
		Scanner scanner = new Scanner(file);
		String lineSeparator = System.getProperty("line.separator");

		try 
		{
			while(scanner.hasNextLine()) 
			{        
				fileContents.append(scanner.nextLine()).append(lineSeparator);
			}
			return fileContents.toString();
		} finally 
		{
			scanner.close();
		}
	}

	/**
	 * Returns null when the file is missing or is not a regular file.
	 */
	public static byte[] readBytes(File file) throws IOException 
	{
		byte b[] = null;
		
		if(file.isFile())
		{
			Path path = Paths.get(file.getPath());
			b = Files.readAllBytes(path);
		}
		return b;
	}

	/**
	 * Overwrites the file with text in the platform default charset. With allWritable true, read
	 * and write are granted to everybody. Otherwise only the owner's flags are set, and other
	 * users' existing bits are not touched. Any exception prints the stack trace and returns
	 * false.
	 */
	public static boolean writeFile(String text, String filename, boolean allWritable)
	{

		File f = new File(filename);
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(f)))
		{
			writer.write(text);
			f.setWritable(true, !allWritable);
			f.setReadable(true, !allWritable);
		}
		catch(Exception e)
		{
			System.out.println(Arrays.toString(e.getStackTrace()));
			return false;
		}
		return true;		
	}

	/**
	 * Opens the folder in the desktop file browser, creating it if needed.
	 * @param folder to show
	 */
	public static boolean displayFolder(String folder)
	{
		// Creates the folder tree when it is not already a directory, then opens it with Desktop.
		// The result is true only when open was reached and did not throw IOException; a failed
		// mkdirs leaves it false.
		boolean ok = false;
		File file = new File(folder);
		if(!file.isDirectory())
			file.mkdirs();
		try 
		{
			Desktop desktop = Desktop.getDesktop();
			if(file.isDirectory())
			{
				desktop.open(file);
				ok = true;
			}
		} 
		catch (IOException e) 
		{
			System.out.println("Cant open [" + folder + "]: " + e.getMessage());
		}
		return ok;
	}

	/**
	 * @param f file
	 * @return extension of file name
	 */
	public static String getExtension(File f)
	{
		return getExtension(f.getName());
	}

	/**
	 * @param filename file name
	 * @return extension of file name
	 */
	public static String getExtension(String filename)
	{
		// Returns everything from the first dot after the last separator, including the dot, or ""
		// when there is none. For example, "dir/a.tar.gz" gives ".tar.gz", "dir.v2/file" gives ""
		// with '/' as separator, and ".bashrc" gives the whole name.
		int i = filename.lastIndexOf(File.separatorChar);
		if(i < 0)
			i = 0;
		i = filename.indexOf('.', i);
		if(i >= 0)
			return filename.substring(i);
		return "";
	}
	/**
	 * @return true if not empty
	 */
	public static boolean hasFiles(String folderPath)
	{
		return hasFiles(new File(folderPath));
	}
	/**
	 * Returns true when the folder is a directory holding at least one entry of any kind, hidden
	 * ones and subfolders included. A missing path, a non-directory or an IOException while
	 * listing all give false. findAny stops at the first entry, and try-with-resources closes the
	 * directory stream.
	 */
	public static boolean hasFiles(File folder)
	{
		Path p = folder.toPath();
		boolean ok = false;
		if(Files.isDirectory(p))
		{
			try (Stream<Path> entries = Files.list(p))
			{
				ok = entries.findAny().isPresent();
			}
			catch(IOException ioe)
			{
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * Shared by every caller and flipped on each getTreeFiles call, so successive calls walk the
	 * folder list in opposite orders.
	 */
	private static boolean _treeFileToggle = false;
	static Ffilter FILEFILTER = new Ffilter(false);
	/**
	 * 
	 * @param base     root of tree
	 * @param num      cap number returned
	 * @return get list of ~ num files from the tree,  empty folders are removed
	 */
	public static ArrayList<File> getTreeFiles(File base, int num)
	{
		// get all folders with files 
		ArrayList<File> tree = getTrimmedTree(base);
		// Collects up to num regular files from the pruned leaf folders plus base, which is
		// appended last and so scanned last or, on reversed calls, first.
		tree.add(base);
		// alternate the traversal order on every call
		if(_treeFileToggle)
			Collections.reverse(tree);
		_treeFileToggle = !_treeFileToggle;

		ArrayList<File> treeFiles = new ArrayList<File>(); 
		int n = 0;
		for(File dir : tree)
		{
			if(n < num) 
			{ 
				File[] files = dir.listFiles(FILEFILTER);
				if(files != null)
				{
					// Each folder contributes at most num - n files in listFiles order. For
					// example, with num 10, a folder of 7 gives all 7. The next folder of 5 gives
					// its first 3, and the loop then breaks.
					int i = Math.min(num - n, files.length);
					if(i > 0)
					{
						if(i == files.length)
							treeFiles.addAll(Arrays.asList(files));
						else
							treeFiles.addAll((Arrays.asList(files)).subList(0, i) );
						n += i;
					}
				}
			}
			else
				break;
		}
		return treeFiles;
	}
	
	/**
	 * For each leaf folder last modified more than 4000 ms ago, the folder is deleted while
	 * hasFiles reports it empty, and the walk then climbs through its parents. The climb stops at
	 * a non-empty folder or at base, and that stopping folder is added. More recent leaves are
	 * left out entirely. Two empty siblings that climb to the same parent add it twice.
	 */
	public static ArrayList<File> getTrimmedTree(File base)
	{
	
		ArrayList<File> tree = getDirTree(base);
		ArrayList<File> tree2 = new ArrayList<>();
		for(File dir : tree)
		{
			File d = dir;
			long delta = System.currentTimeMillis() - d.lastModified();
			if(delta > 4000)
			{
				while(!hasFiles(d) && !d.equals(base)) 
				{
					d.delete();
					d = d.getParentFile();
				}
				tree2.add(d);
			}
		}
		return tree2;
	}
	
	/**
	 * In directory mode, names with a file-like suffix are rejected without disk access, and the
	 * rest must really be directories. In file mode, such names are accepted without disk access,
	 * and the rest must really be regular files. A folder named like "data.xml" therefore counts
	 * as a file in both modes.
	 */
	private static class Ffilter implements FilenameFilter 
	{
		private final boolean _onlyDirs;

		public Ffilter(boolean onlyDirs)
		{
			_onlyDirs = onlyDirs;
		}
		@Override
		public boolean accept(File dir, String name) 
		{
			if(_onlyDirs)
			{
				boolean isdir = !isProbablyFile(name);
				if(isdir)
					isdir = new File(dir, name).isDirectory();
				return isdir;
			}
			else
			{
				boolean isfile = isProbablyFile(name);
				if(!isfile)
					isfile =  new File(dir, name).isFile();
				return isfile;
			}
		}

	}

	static Ffilter DIRFILTER = new Ffilter(true);
	/**
	 * @return arraylist of folders not having any subfolders
	 */
	public static ArrayList<File> getDirTree(File base)
	{
		// Returns only leaf folders, meaning those with no subfolders that pass DIRFILTER, and
		// never includes base itself. For example, base/a/b and base/c give [b, c]. The result is
		// empty when base has no subfolders or cannot be listed.
		ArrayList<File> tree = new ArrayList<File>();
		// get subfolders
		File[] dirs = base.listFiles(DIRFILTER);
		if(dirs != null)
		for(File dir : dirs)
		{
			ArrayList<File> subtree = getDirTree(dir);
			if(subtree.isEmpty())
				tree.add(dir);
			else
				tree.addAll(subtree);
		}
		return tree;
	}
	/**
	 * Prints the used share of the /data file system, once inside getPercentUsed and once here.
	 */
	public static void main(String[] s)
	{
		float percent = getPercentUsed(new File("/data"));
		System.out.println("percent=" + percent);
	}
	/**
	 * Computes (total - usable) * 100 / total as a float. Space not available to this JVM counts
	 * as used. For example, total 200 and usable 50 bytes give 75.00. A path that names no
	 * partition reports total 0, and the float division then yields NaN.
	 */
	public static float getPercentUsed(File f)
	{
		long totes = f.getTotalSpace();
		long usable = f.getUsableSpace();
		long used = totes - usable;
		float percent = (float)(used*100L)/totes;
		System.out.printf("%.2f\n", percent);
		return percent;
	}
}
