package datastructure;

import java.util.HashSet;
import java.util.Iterator;

import methods.refinement.BlastHit;

import ixreno.SuperGenome;

public class SuperGenomifiedGene extends Gene {

	/**
	 * The positions that this gene covers in the super genome
	 */
	private HashSet<Integer> positions = new HashSet<Integer>();

	/**
	 * Length value set via setLength
	 */
	private int length = 0;

	/**
	 * Reference to the next gene of this super genome
	 */
	SuperGenomifiedGene nextGene;
	
	/**
	 * Reference to the previous gene of this super genome
	 */
	SuperGenomifiedGene previousGene;
	
	private HashSet<BlastHit> duplicates;

	/**
	 * Defines if a supernode has been refined by the ruler method.
	 */
	private boolean refined = false;

	public SuperGenomifiedGene(String source, String origin, String id, String name, String type, int start, int end, char strand, String genomeID, String description, int geneStart, int geneEnd, char geneStrand) {
		super(source, origin, id, name, type, start, end, strand, genomeID, description);
		positions = new HashSet<Integer>();
		
		// geneStart/geneEnd/geneStrand hold the coordinates within the gene's own genome, which
		// createPositions maps. start/end passed to the parent are kept separately.
		this.geneStart = geneStart;
		this.geneEnd = geneEnd;
		this.geneStrand = geneStrand;
	}

	public SuperGenomifiedGene(String source, String origin, String id, String name, String type, int start, int end, char strand, String genomeID, String description, SuperGenomifiedGene previousGene, SuperGenomifiedGene nextGene, int geneStart, int geneEnd, char geneStrand) {
		super(source, origin, id, name, type, start, end, strand, genomeID, description, previousGene, nextGene);
		positions = new HashSet<Integer>();
		// getPreviousGene and getNextGene read these fields, not the ones of Gene.
		this.previousGene = previousGene;
		this.nextGene = nextGene;
		
		this.geneStart = geneStart;
		this.geneEnd = geneEnd;
		this.geneStrand = geneStrand;
	}

	@Override
	public SuperGenomifiedGene getNextGene() {
		return this.nextGene;
	}

	public void setNextGene(SuperGenomifiedGene nextGene) {
		this.nextGene = nextGene;
	}

	@Override
	public SuperGenomifiedGene getPreviousGene() {
		return this.previousGene;
	}

	public void setPreviousGene(SuperGenomifiedGene previousGene) {
		this.previousGene = previousGene;
	}

	/**
	 * @return the positions
	 */
	public HashSet<Integer> getPositions() {
		return positions;
	}

	@Override
	public int getLength() {
		
		// This should not happen!
		if (positions == null) return  Math.abs(getGeneStart() - getGeneEnd()) + 1;
		// The count of super genome positions wins when there are any; otherwise the inclusive
		// span is used. For example, 100..150 gives 51.
		if (positions.size() != 0) return positions.size();
		else return Math.abs(getGeneStart() - getGeneEnd()) + 1;
	}

	/**
	 * This function calculates the exact number of overlapping bases between this and the <b>
	 * supergenomified</b> gene given. If <b>no</b> positions have been added to the map, 0 will be
	 * returned.
	 * 
	 * @param gene
	 * @return
	 */
	public int getNumOverlappingBases(SuperGenomifiedGene gene) {
		int overlap = 0;

		// Iterates the smaller set and probes the larger one, so the cost follows the smaller
		// gene. Either set being empty gives 0.
		if (this.positions.size() > gene.getPositions().size()) {
			Iterator<Integer> it = gene.getPositions().iterator();
			while (it.hasNext()) {
				if (this.positions.contains(it.next()))
					overlap++;
			}

		} else {
			Iterator<Integer> it = positions.iterator();
			while (it.hasNext()) {
				if (gene.getPositions().contains(it.next()))
					overlap++;
			}

		}

		return overlap;
	}

	/**
	 * This only works if the position of genes is contiguous. If a gene contains a gap, this
	 * returned value is much too high!
	 * 
	 * 
	 * @param gene
	 * @return
	 */
	public int getSimpleOverlap(SuperGenomifiedGene gene) {
		int[] ov = getOverlapStartEnd(gene);

		if (ov == null)
			return 0;
		else
			return ov[1] - ov[0] + 1;
	}

