package datastructure;

import io.ExportPanGee;
import io.FASTAWriter;
import io.FrequencyMatrixOutput;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import main.Config;
import main.Initializer;
import main.Parameters;

import methods.FindNonAnnotatedGenes;
import methods.ParallizedOverlap;
import methods.refinement.BlastBasedRefinement;

import ixreno.SuperGenome;

/**
 * The PanGenome is a memory management class that will manage all genomes and
 * the SuperGenome in parallel.
 * 
 * It provides efficient access to all annotations, modification and refining
 * methods and will be used to manage interaction with the core PanGee
 * algorithm.
 * 
 * PanGenome together with the Genome class will be the core of PanGee.
 * 
 * @see Genome
 * 
 *
 */
public class PanGenome {

	String name = "PanGee";

	SuperGenome superG; // single SuperGenome object
	
	// each genome under the organism of interest is saved in a hash map.
	// genome ID is used as key.
	HashMap<String, Genome> genomes = new HashMap<String, Genome>(); 
	
	/**
	 * Removal in deleteOrphansOfNonAnnotated changes this list in place.
	 */
	List<SuperGene> superGenes = new LinkedList<SuperGene>();
	
	HashMap<String, SuperGene> superGeneMap;
	
	String outputDirectory = ""; 
	
	HashMap<String, Gene> mappabilityIssuedGenes = new HashMap<String, Gene>();
	
	List<SuperGene> homologSuperGenes = new LinkedList<SuperGene>();
	
	/**
	 * Creates a PanGenome from a SuperGenome and its genomes.
	 * 
	 * @param superG
	 * @param genomes
	 */
	public PanGenome(SuperGenome superG, List<Genome> genomes){
		
		this.superG = superG;
		this.genomes = createGenomes(genomes);
		
	}
	
	/**
	 * Creates a PanGenome from a SuperGenome and its genomes.
	 * 
	 * @param superG
	 * @param genomes
	 * @param outputDirectory
	 */
	public PanGenome(SuperGenome superG, List<Genome> genomes, String outputDirectory){
		
		this.superG = superG;
		this.genomes = createGenomes(genomes);
		this.outputDirectory = outputDirectory;
		
	}
	
	/**
	 * Creates a named PanGenome from a SuperGenome and its genomes.
	 * 
	 * @param name
	 * @param superG
	 * @param genomes
	 * @param outputDirectory
	 */
	public PanGenome(String name, SuperGenome superG, List<Genome> genomes, String outputDirectory){
		
		this.name = name;
		this.superG = superG;
		this.genomes = createGenomes(genomes);
		this.outputDirectory = outputDirectory;
		
	}
	
	
	/**
	 * This method is using ParallizedOverlap as implementation to predict overlapping orthologs.
	 * 
	 * @see ParallizedOverlap
	 * @throws Exception
	 */
	public void findOverlappingOrthologs() throws Exception{
		
		ParallizedOverlap overlap = new ParallizedOverlap(this);
		overlap.predictOverlappingOrthologiesPARALLEL();
		
	}
	
	/**
	 * Performs a blast based refinement with the remaining orphans and saves a snapshot afterwards.
	 * 
	 * @throws Exception
	 */
	public void orphanBlastBasedRefinement() throws Exception{
		
		BlastBasedRefinement blastRefinement = new BlastBasedRefinement(this);
		blastRefinement.performRefinement();
		savingSnapshot(Config.getOutputDirectory(), "orphans_refined", this);
		
	}
	
	/**
	 * Refines the SuperGenes by blast alignments against the protein representatives of each SuperGene.
	 * 
	 * @throws Exception
	 */
	public void superGenesBlastBasedRefinementProtein() throws Exception{
		BlastBasedRefinement blastRefinement = new BlastBasedRefinement(this);
		blastRefinement.performRepresentativeRefinementProtein();
	}
	
	public void superGenesBlastBasedRefinementDNA() throws Exception{
		BlastBasedRefinement blastRefinement = new BlastBasedRefinement(this);
		blastRefinement.performRepresentativeRefinementDNA();
	}
	
