/*
 * Detects the host operating system from the os.name property and caches the result and a display
 * name in static fields. getOs tells Windows and Mac apart by prefix. On Linux it asks getDistro,
 * which reads ID and VERSION_ID from /etc/os-release, falls back to the text of
 * /etc/redhat-release, and stores a display name as a side effect. getName runs detection first
 * when no name is cached yet.
 */
package com.garderel.util;

import java.io.File;
import java.io.IOException;

public class Os {
	static String _os = System.getProperty("os.name").toLowerCase();
	static OS _distro = OS.UNDETERMINDED;
	static String _name = null;

	public enum OS {UNDETERMINDED, UNKNOWN, WIN, MAC, UNKNOWN_LINUX, UBUNTU, CENTOS5,CENTOS6, CENTOS7, CENTOS8, RASPBIAN};
	
	public static OS getOs() {
		// UNDETERMINDED marks "not yet checked". A system that matches no branch leaves it
		// unchanged, so detection runs again on the next call.
		if (_distro == OS.UNDETERMINDED) {
			if (isWin()) {
				_distro = OS.WIN;
				_name = System.getProperty("os.name") + " " + System.getProperty("os.version");
			} else if (isMac()) {
				_distro = OS.MAC;
				_name = System.getProperty("os.name") + " " + System.getProperty("os.version");
			} else if (isLinux()) {
				String distro = Os.getDistro();
				if (distro == null) {
					_distro = OS.UNKNOWN_LINUX;
				} else if (distro.startsWith("ubuntu")) {
					_distro = OS.UBUNTU;
				} else if ((distro.startsWith("centos") || distro.startsWith("red hat")) && distro.contains("release 5")) {
					_distro = OS.CENTOS5;
				} else if ((distro.startsWith("centos") || distro.startsWith("red hat")) && distro.contains("release 6")) {
					_distro = OS.CENTOS6;
				} else if (distro.startsWith("centos 7")) {
					_distro = OS.CENTOS7;
				} else if (distro.startsWith("centos 8")) {
					_distro = OS.CENTOS8;
				} else if (distro.startsWith("raspbian")) {
					_distro = OS.RASPBIAN;
				}
			}
		}
		return _distro;
	}

	public static boolean isWin() {
		return (_os.startsWith("windows") == true);
	}
	public static boolean isMac() {
		return (_os.startsWith("mac") == true);
	}
	
	public static boolean isLinux() {
		return (_os.startsWith("linux") == true);
	}
	
	public static String getDistro() {
		String distro = null;
		if (isLinux()) {
			File f = new File("/etc/os-release");
			if (f.exists()) {
				PropertyFile props = new PropertyFile("/etc/os-release");
				try {
					props.load();
					// ID=centos with VERSION_ID="7" becomes "centos 7" once lowercased and
					// stripped of quotes.
					distro = props.getStr("ID", "unknown") + " " + props.getStr("VERSION_ID", "0");
					distro = distro.toLowerCase().replace("\"", "");
					_name = props.getStr("PRETTY_NAME", "Linux Undermined").replace("\"", "");
				} catch (IOException ex) {
					distro = null;
				}								
			}
			// Reached when os-release is absent or failed to load; the whole redhat-release text
			// becomes both name and lowercased distro.
			if (distro == null) {
				try {
					_name = FileUtil.readFile("/etc/redhat-release");
					distro = _name.toLowerCase();

				} catch (IOException ex) {
					distro = null;
					_name = "Linux Undetermined";
				}
			}
		}
		return distro;
	}
	
	public static String getName() {
		// Linux systems can set _name inside getDistro without getOs, so this call only happens
		// when neither has run.
		if (_name == null) {
			getOs();
		}
		return _name;
	}
	
}
