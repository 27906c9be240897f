/*
 * Parses a two-block XMFA written to a temporary file and checks the SuperGenome built from it.
 * The checks cover both position maps, the core columns, the sequences laid onto the super genome,
 * and which genes map and which are marked.
 */
package ixreno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import datastructure.Gene;
import datastructure.SuperGenomifiedGene;

/**
 * Two blocks: in the first, genome 2 is on the '-' strand and genome 1 has a gap; the second
 * holds genome 1 at 7-8, so its bases 5-6 lie in no block.
 */
public class SuperGenomeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String XMFA = "#FormatVersion Mauve1\n"
			+ "#Sequence1File\ta.fna\n"
			+ "> 1:1-4 + a.fna\n"
			+ "AC-\n"
			+ "GT\n"
			+ "> 2:1-5 - b.fna\n"
			+ "ACGTA\n"
			+ "=\n"
			+ "> 1:7-8 + a.fna\n"
			+ "TT\n"
			+ "> 2:6-7 + b.fna\n"
			+ "GG\n"
			+ "=\n";

	SuperGenome superG;

	@Before
	public void parse() throws Exception {
		File xmfa = tmp.newFile("two.xmfa");
		Files.write(xmfa.toPath(), XMFA.getBytes());
		List<XmfaBlock> blocks = XmfaParser.parseXmfa(xmfa.getPath());
		assertEquals(2, blocks.size());
		superG = new SuperGenome(blocks, new String[] { "1", "2" });
	}

	@Test
	public void mapsBothWaysWithStrandAndGaps() {
		assertEquals(7, superG.getAlignmentLength());
		// Genome 1's row AC-GT gives 1,2,0,3,4 for columns 1-5, and the second block adds 7,8.
		// Genome 2's minus row counts down from its end as negatives, -5 to -1. Index 0 stays 0.
		assertArrayEquals(new int[] { 0, 1, 2, 0, 3, 4, 7, 8 }, superG.getAllFromSuperG().get("1"));
		assertArrayEquals(new int[] { 0, -5, -4, -3, -2, -1, 6, 7 }, superG.getFromSuperGenome().get("2"));
		// Genome 1's array has length 9, its largest block end 8 plus one; bases 5 and 6 keep 0.
		assertArrayEquals(new int[] { 0, 1, 2, 4, 5, 0, 0, 6, 7 }, superG.getToSuperGenome().get("1"));
		assertArrayEquals(new int[] { 0, -5, -4, -3, -2, -1, 6, 7 }, superG.getToSuperGenome().get("2"));
		assertEquals(-4, superG.getPosInSuperGenome("2", 2));

		boolean[] core = superG.getCoreRegionArray();
		// Index 0 is never set, and column 3 is a gap in genome 1.
		assertTrue(Arrays.equals(new boolean[] { false, true, true, false, true, true, true, true }, core));

		// Genome 1's bases 5-6 (NN) lie in no block and drop out.
		assertEquals("AC-GTTT", superG.superGenomifyFASTA("1", "ACGTNNTT"));
		// the '-' row is the reverse complement of genome 2's own bases 1-5
		assertEquals("ACGTAGG", superG.superGenomifyFASTA("2", "TACGTGG"));
	}

	@Test
	public void genesMapOntoTheSuperGenomeOrAreMarked() {
		Gene plus = new Gene("s", "o", "p", "p", "gene", 1, 4, '+', "1", "d");
		Gene minus = new Gene("s", "o", "m", "m", "gene", 2, 4, '-', "2", "d");
		Gene intoGap = new Gene("s", "o", "g", "g", "gene", 4, 6, '+', "1", "d");
		Gene twoStrands = new Gene("s", "o", "t", "t", "gene", 4, 6, '+', "2", "d");

		SuperGenomifiedGene p = superG.superGenomifyGeneToSuperGenomifiedGene("1", plus, false);
		assertEquals(1, p.getStart());
		// Gene 1..4 maps to columns 1 and 5; the span is 5 because the gap column 3 lies inside.
		assertEquals(5, p.getEnd());
		assertEquals(1, p.getGeneStart());
		assertEquals(4, p.getGeneEnd());
		assertEquals('+', p.getStrand());

		SuperGenomifiedGene m = superG.superGenomifyGeneToSuperGenomifiedGene("2", minus, true);
		// Bases 2 and 4 of genome 2 sit at columns -4 and -2; dropping the sign and taking min and
		// max gives 2..4.
		assertEquals(2, m.getStart());
		assertEquals(4, m.getEnd());
		assertEquals('-', m.getGeneStrand());
		assertEquals(3, m.getPositions().size());
		assertTrue(m.getPositions().contains(-2));

		// Base 6 of genome 1 lies in no block and maps to 0.
		assertNull(superG.superGenomifyGeneToSuperGenomifiedGene("1", intoGap, false));
		assertTrue(intoGap.getMappabilityIssue());
		// In genome 2, base 4 maps to -2 but base 6 maps to +6, so the ends lie on different
		// strands.
		assertNull(superG.superGenomifyGeneToSuperGenomifiedGene("2", twoStrands, false));
		assertTrue(twoStrands.getMappabilityIssue());
		assertFalse(plus.getMappabilityIssue());

		List<SuperGenomifiedGene> list = superG.superGenomifyGenesToSuperGenomifiedGenes("1", Arrays.asList(intoGap, plus), false);
		assertEquals(1, list.size());
		assertEquals("p", list.get(0).getId());
	}
}