	/**
	 * Consider the first in-frame sequence as active representative; if there is none,
	 * the last sequence is used
	 */
	public void setRepresentative(){
		
		
		// Keeps the first gene whose length is a multiple of three; otherwise each out-of-frame
		// gene overwrites the one before, so the last one remains.
		for(SuperGene sg : getSuperGenes()){

			for(SuperGenomifiedGene ssg : sg.getGenes()){
				// Gene coordinates are 1-based and inclusive, so start 1 and end 9 give
				// substring(0, 9), which is 9 bases and in frame.
				String seq = getGenomeMap().get(ssg.getGenomeID()).substring(ssg.getGeneStart()-1, ssg.getGeneEnd());
				if(ssg.getStrand()=='-'){
					seq = FASTAWriter.invertDNASeq(seq);
				}
				if(!(seq.length()%3==0)){
					sg.setRepresentativeDNASeq(seq);
					sg.setRepresentativeProteinSeq(FASTAWriter.translateDNASeq(seq));
					continue;
				}
				sg.setRepresentativeDNASeq(seq);
				sg.setRepresentativeProteinSeq(FASTAWriter.translateDNASeq(seq));
				break;
			}

		}
		
		
	}
	
	public static void savingSnapshot(String outputDirectory, String suffix, PanGenome panG) throws Exception{
		ExportPanGee export = new ExportPanGee(outputDirectory, suffix, panG);
		export.export();
	}
	
	/**
	 * This methods creates and exports every frequency matrix
	 * 
	 * @throws Exception
	 */
	public void writeFrequencyMatrices() throws Exception{
		
		FrequencyMatrixOutput fmq = new FrequencyMatrixOutput(Config.getOutputDirectory(), this);
		fmq.getAllFrequencyMatrices();
		
	}
	
	/**
	 * Implements the first annotation processes. After annotating all not already annotated genome parts, 
	 * an overlapping prediction is performed. Afterwards the orphan genes of the genomes which had no
	 * annotation are removed.
	 * 
	 * @throws Exception
	 */
	public void annotateGenomes() throws Exception{
		// Annotate not already annotated genome parts
		LinkedList<String> annotatedGenomeIds = new LinkedList<String>();
		// Must be collected before FindNonAnnotatedGenes runs, because afterwards unannotated
		// genomes also hold genes.
		for(Genome g : genomes.values()){
			if(!g.getGenes().isEmpty()){
				annotatedGenomeIds.add(g.getGenomeID());
			}
		}
		FindNonAnnotatedGenes fnag = new FindNonAnnotatedGenes(this, annotatedGenomeIds);
		fnag.findAndAnnotated();
		
		// Perform an overlap step
		ParallizedOverlap fop = new ParallizedOverlap(this);
		fop.predictOverlappingOrthologiesPARALLEL();
		
		// Delete orphan genes of those organisms, which were not annotated
		deleteOrphansOfNonAnnotated(this, annotatedGenomeIds);
		
		
	}
	
	/**
	 * This methods deletes orphan genes of those genomes, which were not annotated by us.
	 * 
	 * @param panGenome
	 * @param annotatedGenomeIds
	 */
	private void deleteOrphansOfNonAnnotated(PanGenome panGenome, LinkedList<String> annotatedGenomeIds) {
		// Groups are collected first and removed after the loop, because removing while iterating
		// superGenes would throw a ConcurrentModificationException.
		LinkedList<SuperGene> sgs = new LinkedList<SuperGene>();
		
		for(SuperGene sg : superGenes){
			// An orphan here is a group with a single member whose genome had no annotation of its
			// own.
			if(sg.getGenes().size()==1 && !annotatedGenomeIds.contains(sg.getGenes().get(0).getGenomeID())){
				SuperGenomifiedGene orph = sg.getGenes().get(0);
				Gene g = genomes.get(orph.getGenomeID()).getGene(orph.getId());
				// Also removes the gene from the genome's own list, so getAnnotationMap no longer
				// returns it.
				genomes.get(orph.getGenomeID()).getGenes().remove(g);
				sgs.add(sg);
			}
		}
		
		for(SuperGene s : sgs){
			superGenes.remove(s);
		}
	}

