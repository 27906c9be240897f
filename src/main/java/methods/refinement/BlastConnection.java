/*
 * Runs an all-against-all BLAST search over the pan-genome's genes and turns the tabular result
 * into a map from each query gene to its hits. The constructor does all the work: it creates the
 * Refinement/ folder under the output directory, writes the FASTA database and query files, builds
 * a BLAST database with makeblastdb, runs blastn or blastp, and parses output.blast.txt through
 * createAdjacenceBlastHitMap and getGene. It then deletes the temporary files. In representative
 * mode each gene group contributes one sequence, and the queries are split into per-thread files
 * that MyRunnableBlast workers search in parallel before their outputs are joined. Callers read
 * the result afterwards through getAdjacenceBlastHitMap and getQueryList, which stay null if a
 * step reports failure.
 */
package methods.refinement;

import datastructure.PanGenome;
import datastructure.SuperGene;
import datastructure.SuperGenomifiedGene;

import io.FASTAWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import main.Config;
import main.Initializer;
import main.Parameters;

/**
 * Returns a Map from query genes to a list of blast hits
 *
 */
public class BlastConnection {
	
	/**
	 * Shared by every instance and by the static createDir. The constructor replaces it with
	 * Initializer.out, so all progress and failure messages go wherever the initializer points.
	 */
	public static PrintStream out = System.out;
	
	private PanGenome panG;
	private List<SuperGene> dispensableGenome;
	private List<SuperGene> orphans;
	/**
	 * Filled by createAdjacenceBlastHitMap: each query gene maps to its hits in the order they
	 * appear in the BLAST output. Remains null when the database or search step reports failure.
	 */
	private HashMap<SuperGenomifiedGene, LinkedList<BlastHit>> adjacenceBlastHitMap;
	
	/**
	 * Appended directly to Config.getOutputDirectory(), so that string has to end with a path
	 * separator for files to land in this subfolder.
	 */
	private static final String refinementDir = "Refinement/";
	private static final String dbFileName = "dispensableGenome.fasta";
	private static final String dbName = "dispensableGenomeDB";
	private static final String queryFile = "query.fasta";
	private static final String outputFile = "output.blast.txt";
	/**
	 * Per-worker outputs are named output_<index> plus this suffix. The constructor's cleanup
	 * removes them because their names contain "blast".
	 */
	private static final String outputFileSuffix = ".blast.txt";
	
	private static final String representativeDBFileName = "representative_dispensableGenome.fasta";
	private static final String representativeQueryFile = "representative_query.fasta";
	/**
	 * Prefix of the split query files. Index i plus ".fasta" gives the file that worker index i
	 * searches, for i from 0 up to Parameters.threads - 1.
	 */
	private static final String representativeQueryFileName = "representative_query_";
	
	/**
	 * Directory holding the BLAST executables. Each process is started with it as working
	 * directory, and the programs are named as ./makeblastdb, ./blastn or ./blastp.
	 */
	private String blast_path = Config.getString("blast");
	private LinkedList<SuperGenomifiedGene> queryList;
	
	public BlastConnection(PanGenome panG, boolean representative, boolean protein) throws Exception{
		out = Initializer.out;	
		this.panG = panG;
		

		// The folder must exist before any FileWriter below opens a file in it.
		createDir();
		
		//Running the pipeline
		if(representative) runRepresentative(protein);
		else run();
		
		
		//Deleting all temporary Files
		File dir = new File(Config.getOutputDirectory()+refinementDir);
		// Matches every file this class writes: the FASTA inputs, the makeblastdb database files
		// (prefix dispensable), the logs and outputs (names contain blast) and the query files.
		// Nothing is left once the hit map is built.
		String[] filesToDelete = dir.list(new FilenameFilter() {               
		    @Override
		    public boolean accept(File directory, String fileName) {
		        if (fileName.contains("blast") || fileName.contains("query") || fileName.startsWith("dispensable") || fileName.endsWith(".fasta")){
		            return true;
		        }
		        return false;     
		    }
		});
		
		for(String s : filesToDelete){
			File f = new File(Config.getOutputDirectory()+refinementDir+s);
			f.delete();
		}		
	}
	
