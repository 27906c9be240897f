package datastructure;

import io.FASTAParser;
import io.GFFio;
import io.GenBankParser;

import java.util.LinkedList;
import java.util.List;

/**
 * Together with the PanGenome class this is the core data structure of PanGee.
 * Genomes are allocated to a super genome using genomeID. This way we can jump
 * between them seamlessly.
 * 
 * This class is used to manage a single Genome. It has been designed to hold
 * its genomic sequence and all associated annotations.
 * 
 * @see PanGenome
 *
 */
public class Genome{
	

	private String genomeID;
	private String seq;
	private List<Gene> genes = new LinkedList<Gene>();
	private String fileID;
	private String alterID;
	
	
	/**
	 * Loads the first FASTA record of the file at path seq. The annotation format is chosen by
	 * extension, and any other extension leaves the gene list empty.
	 */
	public Genome(String genomeID, String seq, String gffFile) throws Exception{

		this.genomeID = genomeID;
		// Only the first record is kept, so a multi-record FASTA contributes just one sequence.
		this.seq = FASTAParser.parseDNA(seq).values().iterator().next();
		
		if(gffFile.endsWith(".gff") || gffFile.endsWith(".gff3")){
			genes = GFFio.parseGFF(gffFile, genomeID);
		}else if(gffFile.endsWith(".gb")){
			genes = GenBankParser.parseGenBankFile(gffFile, genomeID);
		}
		
		// File name without directories and from the first dot on, e.g. "/data/strainA.v2.fasta"
		// gives "strainA".
		fileID = seq.split("/")[seq.split("/").length-1].split("\\.")[0];
		
	}
	
	public Genome(String genomeID, String seq, String gffFile, String alterID) throws Exception{

		this.genomeID = genomeID;
		this.seq = FASTAParser.parseDNA(seq).values().iterator().next();
		
		if(gffFile.endsWith(".gff") || gffFile.endsWith(".gff3")){
			genes = GFFio.parseGFF(gffFile, genomeID);
		}else if(gffFile.endsWith(".gb")){
			genes = GenBankParser.parseGenBankFile(gffFile, genomeID);
		}
		
		fileID = seq.split("/")[seq.split("/").length-1].split("\\.")[0];
		
		this.alterID = alterID;
		
	}
	
	/**
	 * Constructor for a genome without annotation.
	 * 
	 * @param genomeID
	 * @param seq path of the FASTA sequence file
	 * @throws Exception
	 */
	public Genome(String genomeID, String seq) throws Exception{
		
		// Genes stay an empty list and alterID stays null.
		this.genomeID = genomeID;
		this.seq = FASTAParser.parseDNA(seq).values().iterator().next();
		fileID = seq.split("/")[seq.split("/").length-1].split("\\.")[0];
		
	}
	
	/**
	 * Receive a Gene by its gene ID (only if gene is annotated)
	 * 
	 * @param geneID
	 * @return
	 */
	public Gene getGene(String geneID){
		// Linear search that returns the first match, or null if no gene has this ID.
		for(Gene g : genes){
			if(g.getId().equals(geneID)){
				return g;
			}
		}
		return null;
	}
	
	/**
	 * Get list of genes
	 * 
	 * @return
	 */
	public List<Gene> getGenes(){
		// Returns the live list, so callers' removals change this genome.
		return genes;
	}
	
	public String getGenomeID(){
		return genomeID;
	}
	
	/**
	 * Get sequence
	 * 
	 * @return
	 */
	public String getSequence(){
		return seq;
	}
	
	
	public String getFileID(){
		return fileID;
	}

	public String getAlterID(){
		return alterID;
	}
}