	/**
	 * Returns the Organism's name
	 * 
	 * @return
	 */
	public String getName(){
		
		return name;
		
	}
	
	/**
	 * Converts a List of Genomes into a HashMap, where the Genome ID is being
	 * used as key.
	 * 
	 * @param genomeList
	 * @return
	 */
	private HashMap<String, Genome> createGenomes(List<Genome> genomeList){
		
		HashMap<String, Genome> result = new HashMap<String, Genome>();
		
		for(Genome g : genomeList){
			// A duplicate genome ID keeps only the last genome with that ID.
			result.put(g.getGenomeID(), g);
		}
		
		return result;
	}
	
	/**
	 * Defines the output directory
	 * @param outputDirectory
	 */
	public void setOutputDirectory(String outputDirectory){
		this.outputDirectory = outputDirectory;
	}

	/**
	 * Method to receive the current List of SuperGenes
	 * 
	 * @return
	 */
	public List<SuperGene> getSuperGenes() {
		return superGenes;
	}
	
	/**
	 * Method to update the List of SuperGenes
	 * 
	 * @param superGenes
	 */
	public void setSuperGenes(List<SuperGene> superGenes) {
		this.superGenes = superGenes;
	}

	/**
	 * Receive the SuperGenome Object
	 * 
	 * @return
	 */
	public SuperGenome getSuperG() {
		return superG;
	}
	
	/**
	 * Return HashMap containing all Genomes
	 * 
	 * @return
	 */
	public HashMap<String, Genome> getGenomes(){
		return genomes;
	}

	/**
	 * This method creates a HashMap containing a List with all (not SuperAnnotated)
	 * Genes for each Genome
	 * 
	 * @return HashMap containing the Genes of each Genome
	 */
	public HashMap<String, List<Gene>> getAnnotationMap() {
		
		HashMap<String, List<Gene>> annotationMap = new HashMap<String, List<Gene>>();
		for(Genome g : genomes.values()){
			annotationMap.put(g.getGenomeID(), g.getGenes());
		}
		return annotationMap;
		
	}
	

	
	/**
	 * Each call builds a new map from all genomes.
	 */
	public HashMap<String, String> getGenomeMap() {
		
		HashMap<String, String> genomeMap = new HashMap<String, String>();
		for(Genome g : genomes.values()){
			genomeMap.put(g.getGenomeID(), g.getSequence());
		}
		return genomeMap;
		
	}

	/**
	 * Loops through superGenes and returns a String for PanGee output
	 * 
	 * @return Output String
	 */
	public String writeSuperGenes(){
		String outputGroups = "";
		for(SuperGene sg : superGenes){
			outputGroups += sg.toString(this);
		}
		
		return outputGroups;
	}
	
	/**
	 * Fills the superGeneMap with each SuperGene, using the PanID of its first gene as key.
	 */
	private void createSuperGeneMap(){
		if(superGenes.isEmpty()){
			Initializer.out.println("No SuperGenes available for creating SuperGeneMap!");
		}
		for(SuperGene sg : superGenes){
			// Requires getGenes to return a LinkedList, or the cast throws. Groups sharing a first
			// PanID overwrite each other.
			String panID = ((LinkedList<SuperGenomifiedGene>) sg.getGenes()).getFirst().getPanId();
			superGeneMap.put(panID, sg);
		}
	}
	
	/**
	 * Returns the HashMap (<PanID, SuperGene>) for rapid SuperGene access using its PanID. We ensure, that HashMaps are
	 * created prior to a call.
	 * 
	 * @return HashMap containing all SuperGenes
	 */
	public HashMap<String, SuperGene> getSuperGeneMap(){
		// Built only once, so SuperGenes added or removed later are not reflected in the map.
		if(superGeneMap==null){
			superGeneMap = new HashMap<String, SuperGene>();
			createSuperGeneMap();
		}
		return superGeneMap;
	}
	
