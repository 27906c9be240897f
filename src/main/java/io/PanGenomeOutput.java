/*
 * Writes the results of a pan-genome comparison as tab-separated text files, GFF annotation files
 * and a consensus FASTA. All output goes under the output directory, in PanGenome/ and
 * UpdatedGFFs/ subdirectories. The files hold gene maps, statistics, a presence matrix, group-size
 * and pattern counts, and the gene-to-PanId table. Both writeAll and write2 create the directories
 * before any writer opens a file in them. Both also sort the pan-genome's groups first, so every
 * file lists SuperGenes in the same order. Genomes are looked up by the string keys "1" to n, and
 * each writer builds its whole text before writing it in one call.
 */
package io;

import datastructure.Gene;
import datastructure.Genome;
import datastructure.PanGenome;
import datastructure.SuperGene;
import datastructure.SuperGenomifiedGene;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import main.Config;
import main.Initializer;

public class PanGenomeOutput {
	
	/**
	 * Static, so it is shared by all instances; each constructor call reassigns it from
	 * Initializer.out.
	 */
	private static PrintStream out;
	
	/**
	 * Subdirectory and file names are appended to this by plain concatenation, so it must end with
	 * a path separator.
	 */
	private String outputDirectory;
	
	private final String filenameMap = "PanGenomeMap.txt";
	private final String filenameReducedMap = "SmallPanGenomeMap.txt";
	private final String filenameStatistic = "PanGenomeStatistics.txt";
	private final String filenamePatternHeatMap = "PatternHeatMap.txt";
	private final String filenameSmallPatternHeatMap = "SmallPatternHeatMap.txt";
	private final String filenameAbsence_presence_matrix = "absence_presence_matrix.txt";
	private final String filenameGeneToPanId = "gene_with_PanId.txt";
	
	private final String subdirPanGenome = "PanGenome/";
	private final String subdirGFFs = "UpdatedGFFs/";
	
	private final String filenameConsensusFasta = "ConsensusGenome.fna";
	
	private PanGenome panGenome;
	
	public PanGenomeOutput(String outputDirectory, PanGenome panGenome) {
		out = Initializer.out;
		this.outputDirectory = outputDirectory;
		this.panGenome = panGenome;
	}
	
	/**
	 * Runs the full export; the directory creation must stay before the writers, or FileWriter
	 * cannot open files in the missing subdirectories.
	 */
	public void writeAll() throws Exception {
		createDirectoryPanGenome();
		panGenome.sortGroups();
		writeBothPanGenomeMap();
		writePanGenomeStatistic();	
		writeAbsencePresenceMatrix();
		writeSmallPatternHeatmap();
		writeGeneWithPanId();
			
		createDirectoryUpdatedGFFs();
		writeUpdatedAnnotations();
		
		out.println("done");
		
	}
	
/**
 * A shorter export: it skips the gene maps, the presence matrix and the heatmap, and adds the
 * consensus genome FASTA at the end.
 */
public void write2() throws Exception {
		
		createDirectoryPanGenome();
		panGenome.sortGroups();
		writePanGenomeStatistic();	
		writeGeneWithPanId();
			
		createDirectoryUpdatedGFFs();
		writeUpdatedAnnotations();
		
		writeConsensusGenome();
		
		out.println("done");
		
	}
	
