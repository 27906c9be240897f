/*
 * Checks that Config parses a key=value file and that a map passed to setConfig replaces all
 * values read from the file. Config's state is static and shared between tests, so each test reads
 * its own file first.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsKeyValueLinesAndTheNumberedFiles() throws Exception {
		File config = tmp.newFile();
		// Keys and values are trimmed, so " genome_1 = a.fna " gives genome 1 the value "a.fna".
		Files.write(config.toPath(), ("# a comment=not a value\n\n"
				+ " genome_1 = a.fna \n"
				+ "genome_12=b.fna\n"
				+ "annotation_1=\n"
				+ "prefix=x=y\n"
				+ "threads=4\n"
				+ "overlap_threshold=0.75\n"
				+ "refinement=TRUE\n"
				+ "refinement_type=protein\n"
				+ "output=some/out\n"
				+ "overlapping_snapshot=\n").getBytes());
		Config.readConfigFile(config.getPath());

		// Only the first '=' splits key from value, so "prefix=x=y" keeps "x=y".
		assertEquals("x=y", Config.getString("prefix"));
		// Lines starting with '#' are not stored, even when they hold an '='.
		assertNull(Config.getString("# a comment"));
		assertEquals(4, Config.getInt("threads"));
		assertEquals(0.75, Config.getDouble("overlap_threshold"), 0);
		assertTrue(Config.performingRefinement());
		assertTrue(Config.getRefinementTypeProtein());

		Map<Integer, String> genomes = new HashMap<Integer, String>();
		genomes.put(1, "a.fna");
		genomes.put(12, "b.fna");
		assertEquals(genomes, Config.getGenomeSequenceFiles());
		// An empty value is still stored, as "".
		assertEquals("", Config.getAnnotationFiles().get(1));

		// The output path is made absolute and gets a trailing slash.
		assertEquals(new File("some/out").getAbsolutePath() + "/", Config.getOutputDirectory());
		// An empty overlapping_snapshot counts as no snapshot.
		assertFalse(Config.overlappingSuperGenesAvailable());
	}

	@Test
	public void windowValuesReplaceTheFileValues() throws Exception {
		File config = tmp.newFile();
		Files.write(config.toPath(), "threads=4\noverlapping_snapshot=old/snapshot.pangee\n".getBytes());
		Config.readConfigFile(config.getPath());
		assertTrue(Config.overlappingSuperGenesAvailable());

		Map<String, String> values = new HashMap<String, String>();
		values.put("output", "/data/out/");
		values.put("refinement", "false");
		Config.setConfig(values);

		// setConfig drops every key its map lacks, so threads and the snapshot from the file are
		// gone.
		assertFalse(Config.entryExists("threads"));
		assertFalse(Config.overlappingSuperGenesAvailable());
		assertFalse(Config.getRefinementTypeProtein());
		assertFalse(Config.performingRefinement());
		// A path already ending in '/' gets no second slash.
		assertEquals("/data/out/", Config.getOutputDirectory());
	}
}
