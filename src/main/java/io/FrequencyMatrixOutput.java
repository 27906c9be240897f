/*
 * Builds a per-position base frequency table for the pangenome alignment, then writes it to
 * tab-separated files in a FrequencyMatrices subfolder: all positions, positions every genome
 * covers, short core super genes, and the SNP base tables. calculateFrequencyMatrix fills
 * frequencyMatrix, presentBases and snpPositions, and every print method reads them.
 * printCoreGenesFrequencyMatrix also fills coreGeneSnpPositions, which printSNPTable needs, so
 * getAllFrequencyMatrices fixes the required call order.
 */
package io;

import datastructure.Genome;
import datastructure.PanGenome;
import datastructure.SuperGene;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import main.Initializer;

/** Outputs nucleotide frequency matrix for the aligned genome set. */
public class FrequencyMatrixOutput {
	
	/** Stream for status messages. */
	public static PrintStream out = System.out;
	private PanGenome panG;
	/**
	 * Row i holds the fractions of A, T, G, C and other characters at alignment position i; row 0
	 * is never filled.
	 */
	private double [][] frequencyMatrix;
	private int[] presentBases;
	/**
	 * Positions are appended in ascending order because calculateFrequencyMatrix walks the
	 * alignment upward.
	 */
	private List<Integer> snpPositions;
	private HashSet<Integer> snpPositionSet;
	/**
	 * Stays empty until printCoreGenesFrequencyMatrix runs.
	 */
	private HashSet<Integer> coreGeneSnpPositions;
	private String outputDir;
	private static final String wholeFrequencyMatrix = "wholePanGenomeFrequencyMatrix.txt";
	private static final String coreGenomeFrequencyMatrix = "coreGenomeFrequencyMatrix.txt";
	private static final String coreGenesFrequencyMatrix = "coreGenesFrequencyMatrix.txt";
	private static final String snpFile = "snp_file.txt";
	private static final String coreSnpFile = "coregene_snp.txt";

	public FrequencyMatrixOutput(String outputDir,PanGenome panG){
		// The field is static, so this assignment changes the stream for every instance.
		out = Initializer.out;
		this.panG = panG;
		this.frequencyMatrix = new double[panG.getSuperG().getAlignmentLength()+1][5];//A T G C N
		this.presentBases = new int[panG.getSuperG().getAlignmentLength()+1];//number of genomes with a base at each SuperG position
		this.snpPositions = new LinkedList<Integer>();
		this.coreGeneSnpPositions = new HashSet<Integer>();
		this.snpPositionSet = new HashSet<Integer>();
		// The directory is joined by plain concatenation, so the given path needs its trailing
		// separator.
		this.outputDir = outputDir+"FrequencyMatrices/";
		File direct = new File(this.outputDir);

		// make sure directory exists
		boolean success=direct.mkdirs();
		// mkdirs also returns false when the folder already exists, so the message appears only
		// when it is actually created.
		if (success) {
		    out.println("Directory: "+"FrequencyMatrices/"+" created");
		}
	}
	
	public void getAllFrequencyMatrices() throws Exception{
		calculateFrequencyMatrix();
		printFrequencyMatrix();
		printCoreGenomeFrequencyMatrix();
		printCoreGenesFrequencyMatrix();
		printSNPTable();
	}
	
	public void calculateFrequencyMatrix(){
		for (int i = 1; i <= panG.getSuperG().getAlignmentLength();i++){
			//tmpcounts for each position
			//A T G C N
			int[] tmp = new int[5];
			// Genomes are looked up by the keys "1" to n, which also fixes the column order of the
			// SNP tables.
			for (int j = 1; j <= panG.getGenomes().size();j++){//j == genomes index
				Genome g = panG.getGenomes().get(String.valueOf(j));
				int pos = panG.getSuperG().getAllFromSuperG().get(g.getGenomeID())[i];
				char c ;
				// A SuperG entry of 0 means the genome has no base here; a positive value is a
				// 1-based index on the forward strand; a negative value reads the complement at
				// its absolute index.
				if (pos != 0) {
					if (pos > 0) {
						c = g.getSequence()
								.charAt(pos - 1);
					} else {
						c = complementaryBase(g.getSequence().charAt(
								Math.abs(pos) - 1));
					}
					presentBases[i]++;
					if (c == 'A') {
						tmp[0]++;
					} else if (c == 'T') {
						tmp[1]++;
					} else if (c == 'G') {
						tmp[2]++;
					} else if (c == 'C') {
						tmp[3]++;
					}else{
						tmp[4]++;
					}
				}
				// Runs after every genome, so the values left in place are the ones computed after
				// the last genome.
				addToFrequencyMatrix(tmp,i);
			}				
		}
	}
	
	private void addToFrequencyMatrix(int [] tmp_counts,int i){
		double[] frequency = this.frequencyMatrix[i];
		double max = 0.;
		for (int j = 0;j < tmp_counts.length; j++){
			// If no genome has a base at this position, 0.0/0.0 gives NaN, which is printed as-is.
			frequency[j] = ((double)tmp_counts[j]/(double)this.presentBases[i]);
			if (frequency[j] > max){
				max = frequency[j];
			}
		}
		// A position is a SNP when every genome has a base, none is N, and no base reaches
		// frequency 1; for example A, A, G, A gives 0.75 and 0.25, so it is kept.
		if(this.presentBases[i]==this.panG.getGenomes().size() &&
				!(max==1.)&&
				tmp_counts[4]==0){
			this.snpPositions.add(i);	
			this.snpPositionSet.add(i);
		}
	}
	