	/**
	 * Builds the full and the reduced map in one pass over the genomes and SuperGenes; the result
	 * equals writePanGenomeMap plus writeReducedPanGenomeMap.
	 */
	public void writeBothPanGenomeMap() throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputDirectory + subdirPanGenome + filenameMap));
		
		String idString = "";
		BufferedWriter smallBw = new BufferedWriter(new FileWriter(outputDirectory + subdirPanGenome + filenameReducedMap));
		
		StringBuilder sbId = new StringBuilder();
		// Genome keys run from "1" to n, so the header columns follow genome number rather than
		// map iteration order.
		for(int i=1; i<=panGenome.getGenomes().size(); i++) {
			// Column labels come from the config key "outputPrefix_" plus the genome ID, with
			// ".fna" removed from the value.
			String genomeId = Config.getString("outputPrefix_" + panGenome.getGenomes().get(String.valueOf(i)).getGenomeID()).replace(".fna", "");
			// The full map has seven columns per genome, each ending in a tab, so the block joins
			// straight onto the "operon" column after it.
			idString = idString + "id:" + genomeId + "\t" +
								"start:" + genomeId + "\t" +
								"end:" + genomeId + "\t" +
								"length:" + genomeId + "\t" +
								"strand:" + genomeId  + "\t" +
								"gene symbol:" + genomeId  + "\t" +
								"gene description:" + genomeId
								 + "\t" ;
			// The reduced map has only one id column per genome.
			sbId.append("id:");
			sbId.append(genomeId);
			sbId.append("\t");
		}
		StringBuilder sb = new StringBuilder();
		String tab = "\t";
		
		sb.append("start");
		sb.append(tab);
		sb.append("stop");
		sb.append(tab);
		sb.append("strand");
		sb.append(tab);
		sb.append("PanId");
		sb.append(tab);
		sb.append("name");
		sb.append(tab);
		sb.append("group size");
		sb.append(tab);
		sb.append(idString);
		sb.append("operon");
		sb.append(tab);
		sb.append("consensus description");
		sb.append(tab);
		sb.append("consensus info");
		sb.append("\n");
		
		StringBuilder sb1 = new StringBuilder();

		sb1.append("start");
		sb1.append(tab);
		sb1.append("stop");
		sb1.append(tab);
		sb1.append("strand");
		sb1.append(tab);
		sb1.append("PanId");
		sb1.append(tab);
		sb1.append("group size");
		sb1.append(tab);
		sb1.append(sbId.toString());
		sb1.append("operon");
		sb1.append(tab);
		sb1.append("consensus description");
		sb1.append(tab);
		sb1.append("consensus info");
		sb1.append("\n");
						
		// Each SuperGene renders its own row; the header above must match the column layout of
		// toString and toReducedString.
		for(SuperGene sg : panGenome.getSuperGenes()) {
			sb.append(sg.toString(panGenome));
			sb1.append(sg.toReducedString(panGenome));
		}
		
		bw.write(sb.toString());
		smallBw.write(sb1.toString());
		
		bw.flush();
		bw.close();	
		smallBw.flush();
		smallBw.close();
			
		out.println("	PanGenome Map...");
		out.println("	Small PanGenome Map...");
		
	}
	
	
	/**
	 * Writes only the full map, with the same header and rows as writeBothPanGenomeMap.
	 */
	public void writePanGenomeMap() throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputDirectory + subdirPanGenome + filenameMap));
		
		String idString = "";
		
		for(int i=1; i<=panGenome.getGenomes().size(); i++) {
			String genomeId = Config.getString("outputPrefix_" + panGenome.getGenomes().get(String.valueOf(i)).getGenomeID()).replace(".fna", "");
			idString = idString + "id:" + genomeId + "\t" +
								"start:" + genomeId + "\t" +
								"end:" + genomeId + "\t" +
								"length:" + genomeId + "\t" +
								"strand:" + genomeId  + "\t" +
								"gene symbol:" + genomeId  + "\t" +
								"gene description:" + genomeId
								 + "\t" ;
		}
		StringBuilder sb = new StringBuilder();
		String tab = "\t";
		
		sb.append("start");
		sb.append(tab);
		sb.append("stop");
		sb.append(tab);
		sb.append("strand");
		sb.append(tab);
		sb.append("PanId");
		sb.append(tab);
		sb.append("name");
		sb.append(tab);
		sb.append("group size");
		sb.append(tab);
		sb.append(idString);
		sb.append("operon");
		sb.append(tab);
		sb.append("consensus description");
		sb.append(tab);
		sb.append("consensus info");
		sb.append("\n");
						
		for(SuperGene sg : panGenome.getSuperGenes()) {
			sb.append(sg.toString(panGenome));
		}
		
		bw.write(sb.toString());
		bw.flush();
		bw.close();	
		
		out.println("	PanGenome Map...");
		
	}
	
	/**
	 * Writes only the reduced map, with one id column per genome.
	 */
	public void writeReducedPanGenomeMap() throws IOException {
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputDirectory + subdirPanGenome + filenameReducedMap));
		
		StringBuilder sbId = new StringBuilder();
		for(int i=1; i<=panGenome.getGenomes().size(); i++) {
			String genomeId = Config.getString("outputPrefix_" + panGenome.getGenomes().get(String.valueOf(i)).getGenomeID()).replace(".fna", "");
			sbId.append("id:");
			sbId.append(genomeId);
			sbId.append("\t");
		}
		StringBuilder sb = new StringBuilder();
		String tab = "\t";
		
		sb.append("start");
		sb.append(tab);
		sb.append("stop");
		sb.append(tab);
		sb.append("strand");
		sb.append(tab);
		sb.append("PanId");
		sb.append(tab);
		sb.append("group size");
		sb.append(tab);
		sb.append(sbId.toString());
		sb.append("operon");
		sb.append(tab);
		sb.append("consensus description");
		sb.append(tab);
		sb.append("consensus info");
		sb.append("\n");
						
		for(SuperGene sg : panGenome.getSuperGenes()) {
			sb.append(sg.toReducedString(panGenome));
		}
		
		bw.write(sb.toString());
		bw.flush();
		bw.close();

		out.println("	Small PanGenome Map...");
		
	}
	
	/**
	 * The summary section is followed by a per-genome table whose orphan column reuses the counts
	 * gathered here.
	 */
	public void writePanGenomeStatistic() throws IOException {
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputDirectory + subdirPanGenome + filenameStatistic));
		
		bw.write("Overview\n");
		bw.write("================\n\n");
		
		bw.write("Number of genomes:\t" + panGenome.getGenomes().size() + "\n");
		bw.write("Number of PandIds:\t" + panGenome.getSuperGenes().size() + "\n");
		
		// determine smallest, average, biggest number of genes per genome
		double averageNumberOfGenes = 0.0;
		int minNumberofGenes = Integer.MAX_VALUE;
		int maxNumberofGenes = Integer.MIN_VALUE;
		// Takes the minimum, maximum and sum of gene counts in one pass; the sum becomes the mean
		// after dividing by the genome count.
		for(Genome g : panGenome.getGenomes().values()) {
			int size = g.getGenes().size();
			averageNumberOfGenes += size;
			if(size < minNumberofGenes) {
				minNumberofGenes = size;
			}
			if(size > maxNumberofGenes) {
				maxNumberofGenes = size;
			}
		}
		averageNumberOfGenes /= panGenome.getGenomes().size();
		bw.write("Smallest number of genes:\t" + minNumberofGenes + "\n");
		bw.write("Biggest number of genes:\t" + maxNumberofGenes + "\n");
		bw.write("The average number of genes:\t" + averageNumberOfGenes + "\n");
		
		// determine size of Core Genome as well as the smallest, average, biggest number of orphans per genome
		int minOrphans = Integer.MAX_VALUE;
		int maxOrphans = Integer.MIN_VALUE;
		double averageOrphans = 0.0;
		// Slot k holds the orphan count of genome k+1, so genome IDs must be the numbers 1 to n.
		int[] orphanCount = new int[panGenome.getGenomes().size()];
		int coreGenes = 0;
		for(SuperGene sg : panGenome.getSuperGenes()) {
			// An orphan is a SuperGene with one gene; it is charged to the genome of that gene.
			if(sg.size() == 1) {
				averageOrphans++;
				orphanCount[Integer.valueOf(sg.getGenes().get(0).getGenomeID())-1]++;
			}
			else if(sg.size() == panGenome.getGenomes().size()) {
				coreGenes++;
			}
		}
		// The mean is total orphans over genomes: for example, 6 orphans across 3 genomes gives
		// 2.0.
		averageOrphans /= panGenome.getGenomes().size();
		
		// Genomes with no orphans still hold 0 here, so the minimum can be 0.
		for(int i=0; i<orphanCount.length; i++) {
			if(maxOrphans < orphanCount[i]) {
				maxOrphans = orphanCount[i];
			}
			if(minOrphans > orphanCount[i]) {
				minOrphans = orphanCount[i];
			}
		}
		
		bw.write("Smallest number of orphans:\t" + minOrphans + "\n");
		bw.write("Biggest number of orphans:\t" + maxOrphans + "\n");
		bw.write("Average number of orphans:\t" + averageOrphans + "\n");
		bw.write("Size of the coregenome:\t" + coreGenes + "\n\n");
		
		
		// print Genome statistics
		bw.write("Genome statistic\n");
		bw.write("================\n\n");
		
		bw.write("Genome" + "\t" + "Genes" + "\t" + "Size" + "\t" + "Orphans" + "\n");
		// Rows follow genome number, so orphanCount[i-1] matches genome i.
		for(int i=1; i<=panGenome.getGenomes().size(); i++) {
			Genome g = panGenome.getGenomes().get(String.valueOf(i));
			bw.write(g.getFileID() + "\t" + g.getGenes().size() + "\t" + g.getSequence().length() + "\t" + orphanCount[i-1] + "\n");
		}
		
		bw.flush();
		bw.close();
		
		out.println("	PanGenome Statistics...");
	}
	
	/**
	 * Writes one row per SuperGene with a 1 or 0 per genome; the last field of each row ends the
	 * line instead of taking a tab.
	 */
	public void writeAbsencePresenceMatrix() throws IOException {
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputDirectory + subdirPanGenome + filenameAbsence_presence_matrix));
		StringBuilder sb = new StringBuilder();
		sb.append("PanId\t");
		for(int i=1; i<=panGenome.getGenomes().size(); i++) {
			Genome g = panGenome.getGenomes().get(String.valueOf(i));
			if(i != panGenome.getGenomes().size()) {
				sb.append(g.getFileID() + "\t");
			}
			else {
				sb.append(g.getFileID() + "\n");
			}
		}
		
		// Holds the genome keys "1" to n in order, so matrix columns line up with the header.
		LinkedList<String> ordering = new LinkedList<String>();
		for(int i=1; i<=panGenome.getGenomes().size(); i++) {
			ordering.addLast(String.valueOf(i));
		}
		
		for(SuperGene sg : panGenome.getSuperGenes()) {
			sb.append(sg.getPanId() + "\t");
			for(int i=0; i<ordering.size(); i++) {
				String s = ordering.get(i);
				// Example with 3 genomes and a SuperGene in genomes "1" and "3": the row is PanId,
				// 1, 0, 1, with a newline after the final 1.
				if(sg.getGenomeIDs().contains(s) && i == ordering.size()-1) {
					sb.append("1\n");
				}
				else if(sg.getGenomeIDs().contains(s) && i != ordering.size()-1) {
					sb.append("1\t");
				}
				else if(!sg.getGenomeIDs().contains(s) && i == ordering.size()-1) {
					sb.append("0\n");
				}
				else {
					sb.append("0\t");
				}
			}
		}	

		bw.write(sb.toString());
		bw.flush();
		bw.close();
		
		out.println("	Absence Presence Matrix...");
	}
	
	/**
	 * Writes one line per gene, so a gene appears once for each SuperGene that holds it.
	 */
	public void writeGeneWithPanId() throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputDirectory + subdirPanGenome + filenameGeneToPanId));
		StringBuilder sb = new StringBuilder();
		
		sb.append("Gene");
		sb.append("\t");
		sb.append("PanId");
		sb.append("\n");
		
		for(SuperGene sg : panGenome.getSuperGenes()){
			for(Gene gene : sg.getGenes()){
				sb.append(gene.getId());
				sb.append("\t");
				sb.append(sg.getPanId());
				sb.append("\n");
			}
		}
		
		bw.write(sb.toString());
		bw.flush();
		bw.close();

		out.println("	Gene with PanId...");
		
	}
	
	/**
	 * Counts SuperGenes by group size; sizes must lie in 1 to the genome count, or the array index
	 * goes out of bounds.
	 */
	public void writeSmallPatternHeatmap() throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputDirectory + subdirPanGenome + filenameSmallPatternHeatMap));
		StringBuilder sb = new StringBuilder();
		
		sb.append("GroupSize");
		sb.append("\t");
		sb.append("Occurences");
		sb.append("\n");
		
		int[] counts = new int[panGenome.getGenomes().size()];
		
		for(SuperGene sg : panGenome.getSuperGenes()) {
			counts[sg.size()-1]++;
			
		}
		
		for(int i=0; i<counts.length; i++) {
			// Row i+1 gives how many SuperGenes have that size; sizes that never occur still print
			// a row with 0.
			sb.append(i+1);
			sb.append("\t");
			sb.append(counts[i]);
			sb.append("\n");
			
		}
		
		bw.write(sb.toString());
		bw.flush();
		bw.close();
		
		out.println("	SmallPattern Heatmap...");
		
	}
	
	
	/**
	 * Groups SuperGenes by their exact presence pattern across genomes; it also writes the small
	 * heatmap, grouped by the number of genomes present.
	 */
	public void writePatternHeatmap() throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputDirectory + subdirPanGenome + filenamePatternHeatMap));
		BufferedWriter smallBw = new BufferedWriter(new FileWriter(outputDirectory + subdirPanGenome + filenameSmallPatternHeatMap));
		StringBuilder sb = new StringBuilder();
		StringBuilder sbSmall = new StringBuilder();
		
		// A pattern is a bitmask with bit j set when genome j+1 is present, so 2^n slots cover
		// every pattern.
		int[] occurrences = new int[(int)Math.pow(2, panGenome.getGenomes().size()) + 1];
		LinkedList<String> ordering = new LinkedList<String>();
		
		sb.append("GroupSize");
		sb.append("\t");
		sbSmall.append("GroupSize");
		sbSmall.append("\t");
	
		for(int i=1; i<=panGenome.getGenomes().size(); i++) {
			Genome g = panGenome.getGenomes().get(String.valueOf(i));
			sb.append(g.getFileID());
			sb.append("\t");			
		}
		sb.append("Occurences");
		sb.append("\n");
		sbSmall.append("Occurences");
		sbSmall.append("\n");
		
		for(int i=1; i<=panGenome.getGenomes().size(); i++) {
			ordering.addLast(String.valueOf(i));
		}
		
		for(SuperGene sg : panGenome.getSuperGenes()) {
			
			// Any nonzero entry of the pattern counts as presence in that genome.
			int[] factors = sg.getPattern(ordering);
	
			int index_in_occ = 0;
			
			for(int j=0; j<ordering.size(); j++) {
				if(factors[j] != 0) {
					index_in_occ = index_in_occ + (int)Math.pow(2, j);
				}
				
			}
			
			occurrences[index_in_occ]++;
		}
		
		int smallPattern;
		// The binary form of 2^n has n+1 digits, so every mask below it fits after padding.
		int maxLength = Integer.toBinaryString((int)Math.pow(2, panGenome.getGenomes().size())).length();
		
		for(int i=1; i<=panGenome.getGenomes().size(); i++) {
			smallPattern = 0;
			// Runs through every nonempty mask for each group size i; only masks with exactly i
			// set bits print at that i.
			for(int j=(int)Math.pow(2, panGenome.getGenomes().size())-1; j>=1; j--) {
				char[] temp = Integer.toBinaryString(j).toCharArray();
				
				// Reversing puts the lowest bit first, so binary[k] tells whether genome k+1 is
				// present.
				temp = invert(temp);
				
				char[] binary = new char[maxLength];
				
				// Example with n=3: maxLength is 4; j=5 gives "101", reversed "101", padded
				// "1010", which has two 1s, so it prints under group size 2.
				if(temp.length < maxLength) {
					for(int k=0; k<temp.length; k++) {
						binary[k] = temp[k];
					}
					for(int k=temp.length; k<maxLength; k++) {
						binary[k]='0';
					}
				}
				else {
					binary = temp;
				}
			
				
				// only patterns present in exactly i genomes
				if(numberOfCounts(binary) == i) {
					sb.append(i);
					sb.append("\t");
					// Only the first n digits are printed, because the last one is padding.
					for(int m=0; m<binary.length-1; m++) {
						sb.append(binary[m]);
						sb.append("\t");
					}
					sb.append(occurrences[j]);
					sb.append("\n");
				
					// Sums the counts of all patterns of size i to give the small heatmap row for
					// i.
					smallPattern = smallPattern + occurrences[j];
				}
				
			}
			
			sbSmall.append(i);
			sbSmall.append("\t");
			sbSmall.append(smallPattern);
			sbSmall.append("\n");

		}
		
		bw.write(sb.toString());
		smallBw.write(sbSmall.toString());
		
		bw.flush();
		bw.close();
		smallBw.flush();
		smallBw.close();
		
		out.println("	Pattern Heatmap...");
		out.println("	SmallPattern Heatmap...");
			
	}
		
	/**
	 * Counts the '1' characters, which is the number of genomes present in a padded pattern.
	 */
	public int numberOfCounts(char[] ca) {
		int result = 0;
		for(char c : ca) {
			if(c == '1') {
				result++;
			}
		}
		return result;
	}
	
	/**
	 * Returns a new array in reverse order; the input is not changed.
	 */
	public char[] invert(char[] ca) {
		char[] result = new char[ca.length];
		for(int i=0; i<ca.length; i++)  {
			result[ca.length - i - 1] = ca[i];
		}
		return result;
	}
	
	/**
	 * Writes one GFF per annotation list, named after the origin of its first gene; empty lists
	 * are skipped because they have no gene to name them.
	 */
	public void writeUpdatedAnnotations() throws IOException, InterruptedException {
		String filename = outputDirectory + subdirGFFs;
		for(List<Gene> genes : panGenome.getAnnotationMap().values()) {
			if(genes.size() != 0) {
				GFFio.writeGFF(genes, filename+genes.get(0).getOrigin() + ".updated.gff");
			}
		}
		
		// A second set of files comes from the super-annotation map and takes a
		// ".super.updated.gff" suffix so it does not overwrite the files above.
		Map<String, List<SuperGenomifiedGene>>superAnnotationMap = 
				panGenome.createSuperAnnotationMap(true, true);
		
		for(List<SuperGenomifiedGene> genes : superAnnotationMap.values()) {
			if(genes.size() != 0) {
				GFFio.writeGFF(genes, filename+genes.get(0).getOrigin() + ".super.updated.gff");
			}
		}
	}
	
	public void createDirectoryPanGenome() throws IOException {
		File direct = new File(this.outputDirectory + this.subdirPanGenome);
		// mkdirs returns false when the directory already exists, so the message prints only on
		// creation, and a failure is not reported.
		boolean success = direct.mkdirs();
		if (success) {
			out.println("Directory: " + this.subdirPanGenome + " created");
		}
	}
	
	public void createDirectoryUpdatedGFFs() throws IOException {
		File direct = new File(this.outputDirectory + this.subdirGFFs);
		boolean success = direct.mkdirs();
		if (success) {
			out.println("Directory: " + this.subdirGFFs + " created");
		}
	}
	
	/**
	 * Builds the consensus base for each column of the alignment by majority vote across genomes,
	 * then writes it as a FASTA with 70 bases per line.
	 */
	public void writeConsensusGenome() throws Exception {
		
		// Maps each genome ID to a per-column array of positions: 0 means absent, a positive value
		// is a 1-based forward position, and a negative value is a reverse-strand position.
		Map<String, int[]> allFromSuper = panGenome.getSuperG().getAllFromSuperG();
		
		// The length comes from one array only, so all arrays must share that length.
		int lengthSuperG = allFromSuper.values().iterator().next().length;
		
		char[] consensusSequence = new char[lengthSuperG];
		int pos, max_index, max;
		char c;
		for(int i=1; i<lengthSuperG; i++) {
			
			// Slots 0 to 4 count A, T, C, G and any other character.
			int[] freq = new int[5];
			
			for(String genomeID : panGenome.getGenomes().keySet()) {
				pos = allFromSuper.get(genomeID)[i];
				
				if(pos != 0) {
					// abs(pos)-1 turns a 1-based position into a string index for either strand.
					c = panGenome.getGenomes().get(genomeID).getSequence().charAt(Math.abs(pos)-1);
				
					if(pos>0) {
						if(c == 'A') { freq[0]++; }
						else if(c == 'T') { freq[1]++; }
						else if(c == 'C') { freq[2]++; }
						else if(c == 'G') { freq[3]++; }
						else { freq[4]++; }
					}
					else {
						// Reverse-strand bases are counted as their complement: A counts as T, T
						// as A, C as G and G as C.
						if(c == 'A') { freq[1]++; }
						else if(c == 'T') { freq[0]++; }
						else if(c == 'C') { freq[3]++; }
						else if(c == 'G') { freq[2]++; }
						else { freq[4]++; }
					}
				}
			}
			
			max_index = -1;
			max = -1;
			// Strict > keeps the first maximum, so ties go to the lower slot, A before T before C
			// before G before N; a column with no bases gives 'A'.
			for(int j=0; j<freq.length; j++) {
				if(freq[j]>max) {
					max = freq[j];
					max_index = j;
				}
			}
			
			if(max_index==0) { consensusSequence[i]='A'; }
			else if(max_index==1) { consensusSequence[i]='T'; }
			else if(max_index==2) { consensusSequence[i]='C'; }
			else if(max_index==3) { consensusSequence[i]='G'; }
			else { consensusSequence[i]='N'; }
			
		}
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputDirectory + subdirPanGenome + filenameConsensusFasta));
		bw.write(">consensusGenome");
		bw.newLine();
		int charsInLine = 0;
		// Starts at index 1, matching the loop above, which fills from 1.
		for(int i=1; i<consensusSequence.length; i++) {
			bw.write(consensusSequence[i]);
			charsInLine++;
			if(charsInLine==70) {
				bw.newLine();
				charsInLine = 0;
			}
		}
		// Ends a final partial line; a full last line already ended at 70.
		if(charsInLine!=0) { bw.newLine(); }
		
		bw.flush();
		bw.close();

		out.println("	Consensus Genome...");
		
	}
	
}