	public HashMap<SuperGenomifiedGene, LinkedList<BlastHit>> getAdjacenceBlastHitMap() {
		return adjacenceBlastHitMap;
	}
	
	/**
	 * Copies every super gene into dispensableGenome without filtering. The representative writers
	 * call it lazily when the list is still null, while createQueryFile always rebuilds it.
	 */
	private void getDispensableGenome () {
		this.dispensableGenome = new LinkedList<SuperGene>();
		panG.getGenomes().size();
		for(SuperGene sg : panG.getSuperGenes()){
				dispensableGenome.add(sg);
		}
	}
	
	public LinkedList<SuperGenomifiedGene> getQueryList() {
		return queryList;
	}

	/**
	 * Collects into orphans the super genes that have exactly one member gene.
	 */
	private void getOrphans () {
		this.orphans= new LinkedList<SuperGene>();
		for(SuperGene sg : panG.getSuperGenes()){
			if(sg.getGenes().size() == 1){
				orphans.add(sg);
			}
		}
	}
	
	/**
	 * The steps must run in this order: both FASTA files exist before makeblastdb and the search,
	 * and the hit map is parsed only from the joined output. A false result stops the chain and
	 * leaves the map null.
	 */
	public void runRepresentative(boolean protein) throws Exception {
		
		createRepresentativeBLASTDBFile(protein);
		createRepresentativeGroupQueryFile(protein);
	    if (makeRepresentativeBLASTDB(protein)){
	    	if (blastRepresentativeGenesParallelized(protein)){
	    			createAdjacenceBlastHitMap(protein);
	    	} else out.println("Refinement Failed!");
	    }
	    else out.println("Refinement Failed!");
	}

	/**
	 * Full-gene variant, nucleotides only: every member gene of every super gene is both in the
	 * database and a query.
	 */
	public void run() throws Exception {
		
		createBLASTDBFile();
		createQueryFile();
	    if (makeBLASTDB()){
	    	if (blastGenes()) createAdjacenceBlastHitMap(false);
	    	else out.println("Refinement Failed!");
	    }
	    else out.println("Refinement Failed!");
	}

	
	/**
	 * Headers take the form gene:genome:pan ID so that getGene can recover the gene later from
	 * BLAST output. Coordinates are treated as 1-based and inclusive: start 5 and end 10 give
	 * substring(4, 10), six bases. Minus-strand genes are passed through FASTAWriter.invertDNASeq.
	 */
	private void createBLASTDBFile() throws Exception {
		String curr_dir = Config.getOutputDirectory()+refinementDir;
		BufferedWriter bw = new BufferedWriter(new FileWriter(curr_dir + dbFileName));
		String header;
		String seq;
		for (SuperGene sg : panG.getSuperGenes()) {
			for (SuperGenomifiedGene ssg : sg.getGenes()) {
				header = ssg.getId() + ":" + ssg.getGenomeID() + ":" + ssg.getPanId();
				seq = panG.getGenomeMap().get(ssg.getGenomeID()).substring(ssg.getGeneStart() - 1, ssg.getGeneEnd());
				if (ssg.getStrand() == '-') seq = FASTAWriter.invertDNASeq(seq);
				FASTAWriter.write(bw, header, seq);
			}
		}
		bw.flush();
		bw.close();		
	}
	
