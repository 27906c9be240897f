package main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings of a run, either read from a config file (one key=value a line, '#' starts a
 * comment line) or handed over by the window.
 */
public class Config {

	private static Map<String, String> config = new HashMap<String, String>();

	public static void readConfigFile(String path) {
		Map<String, String> values = new HashMap<String, String>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(path));
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				line = line.trim();
				// Everything after the first '=' is the value, so values may hold '='.
				int eq = line.indexOf('=');
				if (line.length() == 0 || line.startsWith("#") || eq < 0)
					continue;
				values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
			br.close();
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read the config file " + path, e);
		}
		config = values;
	}

	public static void setConfig(Map<String, String> values) {
		config = new HashMap<String, String>(values);
	}

	/**
	 * The value of the key, or null if it is not set.
	 */
	public static String getString(String key) {
		return config.get(key);
	}

	public static int getInt(String key) {
		return Integer.parseInt(getString(key).trim());
	}

	public static double getDouble(String key) {
		return Double.parseDouble(getString(key).trim());
	}

	public static boolean getBoolean(String key) {
		return Boolean.parseBoolean(getString(key));
	}

	public static boolean entryExists(String key) {
		return config.containsKey(key);
	}

	/**
	 * The FASTA file of each genome, keyed by the N of its genome_N entry.
	 */
	public static Map<Integer, String> getGenomeSequenceFiles() {
		return getNumbered("genome_");
	}

	/**
	 * The annotation file of each genome, keyed by the N of its annotation_N entry.
	 */
	public static Map<Integer, String> getAnnotationFiles() {
		return getNumbered("annotation_");
	}

	private static Map<Integer, String> getNumbered(String prefix) {
		Map<Integer, String> res = new HashMap<Integer, String>();
		for (Map.Entry<String, String> e : config.entrySet()) {
			if (e.getKey().startsWith(prefix) && e.getKey().substring(prefix.length()).matches("[0-9]+"))
				res.put(Integer.valueOf(e.getKey().substring(prefix.length())), e.getValue());
		}
		return res;
	}

	/**
	 * The output folder as an absolute path that ends with '/', since callers append file names
	 * and BLAST runs in another working directory.
	 */
	public static String getOutputDirectory() {
		String dir = new File(getString("output")).getAbsolutePath();
		return dir.endsWith("/") ? dir : dir + "/";
	}

	public static boolean performingRefinement() {
		return getBoolean("refinement");
	}

	public static int getRefinementWindowSize() {
		return getInt("refinement_window_size");
	}

	public static boolean getRefinementTypeProtein() {
		return "protein".equalsIgnoreCase(getString("refinement_type"));
	}

	public static boolean overlappingSuperGenesAvailable() {
		return getOverlappingSnapShot() != null && getOverlappingSnapShot().length() > 0;
	}

	public static String getOverlappingSnapShot() {
		return getString("overlapping_snapshot");
	}
}