	private int geneStart;
	private int geneEnd;
	private char geneStrand;

	/**
	 * @return the geneStart
	 */
	public int getGeneStart() {
		return geneStart;
	}

	/**
	 * @return the geneEnd
	 */
	public int getGeneEnd() {
		return geneEnd;
	}

	/**
	 * @return the geneStrand
	 */
	public char getGeneStrand() {
		return geneStrand;
	}

	/**
	 * @param geneStart the geneStart to set
	 */
	public void setGeneStart(int geneStart) {
		this.geneStart = geneStart;
	}

	/**
	 * @param geneEnd the geneEnd to set
	 */
	public void setGeneEnd(int geneEnd) {
		this.geneEnd = geneEnd;
	}

	/**
	 * @param geneStrand the geneStrand to set
	 */
	public void setGeneStrand(char geneStrand) {
		this.geneStrand = geneStrand;
	}

	/**
	 * @param length the length to set
	 */
	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * @param positions the positions to set
	 */
	public void setPositions(HashSet<Integer> positions) {
		this.positions = positions;
	}

	public void clearPositions() {
		this.positions.clear();
	}

	/**
	 * Add a position to this gene wrt the superG
	 * 
	 * @param pos
	 */
	public void addPosition(int pos) {
		this.positions.add(pos);
	}

	/**
	 * This method produces the positions of a supergenomified gene by mapping every gene position
	 * into the super genome.
	 * 
	 * @param superG
	 * @param genomeId
	 */
	public void createPositions(SuperGenome superG, String genomeId) {
		// The old positions are replaced. Each genome coordinate geneStart..geneEnd is mapped into
		// the super genome. Coordinates that map to the same super position count once, so the
		// size can be smaller than the span. If geneStart > geneEnd, nothing is added.
		positions = new HashSet<Integer>();

		for (int i = this.geneStart; i <= this.geneEnd; i++) {
			this.addPosition(superG.getPosInSuperGenome(genomeId, i));
		}

	}

	/**
	 * @return the refined
	 */
	public boolean getRefined() {
		return refined;
	}

	/**
	 * @param refined the refined to set
	 */
	public void setRefined(boolean refined) {
		this.refined = refined;
	}
	
	/**
	 * Consensus descriptions set on a single supergenomified gene are never stored.
	 */
	@Override
	public void setConsensusDescription(String consensusDescription) {
		// Intentionally empty
	}

	@Override
	public String toStringForSnapshot() {
		String s = "";
		
		s += super.toStringForSnapshot();
		// The gene's own coordinates are appended after the parent's fields, separated by '|'.
		s += "sggStart:" + this.geneStart + "|";
		s += "sggEnd:" + this.geneEnd + "|";
		s += "sggStrand:" + this.geneStrand;
		
		return s;
	}
	
	public static SuperGenomifiedGene fromSnapshot(String s_g) {
		
		return null;
	}

	public static boolean geneOverlap(SuperGenomifiedGene g1, SuperGenomifiedGene g2) {

		int start_g1 = g1.getStart();
		int end_g1 = g1.getEnd();

		int start_g2 = g2.getStart();
		int end_g2 = g2.getEnd();

		// Important: Check both strands!

		int min_pos_g1 = Math.min(start_g1, end_g1);
		// Taking min/max lets coordinates given with start > end compare correctly. The ranges are
		// inclusive, so touching ends count as an overlap.
		int max_pos_g1 = Math.max(start_g1, end_g1);

		int min_pos_g2 = Math.min(start_g2, end_g2);
		int max_pos_g2 = Math.max(start_g2, end_g2);

		// True if both ranges share at least one position
		return (max_pos_g1 >= min_pos_g2 && max_pos_g2 >= min_pos_g1);

	}

	public HashSet<BlastHit> getDuplicates() {
		return this.duplicates;
	}

	public void addDuplicate(BlastHit hit) {
		// The set is created on the first hit, so getDuplicates returns null until then. Equal
		// hits are stored once, according to BlastHit equality.
		if (this.duplicates == null) {
			this.duplicates = new HashSet<BlastHit>();
			this.duplicates.add(hit);
		} else {			
			if (!this.duplicates.contains(hit)) this.duplicates.add(hit);
		}
		
	}

}