	/**
	 * Writes one entry per super gene, holding its representative's protein or DNA sequence.
	 * Groups whose sequence is empty are left out of the database.
	 */
	private void createRepresentativeBLASTDBFile(boolean protein) throws Exception {
		if(dispensableGenome == null)this.getDispensableGenome();
		
		String curr_dir = Config.getOutputDirectory()+refinementDir;
		BufferedWriter bw = new BufferedWriter(new FileWriter(curr_dir + representativeDBFileName));
		String header;
		String seq;
		for (SuperGene sg : dispensableGenome) {
			SuperGenomifiedGene ssg = sg.getRepresentative();
			header = ssg.getId() + ":" + ssg.getGenomeID() + ":" + ssg.getPanId();
			seq = "";
			if(protein)seq = sg.getRepresentativeProteinSeq();
			else seq = sg.getRepresentativeDNASeq();
			if(seq.equals("")) continue;
			FASTAWriter.write(bw, header, seq);
		}
		bw.flush();
		bw.close();		
	}
	
	/**
	 * Splits the representative sequences into up to Parameters.threads query files of roughly
	 * equal size, with the last file taking the remainder. With 10 groups and 4 threads, equalSize
	 * is 2 and the writer switches before the 2nd, 4th and 6th written sequence, so files 0 to 3
	 * get 1, 2, 2 and 5 sequences. Skipped empty sequences don't advance iteration.
	 */
	private void createRepresentativeGroupQueryFile(boolean protein) throws Exception {
		if(dispensableGenome == null)this.getDispensableGenome();
		
		String curr_dir = Config.getOutputDirectory()+refinementDir;
		BufferedWriter bw = new BufferedWriter(new FileWriter(curr_dir + representativeQueryFileName + 0 + ".fasta"));
		String header;
		String seq;
		// At least one sequence a file, also with fewer groups than threads.
		int equalSize = Math.max(1, dispensableGenome.size() / Parameters.threads);
		int iteration = 1;
		int file = 1;
		for (SuperGene sg : dispensableGenome) {
			
			SuperGenomifiedGene ssg = sg.getRepresentative();
			header = ssg.getId() + ":" + ssg.getGenomeID() + ":" + ssg.getPanId();
			seq = "";
			if(protein)seq = sg.getRepresentativeProteinSeq();
			else seq = sg.getRepresentativeDNASeq();
			
			if(seq.equals("")) continue;
			// With fewer groups than threads, equalSize is 1, so the switch fires on the very
			// first sequence and file 0 stays empty. For example, 2 groups and 4 threads fill
			// files 1 and 2 only, and no file 3 is written.
			if((iteration%equalSize == 0) && (file < Parameters.threads)){
				bw.flush();
				bw.close();
				bw = new BufferedWriter(new FileWriter(curr_dir + representativeQueryFileName + file + ".fasta"));
				file++;
			}			
			FASTAWriter.write(bw, header, seq);
			iteration++;
		}
		bw.flush();
		bw.close();		
	}
	
	private void createQueryFile() throws Exception {
		
		this.getDispensableGenome();
		
		String curr_dir = Config.getOutputDirectory()+refinementDir;
		BufferedWriter bw = new BufferedWriter(new FileWriter(curr_dir + queryFile));
		String header;
		String seq;
		for (SuperGene sg : dispensableGenome) {
			for (SuperGenomifiedGene ssg : sg.getGenes()) {
				header = ssg.getId() + ":" + ssg.getGenomeID() + ":" + ssg.getPanId();
				seq = panG.getGenomeMap().get(ssg.getGenomeID()).substring(ssg.getGeneStart() - 1, ssg.getGeneEnd());
				if (ssg.getStrand() == '-') seq = FASTAWriter.invertDNASeq(seq);
				FASTAWriter.write(bw, header, seq);
			}
		}
		bw.flush();
		bw.close();
	}
	
	/**
	 * Creates the Refinement/ folder and its parents. The message names the output directory and
	 * appears only when mkdirs created something, not when the folder already existed.
	 */
	public static void createDir(){
		String strDirect=Config.getOutputDirectory();
		File direct = new File(Config.getOutputDirectory() + refinementDir);
		boolean success = direct.mkdirs();
		if(success){
			out.println("Directory: " + strDirect + " created");
		}
	}
	
