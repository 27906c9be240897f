/*
 * Holds one row of BLAST tabular output (-outfmt 6) together with the gene that the row's subject
 * resolved to, and orders hits by bit score. BlastConnection builds instances from the split
 * columns, and the second constructor mirrors an existing hit so that query and subject swap
 * roles.
 */
package methods.refinement;

import datastructure.SuperGenomifiedGene;

/**
 * Wrapper for Blast Hit. Also contains a pointer to the SuperGenomifiedGene hit
 *
 */
public class BlastHit implements Comparable<BlastHit> {
	
	private SuperGenomifiedGene hit;
	private double identity;

	private int alignment_length;
	private int mismatch;
	private int gap_opens;
	
	private double evalue;
	private double bit_score;
	
	private int q_start;
	private int q_end;
	private int s_start;
	private int s_end;
	
	/*
	 * Constructor with blast_line as input.
	 */
	public BlastHit(SuperGenomifiedGene hit, String[]blast_line, boolean protein) {
		
		this.hit = hit;
	
		// Columns follow the standard 12-column tabular layout: 2 identity, 3 length, 4
		// mismatches, 5 gap opens, 6-7 query start/end, 8-9 subject start/end, 10 e-value and 11
		// bit score. The last column is trimmed in case of trailing whitespace.
		this.identity = Double.valueOf(blast_line[2]);
		this.alignment_length = Integer.valueOf(blast_line[3]);
		// Protein alignments count residues, so the length is tripled to nucleotide scale: 120
		// residues become 360.
		if(protein) {
			this.alignment_length*=3;
		}
		this.mismatch = Integer.valueOf(blast_line[4]);
		this.gap_opens = Integer.valueOf(blast_line[5]);
		this.evalue = Double.valueOf(blast_line[10]);
		this.bit_score = Double.valueOf(blast_line[11].trim());
		this.q_start = Integer.valueOf(blast_line[6]);
		this.q_end = Integer.valueOf(blast_line[7]);
		this.s_start = Integer.valueOf(blast_line[8]);
		this.s_end = Integer.valueOf(blast_line[9]);
		
	}
	
	
	/*
	 * reverse constructor with the hit as the query and the query from the input blastHit as the hit
	 */
	public BlastHit(SuperGenomifiedGene reverse, BlastHit hit) {
		
		this.hit = reverse;
		
		this.identity = hit.getIdentity();
		this.alignment_length = hit.getAlignment_length();
		this.mismatch = hit.getMismatch();
		this.gap_opens = hit.getGap_opens();
		this.evalue = hit.getEvalue();
		this.bit_score = hit.getBit_score();
		//reverse
		this.q_start = hit.getS_start();
		this.q_end = hit.getS_end();
		this.s_start = hit.getQ_start();
		this.s_end = hit.getQ_end();
		
	}


	public SuperGenomifiedGene getHit() {
		return hit;
	}


	public double getIdentity() {
		return identity;
	}


	public int getAlignment_length() {
		return alignment_length;
	}


	public int getMismatch() {
		return mismatch;
	}


	public int getGap_opens() {
		return gap_opens;
	}


	public double getEvalue() {
		return evalue;
	}


	public double getBit_score() {
		return bit_score;
	}


	public int getQ_start() {
		return q_start;
	}


	public int getQ_end() {
		return q_end;
	}


	public int getS_start() {
		return s_start;
	}


	public int getS_end() {
		return s_end;
	}


	@Override
	public int compareTo(BlastHit o) {
		if(getBit_score() > o.getBit_score()){
			return 1;
		} else 
		if(getBit_score() < o.getBit_score()){
			return -1;
		} else return 0;
	}	
	
	@Override
	public String toString() {
		return hit.toString();
	}
}
