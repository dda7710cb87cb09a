/*
 * Serves a small password-gated web interface through the JDK HttpServer: a wave page with its
 * refresh interval filled in, the latest wave image as PNG, station XML response files, a status
 * JSON string and static resources copied from the classpath. All page data is static state shared
 * by every handler thread: setImage supplies the image, setStatusJson the JSON, setPassword the
 * password, and a map of logged-in remote hosts gates most handlers. start(port) binds the server,
 * registers one context per path and runs handlers on a fixed pool of ten threads. setDir with
 * setMethod(WRITE) also keeps index.html, wave.png and the static files on disk for an external
 * web server.
 */
package com.garderel.streams;

import com.garderel.util.LogFile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class LSHttp {
	/**
	 * Compared by ordinal against the int in _method, so OFF is 0, EMBEDDED 1 and WRITE 2;
	 * reordering these constants changes what stored method values mean.
	 */
	public static enum Method { OFF, EMBEDDED, WRITE };
	private final int _maxConnections = 10;
	/**
	 * Null whenever nothing is listening; toString, isRunning, getPort and start all rely on this.
	 */
	HttpServer _server = null;
	ExecutorService _threadPool = null;
	
	@Override
	public String toString() {
		String s;
		if (_server == null) {
			s = "LSHTTP: No server.  Is Port Available?";
		} else {
			s = "LSHTTP: "+_server.getAddress().getHostString() + ":"+_server.getAddress().getPort();
		}
		return s;
	}
	
	/**
	 * Parallel arrays: key i is replaced by value i in getKeyFilledPage, and the keys are used as
	 * regular expressions by replaceAll.
	 */
	static String[]  _waveKeys =  { "%REFRESH%" };
	static String[]  _waveVals =  { "3000" }; // replaceAll only works with String
	/**
	 * Copied into _waveVals[0] by StreamsHandler on every wave page request, so a later setDir
	 * writes that value rather than the initial one.
	 */
	static long _refreshMsecs = StreamsLogic.WEB_REFRESH;
	static String _wavePage = getResourceString("/com/garderel/streams/web/wave.html");
	static byte[] _loginPage = getResourceBytes("/com/garderel/streams/web/login.html");
	static byte[] _statusJson = "{}".getBytes();	// until the first status is built
	/**
	 * Cached once and sent by every handler as the content length of the login page.
	 */
	static int _loginPageLen = _loginPage.length;

	static BufferedImage _waveImg = null;
    /**
     * True while WavePngHandler is encoding, during which setImage keeps the previous image
     * instead of replacing it.
     */
    static boolean _sendingImg = false;
	
	private static String _pwd = "gecko";
	private String _err="";
	
	/**
	 * Relative to the working directory until setDir replaces these files.
	 */
	private static File _dir = new File("streams");
	private static final String OLD_FILENAME = "wave.old.png";
	private static File _oldImg = new File(_dir, OLD_FILENAME);
	private static final String NEW_FILENAME = "wave.png";
	private static File _newImg = new File(_dir, NEW_FILENAME);
	private static File _indexPage = new File(_dir, "index.html");
	
	/**
	 * Holds a Method ordinal; 0 means OFF.
	 */
	private static int _method = 0;
	
	/**
	 * Replaces "%U" with the user's home directory, so "%U/streams" becomes "<home>/streams",
	 * creates the folder, rebuilds the file paths, then writes index.html and the five static
	 * resources. Write failures are only logged, so a missing file here does not stop the server.
	 */
	public static void setDir(String dir) {
		_dir = new File(dir.replace("%U", System.getProperty("user.home")));
		if (!_dir.exists()) {
			_dir.mkdirs();
		}
		_oldImg = new File(_dir, OLD_FILENAME);
		_newImg = new File(_dir, NEW_FILENAME);
		_indexPage = new File(_dir, "index.html");
		
		// Uses whatever refresh value _waveVals holds now: 3000 unless a wave page request has
		// already replaced it.
		byte[] page = getKeyFilledPage(_wavePage, _waveKeys, _waveVals);
		try (FileOutputStream fos = new FileOutputStream(_indexPage)) {
			fos.write(page);
		} catch (IOException ioe) {
			LogFile.add("Cant write index.html to "+_indexPage.getPath()+" :"+ioe.getMessage());			
		}
		writeFile("status.html");
		writeFile("status.js");
		writeFile("streams.css");
		writeFile("favicon.ico");
		writeFile("streams.png");
	}
	/**
	 * Copies the classpath resource of the same name under web/ into _dir, overwriting any
	 * existing file.
	 */
	private static void writeFile(String filename) {
		try (FileOutputStream fos = new FileOutputStream(new File(_dir, filename))) {
			byte[] b = getResourceBytes("/com/garderel/streams/web/"+filename);
			fos.write(b);
		} catch (IOException ioe) {
			LogFile.add("Cant write "+filename+" to "+_dir+" :"+ioe.getMessage());						
		}		
	}
	public static String getDir() {
		return _dir.getPath();
	}
	public static int getMethod() {
		return _method;
	}
	public static void setMethod(int method) {
		_method = method;
	}
	public static void setPassword(String pwd) {
		_pwd = pwd;
	}
	
	private static String getResourceString(String path) {
		String s = null;
		byte[] b  = getResourceBytes(path);
		if (b != null) {
			s = new String(b);
		} 

		return s;
	}
	
	/**
	 * Reads the whole resource into memory and returns null if reading fails.
	 */
	private static byte[] getResourceBytes(String path) {
		byte[] data = null;
		try (InputStream is = LSHttp.class.getResourceAsStream(path)) {
			data = is.readAllBytes();
		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
		    ioe.printStackTrace(System.out);
		}

		return data;
	}
	/**
	 * Gives open exchanges up to one second, then interrupts running handler threads through
	 * shutdownNow.
	 */
	public void stop() {
		if (_server != null) {
			_server.stop(1);
			_server = null;
		}
		if (_threadPool != null) {
			_threadPool.shutdownNow();
		}
	}
    public boolean isRunning() {
        return (_server != null);
    }
	/**
	 * Returns true at once if already listening on the requested port; otherwise stops any old
	 * server and binds a new one (backlog 0 lets the system choose). If binding fails, _err keeps
	 * the message, _server stays null and the result is false.
	 */
	public boolean start(int port) {
		if (_server != null) {
			if (port == getPort()) {
				return true;
			}		
		}
		try {
			stop();
			_server = HttpServer.create(new InetSocketAddress(port), 0);
			// "/" matches any path no longer context claims, so unknown paths receive the wave
			// page.
			_server.createContext("/", new StreamsHandler());
			_server.createContext("/wave.png", new WavePngHandler());
			_server.createContext("/streams/wave.png", new WavePngHandler());
			_server.createContext("/stationxml", new StationXmlHandler());
			_server.createContext("/streams/stationxml", new StationXmlHandler());
			_server.createContext("/cgi-bin/geckolink/stationxml", new StationXmlHandler());
			_server.createContext("/fdsnws/station/1/query", new StationXmlHandler());
			_server.createContext("/status.json", new StatusJsonHandler());
			_server.createContext("/streams/status.json",new StatusJsonHandler());
			// Each of these resources is read into memory once, here, and served from that copy
			// until the next start.
			createContext("/status.html", "text/html");
			createContext("/status.js", "text/javascript");
			createContext("/streams.css", "text/css");
			createContext("/favicon.ico", "image/x-icon");
			createContext("/streams.png", "image/png");
			createContext("/streams/status.html", "text/html");
			createContext("/streams/status.js", "text/javascript");
			createContext("/streams/streams.css", "text/css");
			createContext("/streams/favicon.ico", "image/x-icon");
			createContext("/streams/streams.png", "image/png");
			_threadPool = Executors.newFixedThreadPool(_maxConnections);
			_server.setExecutor(_threadPool);
			_err = "";
			_server.start();
		} catch (IOException ioe) {
			_err = ioe.getMessage();
			System.out.println("LSHttp.start() "+this+": "+_err);
			_server = null;
		}
		return (_server != null);
	}
	private void createContext(String filepath) {
		createContext(filepath, "text/plain");
	}
	/**
	 * Takes the name after the last slash, so "/streams/status.js" and "/status.js" both serve the
	 * resource "status.js".
	 */
	private void createContext(String filepath, String contentType) {
		String filename = filepath.substring(filepath.lastIndexOf('/')+1);
		_server.createContext(filepath, new PageHandler(
				LSHttp.getResourceBytes("/com/garderel/streams/web/"+filename), contentType));		
	}
	public int getPort() {
		int port = 0;
		if (_server != null) {
			port = _server.getAddress().getPort();
		}
		return port;
	}
	public String getErrMessage() {
		return _err;
	}

	/**
	 * Shared login flow: a URI containing "pwd=" gets a one-byte body, '1' if the host is already
	 * logged in or the URI contains "pwd=" followed by the current password (a substring match,
	 * which also logs the host in), else '0'. Any other request from a host not logged in gets the
	 * login page; a logged-in host gets the fixed content.
	 */
	public class PageHandler implements HttpHandler {
		byte[] _pagecontent;
		String _contentType;
		public PageHandler(byte[] pagecontent, String contentType) {
			_pagecontent = pagecontent;
			_contentType = contentType;
		}
		@Override
		public void handle(HttpExchange he) throws IOException {
			String uri = he.getRequestURI().toString();
			boolean loggedIn = getLoggedIn(he);
			
			int len;
			byte[] page;
			if (uri.contains("pwd=")) {
				len = 1;
				page = new byte[1];
				if (!loggedIn) {
					String key = "pwd="+_pwd;
					if (uri.contains(key)) {
						setLoggedIn(he);
						page[0] = '1';
					} else if (uri.contains("pwd=")) {
						page[0] = '0';
					}
				} else {
					page[0] = '1';
				}
			} else if (!loggedIn) {
				len = _loginPageLen;
				page = _loginPage;
			} else {
				page = _pagecontent;
				len = page.length;
			}
			// The content type is set for every reply, including the login page and the one-byte
			// '1' or '0'.
			he.getResponseHeaders().add("Content-Type",_contentType);
			he.sendResponseHeaders(200,len);
			OutputStream os = he.getResponseBody();
			os.write(page);
			os.close();
			he.close();
		}
	}
	/**
	 * Same login flow as PageHandler, but a logged-in host receives the bytes last passed to
	 * setStatusJson ("{}" before then) and no Content-Type header is set.
	 */
	public class StatusJsonHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange he) throws IOException {
			String uri = he.getRequestURI().toString();
			boolean loggedIn = getLoggedIn(he);

			int len;
			byte[] page;
			if (uri.contains("pwd=")) {
				len = 1;
				page = new byte[1];
				if (!loggedIn) {
					String key = "pwd="+_pwd;
					if (uri.contains(key)) {
						setLoggedIn(he);
						page[0] = '1';
					} else if (uri.contains("pwd=")) {
						page[0] = '0';
					}
				} else {
					page[0] = '1';
				}
			} else if (!loggedIn) {
				len = _loginPageLen;
				page = _loginPage;
			} else {
                page = _statusJson;
                len = page.length;
			}
			
			he.sendResponseHeaders(200,len);
			OutputStream os = he.getResponseBody();
			os.write(page);
			os.close();
			he.close();			
		}		
	}

	/**
	 * Same login flow; for a logged-in host the wave page is rebuilt per request with %REFRESH%
	 * set to the current _refreshMsecs, writing into the shared _waveVals array.
	 */
	static class StreamsHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange he) throws IOException {
			String uri = he.getRequestURI().toString();
			boolean loggedIn = getLoggedIn(he);

			int len;
			byte[] page;
			if (uri.contains("pwd=")) {
				len = 1;
				page = new byte[1];
				if (!loggedIn) {
					String key = "pwd="+_pwd;
					if (uri.contains(key)) {
						setLoggedIn(he);
						page[0] = '1';
					} else if (uri.contains("pwd=")) {
						page[0] = '0';
					}
				} else {
					page[0] = '1';
				}
			} else if (!loggedIn) {
				len = _loginPageLen;
				page = _loginPage;
			} else {
				_waveVals[0] = ""+_refreshMsecs;
				page = getKeyFilledPage(_wavePage, _waveKeys, _waveVals);
				len = page.length;
			}
			
			he.sendResponseHeaders(200,len);
			OutputStream os = he.getResponseBody();
			os.write(page);
			os.close();
			he.close();
		}
	}
  
	/**
	 * Applies each key/value pair in order with replaceAll, so a key is a regex and '$' or '\' in
	 * a value is read as a group reference or escape. The result is echoed to stderr and encoded
	 * with the platform default charset.
	 */
	protected static byte[] getKeyFilledPage(String page, String[] keys, String[] vals) {
		String outPage = page;
		for (int i = 0; i < keys.length; i++) {
			outPage = outPage.replaceAll(keys[i], vals[i]);
		}
		System.err.println(outPage);
		return outPage.getBytes();
	}
	
	/**
	 * Keeps the new image unless a PNG send is in progress. In WRITE mode it writes wave.old.png,
	 * deletes wave.png and renames the old file to it, so readers see a complete file rather than
	 * one being written; each step runs only if the one before left the expected files, e.g. no
	 * write happens if wave.old.png could not be deleted.
	 */
	public static void setImage(BufferedImage bi) {
		if (!_sendingImg) {
			_waveImg = bi;
		}
		if (_method == Method.WRITE.ordinal()) {
			try {
				_oldImg.delete();
				if (!_oldImg.exists()) {
					ImageIO.write(_waveImg, "png", _oldImg);
					if (_oldImg.exists()) {
						_newImg.delete();
						if (_oldImg.exists()) {
							_oldImg.renameTo(_newImg);
						}
					}
				}
			} catch (IOException ex) {
				Logger.getLogger(LSHttp.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}
	/**
	 * Maps a remote host string to "1"; this class only adds entries, so a host stays logged in
	 * for the life of the process.
	 */
	static HashMap<String,String> _loggedIn = new HashMap<String,String>();
	static synchronized void setLoggedIn(HttpExchange he) {
		String key = getKey(he);
		if (!_loggedIn.containsKey(key)) {
			_loggedIn.put(key,"1");
		}	
	}
	/**
	 * The key is only the remote host string, so every client reaching the server from one address
	 * shares one login.
	 */
	static String getKey(HttpExchange he) {
		he.getRequestHeaders();
		return he.getRemoteAddress().getHostString();
	}
	static synchronized boolean getLoggedIn(HttpExchange he) {
		getKey(he);
		return _loggedIn.containsKey(getKey(he));
	}
	/**
	 * Encodes the current _waveImg to PNG in memory; returns null if encoding throws.
	 */
	static ByteArrayOutputStream getPngStream() {
		ByteArrayOutputStream baos;
		try {
			baos = new ByteArrayOutputStream();
			ImageIO.write(_waveImg,"png",baos);
		} catch (IOException ioe) {
			baos = null;
		}
		return baos;
	}
	/**
	 * Serves the latest image to logged-in hosts; this handler has no "pwd=" path, and without an
	 * image or a login it answers 204.
	 */
	static class WavePngHandler implements HttpHandler {

		@Override
		public void handle(HttpExchange he) throws IOException {
			_sendingImg = true;
			try {
                boolean loggedIn = getLoggedIn(he);
                if (_waveImg != null && loggedIn) {
                    ByteArrayOutputStream baos = getPngStream();

                    if (baos != null) {
                        he.getResponseHeaders().add("Content-Type", "image/png");
                        he.sendResponseHeaders(200, baos.size());
                        OutputStream os = he.getResponseBody();
                        os.write(baos.toByteArray());
                        os.close();
                        baos.flush();
                    }
                } else {
                    he.sendResponseHeaders(204, 1L);
                }
				he.close();
			} catch (IOException ioe) {
				throw ioe;
			} finally {
				_sendingImg = false;				
			}
		}
	}
	/**
	 * Needs no login: the value after "sta=" up to the next '&' names a file, so
	 * "/stationxml?sta=ABC&x=1" reads RESPONSE_DIR + SEP + "ABC.xml". Empty names, names holding
	 * "..", "/" or "\", missing files and URIs without "sta=" all get 404.
	 */
	static class StationXmlHandler implements HttpHandler {

		@Override
		public void handle(HttpExchange he) throws IOException {
			try {
				String uri = he.getRequestURI().toString();
				int i = uri.indexOf("sta=");
				// Index 0 cannot match because the request URI begins with '/', so this test means
				// "sta=" occurs somewhere.
				if (i > 0) {
					String stn = uri.substring(i+4).split("&")[0];	// extract station name
					// station names never contain path parts
					if (stn.length() > 0 && !stn.contains("..") && !stn.contains("/") && !stn.contains("\\")) {
						String path = Streams.RESPONSE_DIR+Streams.SEP+stn+".xml";
						File f = new File(path);
						if (f.isFile()) {
							byte[] fileContent = Files.readAllBytes(f.toPath());
							he.getResponseHeaders().add("Content-Type", "application/xml");
							he.sendResponseHeaders(200, fileContent.length);
							OutputStream os = he.getResponseBody();
							os.write(fileContent);
							os.close();
							he.close();
							return;
						} // isFile
					} // station
				} // sta=
			} catch (IOException ioe) {
				throw ioe;
			}
			he.sendResponseHeaders(404,0L);
			he.close();
		}
	}

	/**
	 * Replaces the array StatusJsonHandler serves, encoded with the platform default charset.
	 */
	public static void setStatusJson(String json) {
		_statusJson = json.getBytes();
	}

}