	/**
	 * Builds the database named dbName from the representative FASTA, as protein or nucleotide
	 * according to the flag. -parse_seqids keeps the gene:genome:pan headers as sequence IDs.
	 * Output and errors are appended to makeblastdb_log, and only exit code 0 counts as success.
	 */
	private boolean makeRepresentativeBLASTDB(boolean protein) throws Exception {
		String program = "./makeblastdb";
			
		String dbtype = "nucl";
		String parse = "-parse_seqids";
		
		String curr_dir = Config.getOutputDirectory()+refinementDir;

		ProcessBuilder builder; 
		if(protein)builder = new ProcessBuilder(program, "-in", curr_dir + representativeDBFileName, "-out", curr_dir + dbName,"-dbtype", "prot", parse);
		else builder = new ProcessBuilder(program, "-in", curr_dir + representativeDBFileName, "-out", curr_dir + dbName,"-dbtype", dbtype, parse);
		
		builder.directory(new File(blast_path));
		
		File log=new File(curr_dir+"makeblastdb_log");
		builder.redirectErrorStream(true);
		builder.redirectOutput(Redirect.appendTo(log));
		Process process=builder.start();
		// These checks run only with assertions enabled. Because stdout is redirected to the log,
		// the process input stream is a null stream and read returns -1.
		assert builder.redirectInput() == Redirect.PIPE;
		assert builder.redirectOutput().file() == log;
		assert process.getInputStream ().read () == -1;
		if(process.waitFor()==0){
			return true;
		}
		out.println("Command makeblastdb failed!");
		return false;	
	}
	
	
	/**
	 * Same as makeRepresentativeBLASTDB, but always nucleotide and reading the full-gene FASTA
	 * file.
	 */
	private boolean makeBLASTDB() throws Exception {
		String program = "./makeblastdb";
			
		String dbtype = "nucl";
		String parse = "-parse_seqids";
		
		String curr_dir = Config.getOutputDirectory()+refinementDir;

		ProcessBuilder builder = new ProcessBuilder(program, "-in", curr_dir + dbFileName, "-out", curr_dir + dbName,	"-dbtype", dbtype, parse);
		
		builder.directory(new File(blast_path));
		
		File log=new File(curr_dir+"makeblastdb_log");
		builder.redirectErrorStream(true);
		builder.redirectOutput(Redirect.appendTo(log));
		Process process=builder.start();
		assert builder.redirectInput() == Redirect.PIPE;
		assert builder.redirectOutput().file() == log;
		assert process.getInputStream ().read () == -1;
		if(process.waitFor()==0){
			return true;
		}
		out.println("Command makeblastdb failed!");
		return false;	
	}

