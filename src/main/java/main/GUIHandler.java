/*
 * Keeps static state shared between the window and the run: the Mainwin, the output stream
 * Initializer is given, and run, which passes the window's config values to
 * Initializer.runFromGUI.
 */
package main;

import gui.Mainwin;

import java.io.PrintStream;

public class GUIHandler {

	public static Mainwin theMainwin;
	public static PrintStream out = null;
	public static String programInfo = "PanGee v0.1.1 beta  --  built 2016/01/26  --  http://pangee-lab.example\n\n";

	public static int i(boolean b) {
		if (b)
			return 1;
		return 0;
	}

	public static void clearCache() {	}
	
	/**
	 * Start the run.
	 * @throws Exception
	 */
	public static void run() throws Exception {
		Initializer.runFromGUI(theMainwin.getConfigValues());
	}
}
