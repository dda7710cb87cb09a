/*
 * Runs the project's SeisFtpServer on a temporary folder and drives it with FtpGetter, FtpPutter,
 * FtpClient and FtpSyncer, checking which files end up on each side. Every test starts the server
 * through serve and stops it in a finally block, so the fixed FTP port is free for the next test.
 * kelunji builds the UrlUser that the getter and putter log in with, while login returns a raw
 * FtpClient for protocol-level checks.
 */
package com.garderel.net.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderel.ftpserver.SeisFtpServer;
import com.garderel.util.UrlUser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpGetterTest
{
	/** The project's FTP server, serving root to kelunji */
	static SeisFtpServer serve(File root) throws Exception
	{
		SeisFtpServer server = new SeisFtpServer();
		// The server listens on SeisFtpServer.FTP_PORT, with the same user and password that login
		// and kelunji use.
		server.init(true, root.toString(), SeisFtpServer.FTP_PORT, "kelunji", "secret", 60, 5);
		server.start();
		return server;
	}

	static FtpClient login() throws Exception
	{
		FtpClient ftp = new FtpClient("127.0.0.1");
		ftp.setTimeout(5000);
		ftp.login("kelunji", "secret");
		return ftp;
	}

	/** The address of the project's FTP server, logged in as kelunji, at path */
	static UrlUser kelunji(String path)
	{
		UrlUser url = new UrlUser();
		url.fUrl = "127.0.0.1";
		url.fPath = path;
		url.fUser = "kelunji";
		url.fPassword = "secret";
		return url;
	}

	@Test
	void fetchesAndRemovesTheRemoteFiles(@TempDir Path tmp) throws Exception
	{
		// FtpClient always connects to port 21, so the project's own FTP server listens there
		File remote = tmp.resolve("root/in").toFile();
		remote.mkdirs();
		Files.writeString(new File(remote, "a.ms").toPath(), "first");
		Files.writeString(new File(remote, "~partial").toPath(), "skipped");
		SeisFtpServer server = serve(tmp.resolve("root").toFile());
		try
		{
			FtpGetter getter = new FtpGetter();
			getter.setUrlUser(kelunji("/in"));
			getter.setFolder(tmp.resolve("local").toString());
			// Fetches the files in /in into the local folder.
			getter.getFiles();

			assertEquals("first", Files.readString(tmp.resolve("local/a.ms")));
			// files being written (~) stay on the server; fetched ones are removed from it
			assertArrayEquals(new String[] {"~partial"}, remote.list());
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	void putSendsAllButTheBlacklistedStationsFiles(@TempDir Path tmp) throws Exception
	{
		File out = tmp.resolve("out").toFile();
		out.mkdirs();
		for (String site : new String[] {"ABC", "ABCD"})
			Files.writeString(new File(out, "20240105_1200_" + site + ".ms").toPath(), site);
		File remote = tmp.resolve("root").toFile();
		remote.mkdirs();
		SeisFtpServer server = serve(remote);
		try
		{
			FtpPutter putter = new FtpPutter();
			UrlUser url = kelunji("/");
			url._makeSubfolders = false;
			// Blacklisting ABC must not also catch ABCD.
			url.blackList.add("ABC");
			putter.setUrlUser(url);
			putter.setFolder(out);
			putter.putFiles();

			// ABC's file is dropped unsent, ABCD's is sent
			assertArrayEquals(new String[] {"20240105_1200_ABCD.ms"}, remote.list());
			// The local folder ends empty: both the sent file and the blacklisted one are removed
			// from it.
			assertArrayEquals(new String[0], out.list());
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	void readsEachReplyWhole(@TempDir Path tmp) throws Exception
	{
		SeisFtpServer server = serve(tmp.toFile());
		try
		{
			FtpClient ftp = login();
			ftp.getResponseString();
			// FEAT has a multi-line reply, which comes in one piece
			ftp.issueCommand("FEAT");
			String reply = ftp.getResponseString();
			// The whole multi-line reply must be returned, up to its closing 211 End line.
			assertTrue(reply.endsWith("211 End\n"), reply);
			assertEquals("/", ftp.getCurrentDir());
			ftp.closeServer();
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	void listsAFolderLargerThanTheSocketBuffers(@TempDir Path tmp) throws Exception
	{
		File big = tmp.resolve("big").toFile();
		big.mkdirs();
		// some 6 MB of listing, more than the loopback socket buffers take
		String name = "x".repeat(240);
		for (int i = 0; i < 20000; i++)
			new File(big, name + i).createNewFile();
		SeisFtpServer server = serve(tmp.toFile());
		try
		{
			FtpClient ftp = login();
			ftp.cd("/big");
			FtpFile[] files = ftp.listFiles();
			assertEquals(20000, files.length);
			// For a listed file, fPath holds the folder it was listed from.
			assertEquals("/big", files[0].fPath);
			// listAll must return the same 20000 entries.
			assertEquals(20000, ftp.listAll().length);
			ftp.closeServer();
		}
		finally
		{
			server.stop();
		}
	}

	/** Serves remote and syncs its root into a new local folder, leaving out the folder "skip" */
	static File syncWithoutSkip(Path tmp, File remote) throws Exception
	{
		File local = tmp.resolve("local").toFile();
		local.mkdirs();
		SeisFtpServer server = serve(remote);
		try
		{
			// Logs in, excludes the folder skip, and copies the remote root / into local.
			new FtpSyncer("127.0.0.1").doSync("kelunji", "secret", new String[] {"skip"}, "/", local.toString());
		}
		finally
		{
			server.stop();
		}
		return local;
	}

	@Test
	void syncLeavesOutTheExcludedFolder(@TempDir Path tmp) throws Exception
	{
		File remote = tmp.resolve("root").toFile();
		new File(remote, "skip").mkdirs();
		Files.writeString(new File(remote, "a.ms").toPath(), "first");
		Files.writeString(new File(remote, "skip/b.ms").toPath(), "second");

		File local = syncWithoutSkip(tmp, remote);

		assertEquals("first", Files.readString(new File(local, "a.ms").toPath()));
		assertFalse(new File(local, "skip").exists());
	}

	@Test
	void syncWithEverythingExcludedWritesNothing(@TempDir Path tmp) throws Exception
	{
		File remote = tmp.resolve("root").toFile();
		new File(remote, "skip").mkdirs();
		Files.writeString(new File(remote, "skip/b.ms").toPath(), "second");

		// With the only folder excluded, the local folder stays empty.
		assertArrayEquals(new String[0], syncWithoutSkip(tmp, remote).list());
	}
}