	/**
	 * Single-process search of representativeQueryFile against the database, using blastp for
	 * protein and blastn otherwise, and writing tabular (-outfmt 6) rows to outputFile.
	 */
	private boolean blastRepresentativeGenes(boolean protein) throws Exception {
		String program = "./blastn";
		
		String curr_dir = Config.getOutputDirectory()+refinementDir;

		ProcessBuilder builder;
		if(protein) builder= new ProcessBuilder("./blastp", "-query", curr_dir + representativeQueryFile, "-out", curr_dir + outputFile, "-db", curr_dir + dbName, "-outfmt", "6");
		else builder = new ProcessBuilder(program, "-query", curr_dir + representativeQueryFile, "-out", curr_dir + outputFile, "-db", curr_dir + dbName, "-outfmt", "6");

		
		builder.directory(new File(blast_path));
		
		File log=new File(curr_dir+"blastn_log");
		builder.redirectErrorStream(true);
		builder.redirectOutput(Redirect.appendTo(log));
		Process process=builder.start();
		assert builder.redirectInput() == Redirect.PIPE;
		assert builder.redirectOutput().file() == log;
		assert process.getInputStream ().read () == -1;
		if(process.waitFor()==0){
			return true;
		}
		
		out.println("Blasting against the databank failed!");
		return false;	
	}

	
	/**
	 * One MyRunnableBlast is shared by all threads, so they draw indices from one list. Capping
	 * the thread count at the group count avoids extra threads, and any thread may then handle
	 * several indices in turn.
	 */
	private boolean blastRepresentativeGenesParallelized(boolean protein) throws Exception {
	
		MyRunnableBlast parallelBlast = new MyRunnableBlast(protein);
		Thread[] threadPool = new Thread[Math.min(Parameters.threads, dispensableGenome.size())];
		for (int j = 0; j < threadPool.length; j++){
			threadPool[j] = new Thread(parallelBlast);
			threadPool[j].start();
		}
		for (int j = 0; j < threadPool.length; j++){
			try {
				threadPool[j].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		threadPool = null;
		
		String curr_dir = Config.getOutputDirectory()+refinementDir;
		File outp = new File(curr_dir + outputFile);
		if (!outp.exists() && !outp.createNewFile()) out.println(outputFile + " could not be created!");
		
		OutputStream outfilewriter;
		outfilewriter = new FileOutputStream(outp);
		
		InputStream in;
	    byte[] buf = new byte[1048576];
	    int b = 0;
		
	    // Concatenates the per-index outputs into outputFile in index order, and FileOutputStream
	    // truncates any earlier content. The method returns true whatever the worker exit codes
	    // were; failures are only printed. An index without output (no query file was written for
	    // it, or its BLAST run failed) adds nothing.
		try {
			for(int i = 0; i < Parameters.threads; i++){
				File part = new File(curr_dir + "output_" + i + outputFileSuffix);
				if (!part.exists()) continue;
				in = new FileInputStream(part);
				try {
					while ((b = in.read(buf)) >= 0) {
						outfilewriter.write(buf, 0, b);
						outfilewriter.flush();
					}
				} finally {
					in.close();
				}
			}
		} finally {
			outfilewriter.close();
		}
		return true;
	}
	
	/**
	 * Work queue of query-file indices 0 to threads-1. Each worker repeatedly removes the first
	 * index and runs one BLAST process on representative_query_<i>.fasta, writing
	 * output_<i>.blast.txt.
	 */
	private class MyRunnableBlast implements Runnable {
		int threads = Parameters.threads;
		boolean protein;
		LinkedList<Integer> files;
		public MyRunnableBlast(boolean protein) {
			this.protein = protein;
			files = new LinkedList<Integer>();
			for(int i = 0; i < threads; i++) files.add(i);
		}
		@Override
	    public void run() {
	    	while(files.size() > 0){
	    		int i;
	    		synchronized (files) { //synchronize to prevent two threads loading the same subset				
					// The unsynchronized size check in the while loop can race with another
					// thread, so the list is tested again under the lock before an index is
					// removed.
					if (files.size() <= 0) break;
					i = files.getFirst();
					files.removeFirst();
				}
	    		
			    String program = "./blastn";
				String curr_dir = Config.getOutputDirectory()+refinementDir;
				
				ProcessBuilder builder;
				// Nucleotide searches also pass -word_size 11. Each index logs to its own file, so
				// concurrent processes never append to the same log.
				if(protein)builder = new ProcessBuilder("./blastp", "-query", curr_dir + representativeQueryFileName + i + ".fasta", "-out", curr_dir + "output_" + i + outputFileSuffix, "-db", curr_dir + dbName, "-outfmt", "6");
				else builder = new ProcessBuilder(program, "-query", curr_dir + representativeQueryFileName + i + ".fasta", "-out", curr_dir + "output_" + i + outputFileSuffix, "-db", curr_dir + dbName, "-outfmt", "6","-word_size","11");
						
				builder.directory(new File(blast_path));
				
				File log=new File(curr_dir+"blastn_log_" + i + ".txt");
				builder.redirectErrorStream(true);
				builder.redirectOutput(Redirect.appendTo(log));
				Process process;
				try {
					process = builder.start();
					assert builder.redirectInput() == Redirect.PIPE;
					assert builder.redirectOutput().file() == log;
					assert process.getInputStream ().read () == -1;
					// A failed process is only reported. The index is not retried and its output
					// file may be missing, in which case the concatenation skips it.
					if(process.waitFor()!=0){
						out.println("Blasting against the databank failed!");
					}
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}		
	    	}
	    }
	}

	/**
	 * Searches query.fasta against the database with blastn and tabular output. Exit code 0 means
	 * success.
	 */
	private boolean blastGenes() throws Exception {
		String program = "./blastn";
		
		String curr_dir = Config.getOutputDirectory()+refinementDir;

		ProcessBuilder builder = new ProcessBuilder(program, "-query", curr_dir + queryFile, "-out", curr_dir + outputFile, "-db", curr_dir + dbName, "-outfmt", "6");
		builder.directory(new File(blast_path));

		
		File log=new File(curr_dir+"blastn_log");
		builder.redirectErrorStream(true);
		builder.redirectOutput(Redirect.appendTo(log));
		Process process=builder.start();
		assert builder.redirectInput() == Redirect.PIPE;
		assert builder.redirectOutput().file() == log;
		assert process.getInputStream ().read () == -1;
		if(process.waitFor()==0){
			return true;
		}
		
		out.println("Blasting against the databank failed!");
		return false;
	}

	
	/**
	 * Each line of outfmt 6 output is tab-separated. Column 0 is the query header and column 1 the
	 * subject header, both resolved by getGene, and the remaining columns go into BlastHit.
	 * queryList records each query once, in order of first appearance, which gives callers a
	 * stable iteration order over the map's keys.
	 */
	private void createAdjacenceBlastHitMap(boolean protein) throws Exception {
		adjacenceBlastHitMap = new HashMap<SuperGenomifiedGene, LinkedList<BlastHit>>();
		queryList = new LinkedList<SuperGenomifiedGene>();
		BufferedReader br = new BufferedReader(new FileReader(Config.getOutputDirectory()+refinementDir + outputFile));	
		
		String[] tmp_line;
		String line = "";
		SuperGenomifiedGene query;
		SuperGenomifiedGene hit;
		while((line = br.readLine()) != null){
			tmp_line = line.split("\t");
			query = getGene(tmp_line[0]);
			hit = getGene(tmp_line[1]);
			if(adjacenceBlastHitMap.containsKey(query)) {
				adjacenceBlastHitMap.get(query).add(new BlastHit(hit, tmp_line, protein));
			} else {
				LinkedList<BlastHit> hit_list = new LinkedList<BlastHit>();
				hit_list.add(new BlastHit(hit, tmp_line, protein));
				adjacenceBlastHitMap.put(query, hit_list);
				queryList.add(query);
			}
		}
	
		br.close();
	}

	
	//gene_id:genome_id:pan_id
	private SuperGenomifiedGene getGene (String gene) {
		
		// Splits a header of the form gene:genome:pan ID, finds the super gene by pan ID, then
		// scans that group's genes in the given genome for a matching ID. Returns null when none
		// matches.
		String[] tmp_attr = gene.split(":");
		String gene_id = tmp_attr[0];
		String genome_id = tmp_attr[1];
		String panId = tmp_attr[2];
		
		LinkedList<SuperGenomifiedGene> res = panG.getSuperGeneMap().get(panId).getAllGene(genome_id);
		for(SuperGenomifiedGene g : res) {
			if(g.getId().equals(gene_id)) {
				return g;
			}
		}
		
		// The message appears only when the genome has no genes in that group. A non-empty list
		// without a match returns null silently.
		if(res.size()==0) out.println("Wrong GeneID!:\t"+gene_id);
		
		return null;
	}


}
