package ixreno;

import datastructure.Gene;
import datastructure.SuperGenomifiedGene;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The super genome: the columns of all alignment blocks laid one after another in file order,
 * positions 1..L. Each genome is mapped onto it and back. A negative position stands for the
 * reverse strand, 0 for a gap.
 */
public class SuperGenome {

	private int alignmentLength = 0;

	/**
	 * Per genome id, indexed by super genome position: the genome position in that column.
	 */
	private Map<String, int[]> fromSuperGenome = new HashMap<String, int[]>();

	/**
	 * Per genome id, indexed by genome position: the super genome position, with the same sign.
	 */
	private Map<String, int[]> toSuperGenome = new HashMap<String, int[]>();

	private boolean[] coreRegionArray;

	public SuperGenome(List<XmfaBlock> blocks, String[] ids) {
		Map<String, Integer> genomeLength = new HashMap<String, Integer>();
		for (String id : ids)
			genomeLength.put(id, 0);
		for (XmfaBlock block : blocks) {
			alignmentLength += block.getLength();
			for (XmfaBlock.Entry e : block.entries)
				if (genomeLength.containsKey(e.genomeId))
					genomeLength.put(e.genomeId, Math.max(genomeLength.get(e.genomeId), e.end));
		}
		for (String id : ids) {
			fromSuperGenome.put(id, new int[alignmentLength + 1]);
			toSuperGenome.put(id, new int[genomeLength.get(id) + 1]);
		}

		int offset = 0;
		for (XmfaBlock block : blocks) {
			for (XmfaBlock.Entry e : block.entries) {
				int[] from = fromSuperGenome.get(e.genomeId);
				if (from == null)
					continue;
				int[] to = toSuperGenome.get(e.genomeId);
				int k = 0;
				for (int c = 0; c < e.row.length(); c++) {
					if (e.row.charAt(c) == '-')
						continue;
					// The k-th base of a '-' row is the reverse complement, read from END down.
					int pos = e.strand == '-' ? -(e.end - k) : e.start + k;
					k++;
					from[offset + c + 1] = pos;
					to[Math.abs(pos)] = pos < 0 ? -(offset + c + 1) : offset + c + 1;
				}
			}
			offset += block.getLength();
		}

		coreRegionArray = new boolean[alignmentLength + 1];
		for (int p = 1; p <= alignmentLength; p++) {
			coreRegionArray[p] = true;
			for (int[] from : fromSuperGenome.values())
				coreRegionArray[p] &= from[p] != 0;
		}
	}

	public int getAlignmentLength() {
		return alignmentLength;
	}

	public Map<String, int[]> getAllFromSuperG() {
		return fromSuperGenome;
	}

	public Map<String, int[]> getFromSuperGenome() {
		return fromSuperGenome;
	}

	public Map<String, int[]> getToSuperGenome() {
		return toSuperGenome;
	}

	public int getPosInSuperGenome(String genomeId, int pos) {
		return toSuperGenome.get(genomeId)[pos];
	}

	/**
	 * True where every genome has a base.
	 */
	public boolean[] getCoreRegionArray() {
		return coreRegionArray;
	}

	/**
	 * The genome laid on the super genome, one character a position: the base, complemented on
	 * the reverse strand, or '-'.
	 */
	public String superGenomifyFASTA(String genomeId, String sequence) {
		int[] from = fromSuperGenome.get(genomeId);
		char[] res = new char[alignmentLength];
		for (int p = 1; p <= alignmentLength; p++) {
			if (from[p] == 0) {
				res[p - 1] = '-';
			} else if (from[p] > 0) {
				res[p - 1] = sequence.charAt(from[p] - 1);
			} else {
				int base = "ACGT".indexOf(sequence.charAt(-from[p] - 1));
				res[p - 1] = base < 0 ? 'N' : "TGCA".charAt(base);
			}
		}
		return new String(res);
	}

	/**
	 * Maps a gene into the super genome. A gene whose ends fall into a gap or onto different
	 * strands is marked with a mappability issue and gives null.
	 */
	public SuperGenomifiedGene superGenomifyGeneToSuperGenomifiedGene(String genomeId, Gene gene, boolean createPositions) {
		int s = getPosInSuperGenome(genomeId, gene.getStart());
		int e = getPosInSuperGenome(genomeId, gene.getEnd());
		if (s == 0 || e == 0 || (s < 0) != (e < 0)) {
			gene.setMappabilityIssue(true);
			return null;
		}
		SuperGenomifiedGene sgg = new SuperGenomifiedGene(gene.getSource(), gene.getOrigin(), gene.getId(), gene.getName(), gene.getType(),
				Math.min(Math.abs(s), Math.abs(e)), Math.max(Math.abs(s), Math.abs(e)), gene.getStrand(), genomeId, gene.getDescription(),
				gene.getStart(), gene.getEnd(), gene.getStrand());
		if (createPositions)
			sgg.createPositions(this, genomeId);
		return sgg;
	}

	public List<SuperGenomifiedGene> superGenomifyGenesToSuperGenomifiedGenes(String genomeId, List<Gene> genes, boolean createPositions) {
		List<SuperGenomifiedGene> res = new LinkedList<SuperGenomifiedGene>();
		for (Gene g : genes) {
			SuperGenomifiedGene sgg = superGenomifyGeneToSuperGenomifiedGene(genomeId, g, createPositions);
			if (sgg != null)
				res.add(sgg);
		}
		return res;
	}
}
