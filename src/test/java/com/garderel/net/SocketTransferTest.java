/*
 * Runs SocketTransfer.listen on another thread and sends it a string from a second SocketTransfer
 * over loopback, checking that the string arrives whole. The first test takes a free port and
 * retries the send until the listener accepts. The second test binds the listener's _server
 * itself, so the port is known before listen runs. An exception from listen comes back as its
 * text, which then fails the equality check.
 */
package com.garderel.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SocketTransferTest
{
	@Test
	void receivesTheStringSentToIt() throws Exception
	{
		int port;
		// Opening and closing a server on port 0 gives a port number that was free a moment
		// before.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		SocketTransfer listener = new SocketTransfer(port, null);
		CompletableFuture<String> got = CompletableFuture.supplyAsync(() -> {
			try
			{
				return listener.listen();
			}
			catch (Exception e)
			{
				return e.toString();
			}
		});
		// longer than one 256-byte read
		String msg = "status:" + "x".repeat(300);
		// This tries up to 50 times, 100 ms apart (about 5 s); a ConnectException means nothing is
		// listening yet, and the loop stops early once listen has returned.
		for (int i = 0; i < 50 && !got.isDone(); i++)
		{
			try
			{
				new SocketTransfer(port, "127.0.0.1").send(msg);
				break;
			}
			catch (java.net.ConnectException notYet)
			{
				Thread.sleep(100);
			}
		}
		assertEquals(msg, got.get(10, TimeUnit.SECONDS));
		listener.close();
	}

	@Test
	void receivesTextWithAccentedLetters() throws Exception
	{
		SocketTransfer listener = new SocketTransfer(0, null);
		listener._server = new java.net.ServerSocket(0);
		CompletableFuture<String> got = CompletableFuture.supplyAsync(() -> {
			try
			{
				return listener.listen();
			}
			catch (Exception e)
			{
				return e.toString();
			}
		});
		// as the platform's charset carries it; in UTF-8 each accented letter takes two bytes
		String msg = new String("status: Zürich, Île-de-France, Wellington ".repeat(10).getBytes());
		new SocketTransfer(listener._server.getLocalPort(), "127.0.0.1").send(msg);
		assertEquals(msg, got.get(10, TimeUnit.SECONDS));
		listener.close();
	}
}