	/**
	 * Creates a HashMap containing a List with all SuperAnnotated Genes for each Genome.
	 * Without update the job is run in parallel with at most one thread per genome.
	 * 
	 * @param update Specifies if you want to update the superAnnotationMap after alt IDs are set
	 * @param sort Specifies if you want to sort the SuperGenes (heavy cost function!!!)
	 * @return
	 * @throws InterruptedException
	 */
	public Map<String, List<SuperGenomifiedGene>> createSuperAnnotationMap(boolean update, boolean sort) throws InterruptedException{
		
		// Genome IDs are assumed to be the strings "1" to n, e.g. 3 genomes give "1", "2" and "3".
		int numberOfGenomes = getGenomes().size();
		
		Map<String, List<SuperGenomifiedGene>> res = new HashMap<String, List<SuperGenomifiedGene>>();
		
		if(!update){
			
			// One runnable instance is shared by all threads, so its ID counter hands out each
			// genome once.
			MyRunnableSuperAnnotation sa = new MyRunnableSuperAnnotation(res, this);
			// Never starts more threads than genomes, e.g. 8 configured threads and 3 genomes give
			// 3 threads.
			Thread[] threadPool = new Thread[Math.min(Parameters.threads, numberOfGenomes)];
			for(int j=0; j<threadPool.length; j++){
				threadPool[j] = new Thread(sa);
				threadPool[j].start();
			}
			
			// All threads must finish before linking reads the result map.
			for(int j=0; j<threadPool.length; j++){
				threadPool[j].join();
			}
			
			threadPool = null;
			
		}else{
		
			for(int h=1; h<=numberOfGenomes; h++){
				String id = String.valueOf(h);
				List<SuperGenomifiedGene> geneList = new LinkedList<SuperGenomifiedGene>();
				for(Gene g : getAnnotationMap().get(id)){
					SuperGenomifiedGene temp = getSuperG().superGenomifyGeneToSuperGenomifiedGene(id, g, false);
					if(temp != null){
						if(!"".equals(g.getConsensusDescription())){
							temp.setConsensusDescription(g.getConsensusDescription());
						}
						if(!"".equals(g.getConsensusName())){
							temp.setConsensusName(g.getConsensusName());
						}
						geneList.add(temp);
					}
				}
				res.put(id, geneList);
			}
		}
		
		// Links follow list order before the optional sort below.
		linkNeighboursGene(res);
				
		if(sort){
			// Only IDs "1" to the map size are visited and empty lists are skipped.
			for(int h=1; h<res.size()+1; h++){
				if(res.containsKey(String.valueOf(h)) && !res.get(String.valueOf(h)).isEmpty()){
					if(res.get(String.valueOf(h)).contains(null)){
						System.out.println(h);
					}
					Collections.sort(res.get(String.valueOf(h)));
				}
			}
		}
		
		System.out.println("Created the SuperAnnotationMap");
		
		return res;
	}
	
	private class MyRunnableSuperAnnotation implements Runnable {
		
		Map<String, List<SuperGenomifiedGene>> result;
		PanGenome panG;
		int ids;
		int tmp_id = 1;
		
		public MyRunnableSuperAnnotation(Map<String, List<SuperGenomifiedGene>> res, PanGenome panG) {
			this.result = res;
			this.ids = panG.getGenomes().size();
			this.panG = panG;
		}


		@Override
		public void run(){
			
			while(true){
				
				// each genome ID is handed out to exactly one thread
				String id;
				synchronized (this){
					// The counter is checked and advanced under the same lock, so no ID is handed
					// out twice.
					if(tmp_id>ids){
						break;
					}
					id = String.valueOf(tmp_id);
					tmp_id++;
				}
				List<SuperGenomifiedGene> tmp_ssg = panG.getSuperG().
						superGenomifyGenesToSuperGenomifiedGenes(id, panG.getAnnotationMap().get(id),
								false);
				
				// The result map is a plain HashMap, so concurrent puts have to be serialised.
				synchronized (result){
					result.put(id, tmp_ssg);
				}

			}
			
		}
		
	}
	
