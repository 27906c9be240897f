package datastructure;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class GenomeTest {

	@Test
	public void genBankGivesTheGenesOfTheGff() throws Exception {
		Genome gff = new Genome("3", "sample-data/strainC.fna", "sample-data/strainC.gff");
		Genome gb = new Genome("3", "sample-data/strainC.fna", "sample-data/strainC.gb");

		Map<String, Gene> fromGff = new HashMap<String, Gene>();
		for (Gene g : gff.getGenes())
			fromGff.put(g.getId(), g);
		assertEquals(9, gb.getGenes().size());
		assertEquals(fromGff.size(), gb.getGenes().size());
		for (Gene g : gb.getGenes()) {
			Gene expected = fromGff.get(g.getId());
			assertEquals(g.getId(), expected.getStrand(), g.getStrand());
			assertEquals(g.getId(), expected.getType(), g.getType());
			assertEquals(g.getId(), expected.getStart(), g.getStart());
			assertEquals(g.getId(), expected.getEnd(), g.getEnd());
			assertEquals(g.getId(), expected.getName(), g.getName());
			assertEquals(g.getId(), expected.getDescription(), g.getDescription());
		}
	}
}
