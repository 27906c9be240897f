/*
 * Checks that genome 3 read from a GenBank file, or from a copy ending in .gff3, yields the same
 * genes as when read from its GFF file. assertSameGenes matches genes by id and compares strand,
 * type, coordinates, name and description.
 */
package datastructure;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenomeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void assertSameGenes(Genome expectedGenome, Genome genome) {
		Map<String, Gene> expectedGenes = new HashMap<String, Gene>();
		for (Gene g : expectedGenome.getGenes())
			expectedGenes.put(g.getId(), g);
		// The count 9 holds only for the strainC sample; comparing against the map's size also
		// fails if the expected genome repeats an id.
		assertEquals(9, genome.getGenes().size());
		assertEquals(expectedGenes.size(), genome.getGenes().size());
		for (Gene g : genome.getGenes()) {
			// If the expected genome lacks this id, expected is null, so the test stops with a
			// NullPointerException rather than an assertion message.
			Gene expected = expectedGenes.get(g.getId());
			assertEquals(g.getId(), expected.getStrand(), g.getStrand());
			assertEquals(g.getId(), expected.getType(), g.getType());
			assertEquals(g.getId(), expected.getStart(), g.getStart());
			assertEquals(g.getId(), expected.getEnd(), g.getEnd());
			assertEquals(g.getId(), expected.getName(), g.getName());
			assertEquals(g.getId(), expected.getDescription(), g.getDescription());
		}
	}

	@Test
	public void genBankGivesTheGenesOfTheGff() throws Exception {
		Genome gff = new Genome("3", "sample-data/strainC.fna", "sample-data/strainC.gff");
		assertSameGenes(gff, new Genome("3", "sample-data/strainC.fna", "sample-data/strainC.gb"));

		// A qualifier with an unquoted value in the last feature
		List<String> lines = Files.readAllLines(Paths.get("sample-data/strainC.gb"));
		// indexOf needs a line that is exactly ORIGIN, or add fails; inserting before it appends
		// the qualifier to the last feature.
		lines.add(lines.indexOf("ORIGIN"), "                     /transl_except=(pos:complement(4320..4322),aa:Sec)");
		File gb = tmp.newFile("strainC.gb");
		Files.write(gb.toPath(), lines);
		assertSameGenes(gff, new Genome("3", "sample-data/strainC.fna", gb.getPath()));

		// A .gff3 file, for a genome with a name of its own in the core genome
		File gff3 = new File(tmp.getRoot(), "strainC.gff3");
		Files.copy(Paths.get("sample-data/strainC.gff"), gff3.toPath());
		assertSameGenes(gff, new Genome("3", "sample-data/strainC.fna", gff3.getPath(), "C"));
	}
}