	/**
	 * Creates a SuperAnnotation for a single genome
	 * 
	 * @param genomeID
	 * @param update
	 * @param sort
	 * @return
	 */
	public List<SuperGenomifiedGene> createSingleSuperAnnotationMap(String genomeID, boolean update,
																	boolean sort){
		
		List<SuperGenomifiedGene> res = new LinkedList<SuperGenomifiedGene>();
		
		if(update){
			List<SuperGenomifiedGene> geneList = new LinkedList<SuperGenomifiedGene>();
			for(Gene g : getAnnotationMap().get(genomeID)){
				SuperGenomifiedGene temp = superG.superGenomifyGeneToSuperGenomifiedGene(genomeID, g, false);
				if(temp != null){
					if(!"".equals(g.getConsensusDescription())){
						temp.setConsensusDescription(g.getConsensusDescription());
					}
					if(!"".equals(g.getConsensusName())){
						temp.setConsensusName(g.getConsensusName());
					}
					geneList.add(temp);
				}
			}
			res.addAll(geneList);
		}else{
			res.addAll(superG.superGenomifyGenesToSuperGenomifiedGenes(genomeID, getAnnotationMap().get(genomeID) , false));			
		}
		
		// Links follow list order before the optional sort.
		linkNeighboursGeneOnGenome(res);
					
		if(sort){
			Collections.sort(res);
		}
		
		return res;
		
	}
	
	/**
	 * Receives the genes of one genome and links all SuperGenomifiedGene objects with each other depending
	 * if they are on forward or reverse strand.
	 * 
	 * @param list
	 */
	private void linkNeighboursGeneOnGenome(List<SuperGenomifiedGene> list){
		for(int i=0; i<list.size(); i++){
			SuperGenomifiedGene current = list.get(i);
			// On the forward strand next is the following list element; on the reverse strand the
			// direction flips. With list A, B, C and B on '-', B's next is A and its previous is
			// C. The first and last elements get only one link.
			if(current.getGeneStrand()=='+'){
				if(i!=list.size()-1){
					current.setNextGene(list.get(i+1));
				}
				if(i!=0){
					current.setPreviousGene(list.get(i-1));
				}
			}else{
				if(i!=0){
					current.setNextGene(list.get(i-1));
				}
				if(i!=list.size()-1){
					current.setPreviousGene(list.get(i+1));
				}
			}
		}
	}
	
