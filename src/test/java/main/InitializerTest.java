package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program from a config file, as the terminal start does, on the sample data.
 */
public class InitializerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String SAMPLE = new File("sample-data").getAbsolutePath() + "/";

	/**
	 * Writes the sample config with the given extra lines (a later key wins), runs it and returns
	 * the output folder.
	 */
	File run(String annotation3, String... extra) throws Exception {
		File out = tmp.newFolder();
		StringBuilder sb = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get(SAMPLE + "sample.config")))
			if (!line.startsWith("output=") && !line.startsWith("annotation_3="))
				sb.append(line.replace("sample-data/", SAMPLE)).append("\n");
		sb.append("output=" + out.getPath() + "\n");
		if (annotation3 != null)
			sb.append("annotation_3=" + annotation3 + "\n");
		for (String line : extra)
			sb.append(line).append("\n");
		File config = tmp.newFile();
		Files.write(config.toPath(), sb.toString().getBytes());
		Initializer.main(new String[] { config.getPath() });
		return out;
	}

	/**
	 * The sample annotation file of that name with more rows.
	 */
	File gffWith(String name, String... added) throws Exception {
		File gff = tmp.newFile(name);
		List<String> rows = new ArrayList<String>(Files.readAllLines(Paths.get(SAMPLE + name)));
		rows.addAll(Arrays.asList(added));
		Files.write(gff.toPath(), rows);
		return gff;
	}

	static List<String> lines(File dir, String file) throws Exception {
		return Files.readAllLines(new File(dir, file).toPath());
	}

	static List<String> rowsWith(List<String> map, String text) {
		List<String> res = new ArrayList<String>();
		for (String row : map)
			if (row.contains(text))
				res.add(row);
		return res;
	}

	@Test
	public void overlapRunWritesEveryGeneOnceAndTheGroups() throws Exception {
		// A gene that overlaps nothing, the last one of strainC
		File gff = gffWith("strainC.gff", "strainC\tRefSeq\tgene\t4700\t4790\t.\t+\t.\tID=gene-CT_0050;Name=lonely;locus_tag=CT_0050");

		File out = run(gff.getPath());

		for (String f : new String[] { "PanGenomeMap.txt", "SmallPanGenomeMap.txt", "PanGenomeStatistics.txt",
				"absence_presence_matrix.txt", "SmallPatternHeatMap.txt", "gene_with_PanId.txt" })
			assertTrue(f, new File(out, "PanGenome/" + f).isFile());
		assertTrue(new File(out, "UpdatedGFFs/strainC.updated.gff").isFile());
		assertTrue(new File(out, "snapshot.pangee").isFile());
		assertTrue(lines(out, "CoreGenome.xmfa").get(0).startsWith("#FormatVersion Mauve1"));

		List<String> expected = new ArrayList<String>();
		for (String name : new String[] { SAMPLE + "strainA.gff", SAMPLE + "strainB.gff", gff.getPath() })
			for (String row : Files.readAllLines(Paths.get(name)))
				if (row.contains("\tgene\t"))
					expected.add(row.replaceAll(".*locus_tag=", ""));
		List<String> withPanId = lines(out, "PanGenome/gene_with_PanId.txt");
		assertEquals(expected.size() + 1, withPanId.size());
		List<String> genes = new ArrayList<String>();
		for (String row : withPanId.subList(1, withPanId.size()))
			genes.add(row.split("\t")[0]);
		assertTrue(genes.containsAll(expected) && expected.containsAll(genes));

		List<String> map = lines(out, "PanGenome/PanGenomeMap.txt");
		for (String name : new String[] { "\tdnaA\t", "\trecA\t", "\tgyrB\t" }) {
			assertEquals(name, 1, rowsWith(map, name).size());
			assertEquals(name, "3", rowsWith(map, name).get(0).split("\t")[5]);
		}
	}

	@Test
	public void annotationIsTransferredToTheGenomeWithout() throws Exception {
		// strainC has a gap at strainA's 1854-1857: one gene ends there, the other ('-') starts there
		File strainA = gffWith("strainA.gff", "strainA\tRefSeq\tgene\t1700\t1855\t.\t+\t.\tID=gene-AT_0091;Name=endGap;locus_tag=AT_0091",
				"strainA\tRefSeq\tgene\t1855\t2300\t.\t-\t.\tID=gene-AT_0092;Name=startGap;locus_tag=AT_0092");
		File out = run(null, "annotation_1=" + strainA.getPath());

		List<String> gff = lines(out, "UpdatedGFFs/strainC.updated.gff");
		List<String> recA = rowsWith(gff, "product=recombinase A");
		assertEquals(1, recA.size());
		assertTrue(recA.get(0).contains("ID=strainC_gene_"));
		// tufA lies in a block that the alignment holds reverse-complemented in strainA and strainC
		List<String> tufA = rowsWith(gff, "product=elongation factor Tu");
		assertEquals(1, tufA.size());
		assertTrue(tufA.get(0), tufA.get(0).startsWith("strainC\tstrainC\tgene\t3243\t3572\t.\t+\t"));
		// Their ends are moved inward to the nearest base that strainC has
		assertEquals(1, rowsWith(gff, "\tgene\t1700\t1853\t.\t+\t").size());
		assertEquals(1, rowsWith(gff, "\tgene\t1854\t2690\t.\t-\t").size());

		List<String> map = lines(out, "PanGenome/PanGenomeMap.txt");
		List<String> group = rowsWith(map, "\tAT_0010\t");
		assertEquals(1, group.size());
		assertTrue(group.get(0).contains("\tBT_0010\t") && group.get(0).contains("\tstrainC_gene_"));
		group = rowsWith(map, "\tAT_0030\t");
		assertEquals(1, group.size());
		assertTrue(group.get(0), group.get(0).contains("\tstrainC_gene_"));
	}

	/**
	 * strainB's tufA lies on the other strand, so the overlap step leaves it out of the tufA group
	 * of strainA and strainC; the refinement merges it back.
	 */
	static void assertTufAMerged(File out, int groupsBefore) throws Exception {
		List<String> map = lines(out, "Refinement/PanGenome/PanGenomeMap.txt");
		assertEquals(groupsBefore - 1, map.size() - 1);
		List<String> tufA = rowsWith(map, "\ttufA\t");
		assertEquals(1, tufA.size());
		for (String id : new String[] { "[AT_0030\t", "[BT_0025\t", "[CT_0035\t" })
			assertTrue(tufA.get(0), tufA.get(0).contains(id));
	}

	@Test
	public void refinementWithBlastnMergesTufA() throws Exception {
		// More threads than groups: some threads get no query file
		File out = run(SAMPLE + "strainC.gff", "refinement=true", "blast=/usr/bin", "refinement_window_size=100", "threads=16");
		assertTufAMerged(out, lines(out, "PanGenome/PanGenomeMap.txt").size() - 1);
	}

	@Test
	public void refinementWithBlastpMergesTufA() throws Exception {
		File out = run(SAMPLE + "strainC.gff", "refinement=true", "refinement_type=protein", "blast=/usr/bin",
				"refinement_window_size=100");
		assertTufAMerged(out, lines(out, "PanGenome/PanGenomeMap.txt").size() - 1);
	}

	@Test
	public void refinementResumesFromASnapshot() throws Exception {
		// A gene across the end of strainA's first block ('+', up to 2850) into its second ('-')
		File gff = gffWith("strainA.gff", "strainA\tRefSeq\tgene\t2820\t2880\t.\t+\t.\tID=gene-AT_0099;Name=spanX;locus_tag=AT_0099");
		File earlier = run(SAMPLE + "strainC.gff", "annotation_1=" + gff.getPath());
		int groups = lines(earlier, "PanGenome/PanGenomeMap.txt").size() - 1;

		File out = run(SAMPLE + "strainC.gff", "annotation_1=" + gff.getPath(), "refinement=true", "blast=/usr/bin",
				"refinement_window_size=100", "overlapping_snapshot=" + new File(earlier, "snapshot.pangee").getPath());
		assertTrue(!new File(out, "PanGenome").exists());
		assertTufAMerged(out, groups);
		assertEquals(26, lines(out, "Refinement/PanGenome/gene_with_PanId.txt").size());

		// A snapshot whose spanX is missing from the annotation does not load
		try {
			run(SAMPLE + "strainC.gff", "refinement=true", "blast=/usr/bin", "refinement_window_size=100",
					"overlapping_snapshot=" + new File(earlier, "snapshot.pangee").getPath());
			fail();
		} catch (NullPointerException e) {
		}
	}
}