	public void printFrequencyMatrix() throws IOException{
		BufferedWriter bw = new BufferedWriter(new FileWriter(this.outputDir+wholeFrequencyMatrix));
		bw.write("pos\tA\tT\tG\tC\tN\n");
		for (int i = 1; i < this.frequencyMatrix.length;i++){
			bw.write(i+"\t");
			for (int j = 0; j < this.frequencyMatrix[i].length;j++){

				if (j!=this.frequencyMatrix[i].length-1){
					bw.write(frequencyMatrix[i][j]+"\t");
				}
				else{//last element
					bw.write(frequencyMatrix[i][j]+"\n");}
			}
		}
		bw.flush();
		bw.close();
	}
	
	public void printCoreGenomeFrequencyMatrix() throws IOException{
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputDir+coreGenomeFrequencyMatrix));
		bw.write("pos\tA\tT\tG\tC\tN\n");
		// presentBases[0] is never counted, so row 0 is skipped whenever any genome is loaded.
		for (int i = 0; i < this.frequencyMatrix.length;i++){
			if(this.presentBases[i]==this.panG.getGenomes().size()){
				bw.write(i+"\t");
				for (int j = 0; j < this.frequencyMatrix[i].length;j++){			
					if (j!=this.frequencyMatrix[i].length-1){
						bw.write(this.frequencyMatrix[i][j]+"\t");
					}
					else{//last element
						bw.write(this.frequencyMatrix[i][j]+"\n");	
					}
				}
			}		
		}
		bw.flush();
		bw.close();
	}
	
	public void printCoreGenesFrequencyMatrix() throws IOException{
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputDir+coreGenesFrequencyMatrix));
		for (SuperGene sg:this.panG.getSuperGenes()){
			int length = sg.getEnd()-sg.getStart()+1;
			// For example, start 100 and end 5099 gives length 5000 and is kept, while end 5100 is
			// skipped.
			if (length > 5000){//only core alignments of at most 5000 positions
				continue;
			}
			// A super gene counts as core when it holds as many genes as there are genomes.
			if(sg.getGenes().size()==this.panG.getGenomes().size()){
				bw.write(sg.getId()+"\n");
				bw.write("pos\tA\tT\tG\tC\tN\n");
				for (int i = sg.getStart(); i <= sg.getEnd();i++){
					if(snpPositionSet.contains(i)){
						// This records which SNPs lie in the core genes written here;
						// printSNPTable uses these positions for the core SNP file.
						this.coreGeneSnpPositions.add(i);
					}
					bw.write(i+"\t");				
					for (int j = 0; j < this.frequencyMatrix[i].length;j++){
						if (j!=this.frequencyMatrix[i].length-1){
							bw.write(this.frequencyMatrix[i][j]+"\t");
						}
						else{//last element
							bw.write(this.frequencyMatrix[i][j]+"\n");	
						}
					}					
				}
				bw.write("=\n");
			}
		}
		bw.flush();
		bw.close();
	}
	
	public void printSNPTable() throws IOException{
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputDir+snpFile));
		BufferedWriter bw2 = new BufferedWriter(new FileWriter(outputDir+coreSnpFile));
		bw.write("pos"+"\t");
		bw2.write("pos"+"\t");
		for (int j = 1; j <= this.panG.getGenomes().size();j++){//j = genomes			
			if (j!=this.panG.getGenomes().size()){
				bw.write(this.panG.getGenomes().get(String.valueOf(j)).getGenomeID()+"\t");
				bw2.write(this.panG.getGenomes().get(String.valueOf(j)).getGenomeID()+"\t");
			}
			else{//last element
				bw.write(this.panG.getGenomes().get(String.valueOf(j)).getGenomeID()+"\n");	
				bw2.write(this.panG.getGenomes().get(String.valueOf(j)).getGenomeID()+"\n");	

			}
		}
		for(Integer i:snpPositions){
			bw.write(i+"\t");
			if(this.coreGeneSnpPositions.contains(i)){
				bw2.write(i+"\t");
			}
			for (int j = 1; j <= this.panG.getGenomes().size();j++){
				Genome g = panG.getGenomes().get(String.valueOf(j));
				int pos = panG.getSuperG().getAllFromSuperG().get(g.getGenomeID())[i];
				char c ;
				// Every SNP position has a base in every genome, so pos is never 0 here.
				if (pos > 0) {
					c = g.getSequence().charAt(pos - 1);
				}
				else{
					c = complementaryBase(g.getSequence().charAt(Math.abs(pos) - 1));
				}
				if (j!=this.panG.getGenomes().size()){
					bw.write(c+"\t");
					if(this.coreGeneSnpPositions.contains(i)){
						bw2.write(c+"\t");
					}
				}
				else{//last element
					bw.write(c+"\n");	
					if(this.coreGeneSnpPositions.contains(i)){
						bw2.write(c+"\n");	
					}
				}
			}			
		}
		
		bw.flush();
		bw.close();
		bw2.flush();
		bw2.close();
	}
	
	/**
	 * Any character other than uppercase A, T, G or C maps to N.
	 */
	private static char complementaryBase(char c) {
		if (c == 'A')
			return 'T';
		else if (c == 'T')
			return 'A';
		else if (c == 'G')
			return 'C';
		else if (c == 'C')
			return 'G';
		else
			return 'N';
	}

}
