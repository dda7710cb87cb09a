package com.garderel.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

//===================================================================
/** execute commands in a terminal window
 * 
 */
public class Exec {
	/** execute cmd, write STDOUT and STDERR both to the return string
	 * 
	 */
	public static String exec(String cmd)
	{	String response = "";
		if (Os.isLinux())
		{
			try {
				// Running through sh -c lets cmd use pipes and other shell syntax.
				String[] commands = {"/bin/sh","-c",cmd};
				Process p = new ProcessBuilder(commands).redirectErrorStream(true).start();
				try (BufferedReader brInput = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String lineInput;
				// Stderr is merged into stdout, so output keeps the order in which it was written.
				while ((lineInput = brInput.readLine()) != null)
					response = response + lineInput + "\n";
				}
				p.waitFor();
			} catch (IOException | InterruptedException ex) {
				// On failure, only the exception message is returned and any output gathered so
				// far is dropped.
				response = ex.getMessage();
			}
		}
		else
			response = "Exec.exec() only works for Linux";
		return response;
	}
	
	public static void main(String params[])
	{	String s = exec("ps -Af | grep cups");
		System.out.println(s);
	}
}
