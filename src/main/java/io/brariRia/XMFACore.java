/*
 * Writes the core of a pan genome as XMFA alignments. One file gets a block for each super gene
 * cluster whose gene count equals the genome count. The other file gets a single block built from
 * every super genome position flagged core. Both methods decode bases from each genome's position
 * map: 0 marks a gap, a positive value is a 1-based position in the genome sequence, and a
 * negative value is such a position written as its complement. The output directory is prepended
 * as plain text, so it needs its own trailing separator.
 */
package io.brariRia;

import datastructure.Genome;
import datastructure.PanGenome;
import datastructure.SuperGene;
import datastructure.SuperGenomifiedGene;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class XMFACore implements IXMFAExporter {

	private PanGenome panG;
	/**
	 * Reference to the super genome's per-position core flags, read once at construction;
	 * exportGenomeXMFA emits one column for each true entry.
	 */
	private boolean[] coreRegionArray;
	private final String coreGenomeOutputFileName = "CoreGenome.xmfa";
	private final String coreGenesOutputFileName = "CoreGenes.xmfa";
	
	public XMFACore(PanGenome panG){
		this.panG = panG;
		this.coreRegionArray = panG.getSuperG().getCoreRegionArray();
	}

	@Override
	public void exportGeneXMFA(String outputDir) throws Exception{
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputDir+coreGenesOutputFileName));
		bw.write("#FormatVersion Mauve1\n");
		bw.write("#Created with PanGee\n");
		bw.write("#Number of Sequences:\t" + panG.getGenomes().size());
		
		
		// Running count of real bases written per genome, indexed by numeric genome ID minus 1, so
		// IDs must run from "1" to the genome count; it sets each header's start, e.g. 120 bases
		// earlier plus 30 in this row give 2:121-150.
		int[] bases_in_genome = new int[panG.getGenomes().size()];
		int length = 0;
		for (SuperGene sg : panG.getSuperGenes()) {

			// Width in super genome columns: start 100 and end 5099 give 5000 and are kept, while
			// end 5100 gives 5001 and the cluster is skipped.
			length = (sg.getEnd() - sg.getStart()) + 1;
			if (length > 5000) continue;
			
			// Here a cluster counts as core only if its gene count equals the genome count.
			if (sg.getGenes().size() != panG.getGenomes().size()) continue;
					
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
						bases_in_genome[Integer.valueOf(ssg.getGenomeID())-1]++; //one "real" base in this row
					} else {
						bw.write('-');
					}
					j++;
					if (j % 80 == 0) bw.write("\n");
				}
			}
			// Every row spans the cluster width, so j ends at that width; a multiple of 80 means a
			// newline was just written and '=' follows directly, otherwise a newline goes first,
			// e.g. width 200 leaves 40 and writes a newline then '='.
			if (j % 80 != 0) bw.write("\n"+"="); else bw.write("=");
		}
		bw.flush();
		bw.close();
	}

	@Override
	public void exportGenomeXMFA(String outputDir) throws Exception{
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputDir+coreGenomeOutputFileName));
		bw.write("#FormatVersion Mauve1\n");
		for(int i = 1 ; i <= panG.getGenomes().size() ; i++){
			bw.write("#Sequence"+i+"File\t"+panG.getGenomes().get(String.valueOf(i)).getAlterID()+".fna"+"\n");
			bw.write("#Sequence"+i+"Format\t"+"FastA"+"\n");
		}
		int[] fromSuper;

		int i;
		int pos = 0;

		// pos counts the core positions; every genome row gets exactly that many characters, so
		// each header spans 1 to pos.
		for (i = 0; i < coreRegionArray.length; i++) {
			if (coreRegionArray[i]) {
				pos++;
			}
		}

		int j = 0;
		for (Genome g : panG.getGenomes().values()) {

			bw.write("\n> " + g.getGenomeID() + ":" + 1 + "-" + pos + " + "+ g.getAlterID()+".fna" + "\n");

			fromSuper = panG.getSuperG().getAllFromSuperG().get(g.getGenomeID());

			j=0;
			for (i = 0; i < coreRegionArray.length; i++) {
				if (coreRegionArray[i]) {
					if (fromSuper[i] > 0) {
						bw.write(g.getSequence().charAt(Math.abs(fromSuper[i]) - 1));
					} else {
						char c = g.getSequence().charAt(Math.abs(fromSuper[i]) - 1);
						bw.write(complementaryBase(c));
					}
					j++;
					if (j % 80 == 0) bw.write("\n");
				}
			}
		}
		// j restarts for each genome, so this one terminator closes a single block that holds all
		// genome rows.
		if (j % 80 != 0) bw.write("\n"+"="); else bw.write("=");
		bw.flush();
		bw.close();
	}
	/**
	 * Maps A, T, G and C to their complements; any other character, including lower case, becomes
	 * N.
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