	/**
	 * Receives a superAnnotationMap and links all SuperGenomifiedGene objects with each other depending
	 * if they are on forward or reverse strand.
	 * 
	 * @param annotationMap
	 */
	private void linkNeighboursGene(Map<String, List<SuperGenomifiedGene>> annotationMap){
		
		// Expects a non-null list for every ID from "1" to the genome count.
		for(int h=1; h<=getAnnotationMap().size(); h++){
			List<SuperGenomifiedGene> list = annotationMap.get(String.valueOf(h));
			for(int i=0; i<list.size(); i++){
				SuperGenomifiedGene current = list.get(i);
				if(current.getGeneStrand()=='+'){
					if(i!=list.size()-1){
						current.setNextGene(list.get(i+1));
					}
					if(i!=0){
						current.setPreviousGene(list.get(i-1));
					}
				}else{
					if(i!=0){
						current.setNextGene(list.get(i-1));
					}
					if(i!=list.size()-1){
						current.setPreviousGene(list.get(i+1));
					}
				}
			}
		}
	}
	
	
	private void assignOldPanIds(HashMap<String, String> panIds){
		
		String lastPanId = "";
		
		for(SuperGene sg : superGenes){
			
			// When the first gene's ID has a recorded PanID, every gene in the group and the group
			// itself take that ID, and it becomes the base for later numbering.
			if(panIds.containsKey(sg.getGenes().get(0).getId())){
				String acc_id = sg.getGenes().get(0).getPanId();
				String old_id = panIds.get(sg.getGenes().get(0).getId());
				if(!acc_id.equals(old_id)){
					for(SuperGenomifiedGene ssg : sg.getGenes()){
						ssg.setPanId(old_id);
					}
					sg.setPanId(old_id);
				}
				
				lastPanId = old_id;
				
			}else if(lastPanId.equals("")){
				
				// Nine-digit zero padding, so 1 becomes "000000001" after the prefix and "PAN".
				DecimalFormat df = new DecimalFormat("000000000");
				sg.setPanId(Parameters.prefix+"PAN"+df.format(1));
				sg.getGenes().get(0).setPanId(Parameters.prefix+"PAN"+df.format(1));
				lastPanId = Parameters.prefix+"PAN"+df.format(1);
				
			}else{
				
				String string_id = lastPanId.replace(Parameters.prefix, "").replace("PAN", "");
				DecimalFormat df = new DecimalFormat("000000000");
				
				sg.setPanId(Parameters.prefix+"PAN"+df.format(Integer.valueOf(string_id)+1));
				sg.getGenes().get(0).setPanId(Parameters.prefix+"PAN"+df.format(Integer.valueOf(string_id)+1));
				lastPanId = sg.getPanId();
				
			}
		}
		
		
	}
	
	public void handleMappabilityIssuedGenes(){
		
		for(Genome g : genomes.values()){
			for(Gene gene : g.getGenes()){
				if(gene.getMappabilityIssue()){
					
					// The mapped super-genome positions are used without their sign.
					int start = Math.abs(superG.getToSuperGenome().get(gene.getGenomeID())[gene.getStart()]);
					int end = Math.abs(superG.getToSuperGenome().get(gene.getGenomeID())[gene.getEnd()]);
					
					LinkedList<SuperGenomifiedGene> genes = new LinkedList<SuperGenomifiedGene>();
					
					LinkedList<String> geneIDs = new LinkedList<String>();
					
					// Each such gene becomes its own single-member SuperGene, appended to the end
					// of superGenes.
					SuperGenomifiedGene ssg = new SuperGenomifiedGene(gene.getSource(), gene.getOrigin(), gene.getId(), gene.getName(),
							gene.getType(), start, end, gene.getStrand(), gene.getGenomeID(), gene.getDescription(), gene.getStart(),
							gene.getEnd(), gene.getStrand());
					genes.add(ssg);
					geneIDs.add(gene.getGenomeID());
					SuperGene s = new SuperGene("super", "super", gene.getId(), gene.getName(),
							gene.getType(), start, end, gene.getStrand(), gene.getDescription(),
							genes, geneIDs);
					
					superGenes.add(s);
					
				}
			}
		}
		
	}

	/**
	 * This method goes through the complete List of SuperGenes and sorts each SuperGene
	 *
	 */
	public void sortGroups(){
		
		MyRunnableSortingMachine sorter = new MyRunnableSortingMachine();
		// With no SuperGenes no thread is started.
		Thread[] threadPool = new Thread[Math.min(Parameters.threads, superGenes.size())];
		for(int j=0; j<threadPool.length; j++){
			threadPool[j] = new Thread(sorter);
			threadPool[j].start();
		}
		
		for(int j=0; j<threadPool.length; j++){
			try {
				threadPool[j].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		threadPool = null;
		
	}
	
	private class MyRunnableSortingMachine implements Runnable{

		public MyRunnableSortingMachine(){
			
		}
		
		@Override
		public void run() {
			
			// The lock lets only one thread at a time iterate and sort the list.
			synchronized(superGenes){
				for(SuperGene sg : superGenes){
					sg.sort();
				}
			}

			
		}
		
	}
	
	public void considerParalogs(){
		
		for(SuperGene sgene : superGenes){
			sgene.considerParalogs();
		}
		
	}
	
}
