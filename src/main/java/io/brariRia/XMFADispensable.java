/*
 * Writes the dispensable part of a pan genome in XMFA and in aligned FASTA form. The XMFA methods
 * emit one block per super gene cluster of at most 5000 columns, with one row per member gene. The
 * variant without core drops clusters whose gene count equals the genome count and adds all-gap
 * rows for genomes that are absent from a cluster. The FASTA methods write one record per genome
 * that concatenates the same clusters, so column k of every record refers to the same cluster
 * position. Bases come from the super genome's per-genome position maps, decoded as in the core
 * export.
 */
package io.brariRia;

import datastructure.Genome;
import datastructure.PanGenome;
import datastructure.SuperGene;
import datastructure.SuperGenomifiedGene;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class XMFADispensable implements IXMFAExporter {

	private PanGenome panG;
	private boolean[] coreRegionArray;
	/**
	 * Base name shared by the XMFA and FASTA exports; each method appends its own extension.
	 */
	private final String dispensableGenomeOutputFileName = "dispensableGenes";
	/**
	 * Base name for the exports that leave core clusters out, again completed with .xmfa or .fasta
	 * by each method.
	 */
	private final String dispensableWithoutCoreGenomeOutputFileName = "dispensableGenesWithoutCore";
	private final String multiFastaOutputFileName = "multifasta";
	
	public XMFADispensable(PanGenome panG){
		this.panG = panG;
		this.coreRegionArray = panG.getSuperG().getCoreRegionArray();
	}

	@Override
	public void exportGeneXMFA(String outputDir) throws Exception {
		//regions longer than 5000 are skipped
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputDir+dispensableGenomeOutputFileName+".xmfa"));
		bw.write("#FormatVersion Mauve1\n");
		bw.write("#Created with PanGee\n");
		bw.write("#Number of Sequences:\t" + panG.getGenomes().size());
		
		// Per-genome running base count, indexed by numeric genome ID minus 1; a header range
		// starts one past it and ends after this row's bases, e.g. 50 earlier plus 12 now give
		// 51-62.
		int[] bases_in_genome = new int[panG.getGenomes().size()];
		int length = 0;
		for (SuperGene sg : panG.getSuperGenes()) {
			
			length = (sg.getEnd() - sg.getStart()) + 1;
			// Same width rule as the core export, but there is no gene count check, so core
			// clusters are included too.
			if (length > 5000) continue;
			
			int j = 0;
			for (SuperGenomifiedGene ssg: sg.getGenes()) {
				int start = bases_in_genome[Integer.valueOf(ssg.getGenomeID())-1];
				int[] fromSuper = panG.getSuperG().getAllFromSuperG().get(ssg.getGenomeID());
				// The header range counts the bases of this row, not its gap columns.
				int bases = 0;
				for (int i = sg.getStart(); i <= sg.getEnd(); i++) {
					if (fromSuper[i] != 0) bases++;
				}
				bw.write("\n> " + ssg.getGenomeID() + ":" + (start+1) + "-" + (start+bases) + " + " + panG.getGenomes().get(ssg.getGenomeID()).getAlterID() + "\n");
				
				Genome g = panG.getGenomes().get(ssg.getGenomeID());
				j=0;
				for (int i = sg.getStart(); i <= sg.getEnd(); i++) {
					// A nonzero map entry is a 1-based sequence position, complemented when
					// negative; 0 writes a gap and does not advance the base count.
					if (fromSuper[i] != 0) {
						if(fromSuper[i]>0){
							bw.write(g.getSequence().charAt(Math.abs(fromSuper[i])-1));
						}else{
							char c = g.getSequence().charAt(Math.abs(fromSuper[i])-1);
							bw.write(complementaryBase(c));
						}
						bases_in_genome[Integer.valueOf(ssg.getGenomeID())-1]++; //one "real" base in this row
					} else {
						bw.write('-');
					}
					j++;
					if (j % 80 == 0) bw.write("\n");
				}
			}
			// After any row j equals the cluster width, so a newline is added only when the last
			// row stopped short of an 80-column boundary, then the '=' terminator follows.
			if (j % 80 != 0) bw.write("\n"+"="); else bw.write("=");
		}
		bw.flush();
		bw.close();
	}
	
	public void exportGeneXMFAWithoutCore(String outputDir) throws Exception {
		//regions longer than 5000 and core regions are skipped
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputDir+dispensableWithoutCoreGenomeOutputFileName+".xmfa"));
		bw.write("#FormatVersion Mauve1\n");
		bw.write("#Created with PanGee");
		
		int[] bases_in_genome = new int[panG.getGenomes().size()];
		int length = 0;
		for (SuperGene sg : panG.getSuperGenes()) {
			
			length = (sg.getEnd() - sg.getStart()) + 1;
			if (length > 5000) continue;
			
			// Clusters whose gene count equals the size of the genome map are treated as core and
			// skipped.
			if (sg.getGenes().size() == panG.getGenomeMap().size()) continue;
			
			int j = 0;
			for (SuperGenomifiedGene ssg: sg.getGenes()) {
				int start = bases_in_genome[Integer.valueOf(ssg.getGenomeID())-1];
				int[] fromSuper = panG.getSuperG().getAllFromSuperG().get(ssg.getGenomeID());
				// The header range counts the bases of this row, not its gap columns.
				int bases = 0;
				for (int i = sg.getStart(); i <= sg.getEnd(); i++) {
					if (fromSuper[i] != 0) bases++;
				}
				bw.write("\n> " + ssg.getGenomeID() + ":" + (start+1) + "-" + (start+bases) + " + " + panG.getGenomes().get(ssg.getGenomeID()).getAlterID() + "\n");
				
				Genome g = panG.getGenomes().get(ssg.getGenomeID());
				j=0;
				for (int i = sg.getStart(); i <= sg.getEnd(); i++) {
					if (fromSuper[i] != 0) {
						if(fromSuper[i]>0){
							bw.write(g.getSequence().charAt(Math.abs(fromSuper[i])-1));
						}else{
							char c = g.getSequence().charAt(Math.abs(fromSuper[i])-1);
							bw.write(complementaryBase(c));
						}
						bases_in_genome[Integer.valueOf(ssg.getGenomeID())-1]++;
					} else {
						bw.write('-');
					}
					j++;
					if (j % 80 == 0) bw.write("\n");
				}
			}
			
			// Each genome with no gene in the cluster gets a row of gaps the full cluster width,
			// so the block has a row for every genome; its header start and end both equal that
			// genome's current base count, e.g. 62-62 after 62 bases.
			for(Genome genomes: panG.getGenomes().values()){
				if(!sg.getGenomeIDs().contains(genomes.getGenomeID())){
					j = 0;
					bw.write("\n> " + genomes.getGenomeID() + ":" + bases_in_genome[Integer.valueOf(genomes.getGenomeID())-1] + "-" + bases_in_genome[Integer.valueOf(genomes.getGenomeID())-1] + " + " + genomes.getAlterID()  + "\n");
					for (int i = sg.getStart(); i <= sg.getEnd(); i++) {
						bw.write('-');
						j++;
						if (j % 80 == 0) bw.write("\n");
					}
				}
			}
			// Present and absent rows both span the cluster width, so j again equals that width
			// here.
			if (j % 80 != 0) bw.write("\n"+"="); else bw.write("=");
		}
		bw.flush();
		bw.close();
		
	}
	
	@Override
	public void exportGenomeXMFA(String outputDIR) throws Exception {
		
	}
	
	/**
	 * Genome IDs are walked from "1" to the genome count, so records appear in numeric ID order; j
	 * is reset per record but carried across clusters, so 80-column wrapping continues through
	 * cluster boundaries.
	 */
	public void exportDispensableGenesMultiFasta(String outputDir) throws Exception{
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputDir+dispensableGenomeOutputFileName+".fasta"));
		int j = 0;
		for (int gid = 1; gid <= panG.getGenomes().size(); gid++){ 
			
			j = 0;
			
			String tmp_genomeID = String.valueOf(gid);
			// Separates records; a record's last line has no newline of its own unless its length
			// is a multiple of 80.
			if (gid > 1) bw.write("\n");
			bw.write("> " + tmp_genomeID + "|" + panG.getGenomes().get(tmp_genomeID).getAlterID() + "\n");
			for (SuperGene sg : panG.getSuperGenes()) {
				
				int length = (sg.getEnd() - sg.getStart()) + 1;
				if (length > 5000) continue;
				
				// A genome without a gene in the cluster gets gaps over the full width, so all
				// records stay the same length, e.g. kept clusters of widths 300 and 450 give
				// every record 750 columns.
				if(!sg.getGenomeIDs().contains(tmp_genomeID)){
					for (int i = sg.getStart(); i <= sg.getEnd(); i++) {
						bw.write('-');
						j++;
						if (j % 80 == 0) bw.write("\n");
					}
				}
				else{
					int[] fromSuper = panG.getSuperG().getAllFromSuperG().get(tmp_genomeID);
					Genome g = panG.getGenomes().get(tmp_genomeID);
					for (int i = sg.getStart(); i <= sg.getEnd(); i++) {
						if (fromSuper[i] != 0) {
							if(fromSuper[i]>0){
								bw.write(g.getSequence().charAt(Math.abs(fromSuper[i])-1));
							}else{
								char c = g.getSequence().charAt(Math.abs(fromSuper[i])-1);
								bw.write(complementaryBase(c));
							}
						} else {
							bw.write('-');
						}
						j++;
						if (j % 80 == 0) bw.write("\n");
					}
				}
			}	
		}
		bw.flush();
		bw.close();
	}
	 
	/**
	 * Same as the FASTA export above, except that clusters whose gene count equals the genome
	 * count are left out, so records cover only non-core clusters.
	 */
	public void exportDispensableGenesMultiFastaWithoutCore(String outputDir) throws Exception{
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputDir+dispensableWithoutCoreGenomeOutputFileName+".fasta"));
		int j = 0;
		for (int gid = 1; gid <= panG.getGenomes().size(); gid++){ 

			j = 0;
			String tmp_genomeID = String.valueOf(gid);
			if (gid > 1) bw.write("\n");
			bw.write("> " + tmp_genomeID + "|" + panG.getGenomes().get(tmp_genomeID).getAlterID() + "\n");
			for (SuperGene sg : panG.getSuperGenes()) {

				int length = (sg.getEnd() - sg.getStart()) + 1;
				if (length > 5000) continue;

				if (sg.getGenes().size() == panG.getGenomes().size()) continue;

				if(!sg.getGenomeIDs().contains(tmp_genomeID)){
					for (int i = sg.getStart(); i <= sg.getEnd(); i++) {
						bw.write('-');
						j++;
						if (j % 80 == 0) bw.write("\n");
					}
				}
				else{
					int[] fromSuper = panG.getSuperG().getAllFromSuperG().get(tmp_genomeID);
					Genome g = panG.getGenomes().get(tmp_genomeID);
					for (int i = sg.getStart(); i <= sg.getEnd(); i++) {
						if (fromSuper[i] != 0) {
							if(fromSuper[i]>0){
								bw.write(g.getSequence().charAt(Math.abs(fromSuper[i])-1));
							}else{
								char c = g.getSequence().charAt(Math.abs(fromSuper[i])-1);
								bw.write(complementaryBase(c));
							}
						} else {
							bw.write('-');
						}
						j++;
						if (j % 80 == 0) bw.write("\n");
					}
				}
			}	
		}
		bw.flush();
		bw.close();
	}
	
	/**
	 * Applies no width or core filter: each record walks the genome's whole position map and has
	 * one column per map entry.
	 */
	public void exportXMFAasMultiFasta(String outputDir) throws Exception{
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputDir+multiFastaOutputFileName+".fasta"));
		int j = 0;
		for (int gid = 1; gid <= panG.getGenomes().size(); gid++){ 
			
			j = 0;
			
			String tmp_genomeID = String.valueOf(gid);
			if (gid > 1) bw.write("\n");
			bw.write("> " + tmp_genomeID + "|" + panG.getGenomes().get(tmp_genomeID).getAlterID() + "\n");

			int[] fromSuper = panG.getSuperG().getAllFromSuperG().get(tmp_genomeID);
			Genome g = panG.getGenomes().get(tmp_genomeID);
			
			//walks the whole super genome, positions mapped to 0 are gaps
			for (int i = 0; i < fromSuper.length; i++) {
					if (fromSuper[i] != 0) {
						if(fromSuper[i]>0){
							bw.write(g.getSequence().charAt(Math.abs(fromSuper[i])-1));
						}else{
							char c = g.getSequence().charAt(Math.abs(fromSuper[i])-1);
							bw.write(complementaryBase(c));
						}
					} else {
						bw.write('-');
					}
					j++;
					if (j % 80 == 0) bw.write("\n");
				}
		}
		bw.flush();
		bw.close();
	}

	/**
	 * Same mapping as in the core export: A, T, G and C become their complements, and anything
	 * else becomes N.
	 */
	private static char complementaryBase(char c) {
		if (c == 'A') {
			return 'T';
		} else if (c == 'T') {
			return 'A';
		} else if (c == 'G') {
			return 'C';
		} else if (c == 'C') {
			return 'G';
		}
		return 'N';
	}
}
