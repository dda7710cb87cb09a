/*
 * Moves one string per TCP connection between two processes. send connects to the configured host
 * and port, writes the string's bytes in the platform default charset, and closes. listen binds a
 * server socket on first use, accepts one connection, reads it to end of stream and returns the
 * text. main keeps listening on STREAMS_PORT until an exception ends the loop.
 */
package com.garderel.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketTransfer  {


	public static final int STREAMS_PORT = 58770;
	
	InetAddress  _sendAddress = null;  
	ServerSocket _server = null;
	int _port;

	/**
	 * A null host name targets the local host; an unknown name throws UnknownHostException here.
	 */
	public SocketTransfer(int port, String sendHostname) throws UnknownHostException {
		if (sendHostname == null)
			_sendAddress = InetAddress.getLocalHost();
		else		
			_sendAddress = InetAddress.getByName(sendHostname); 
		_port = port;
		
	}

	/**
	 * Returns true on success; any connection or write failure surfaces as an IOException.
	 */
	public boolean send(String str) throws IOException {
		
		Socket sender = new Socket(_sendAddress, _port);
			
		try {
			OutputStream os = sender.getOutputStream();
			os.write(str.getBytes());
			os.flush();  // Flush stream
			os.close();
		} finally {
			sender.close();
		}

		return true; // all done.
	}

	/**
	 * Blocks until a client connects. The end of that client's stream ends the message, and each
	 * chunk read is also echoed to standard output.
	 */
	public String listen() throws IOException {
		if (_server == null) {
			_server = new ServerSocket(_port);
		}

		Socket sock = _server.accept();
		
		try {
		InputStream is = sock.getInputStream();
		byte[] b = new byte[256];
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int n;
		while((n = is.read(b)) > 0) {
			String sub = new String(b, 0, n);
			System.out.println("[" + sub + "]");
			buf.write(b, 0, n);
		} 
		
		return buf.toString();
		} finally {
			sock.close();
		}
	}
	/**
	 * Does nothing when listen was never called.
	 */
	public void close() throws IOException {
		if (_server != null)
			_server.close();
	}

	public static void main(String[] args) {
		try {
			SocketTransfer sf = new SocketTransfer(STREAMS_PORT, null);
			while (true) {
				String s = sf.listen();
				System.out.println(s + "\n\n");
			}
		}
		catch (Exception e) {
			System.out.println("What went Wrong? " + e.getMessage());
			e.printStackTrace(System.out);
		}
	}

}
