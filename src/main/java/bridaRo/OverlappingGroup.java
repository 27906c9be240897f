package bridaRo;

import datastructure.Gene;
import datastructure.SuperGene;
import datastructure.SuperGenomifiedGene;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import main.Config;

import ixreno.SuperGenome;

/*class for clusters of overlapping Genes</br>
 * each overlapping gene has a distance to another, if its greater than a certain threshold they can not be assigned to the same ortholog(SuperGene)
 */
public class OverlappingGroup {

	/** List of genes that are overlapping each by at least one base pair**/
	List<SuperGenomifiedGene> startList;
	
	/** Guided tree for summarizing the genes to orthologs SuperGene objects, the position in the list depends on the position in the startList**/
	private List<OrthologyGroup> guideTree;
	
	/**map of the pan genome **/
	private Map< String, String > superGenomeMap;
	
	/**super genome object**/
	private SuperGenome superG;
	
	/**mapping of the genes to their genome ids to be sure that they are not orthologs (resp. are in different genomes)**/
	Map<Gene, String> genomeIds ;

	/**matrix for storing the pairwise overlap distances**/
	double[][] distanceMatrix;
	
	/**indicator for the smallest possible start position (will be the start of after concatenation)**/
	private int minPos = 0;
	
	/**indicator for the biggest possible end position (will be the end of after concatenation)**/
	private int maxPos = 0;
	
	/**set of positions in the {@link #guideTree} that indicate where the supergene objects that are represented by this subtrees were combined to a new ortholog group**/
	private HashSet<Integer> usedDistances;
	
	/** indicates if this overlap group belongs to an overlapping SuperGene**/
	private String type;
	
	/** mapping of the genes of this overlap group to genes that are overlapping at least one base pair **/
	Map<SuperGenomifiedGene, LinkedList<SuperGenomifiedGene> >overlappingMap;
	
	/** threshold for the similarity of two suppergenomified genes**/
	private double overlapThreshold;
	
	/** threshold for the distances between overlapping gene groups**/
	private double distanceThreshold;
	
	/** flag that indicates if statistics should be written**/
	private boolean statistic = false;
	
	/** path to file for statistic output**/
	private String statisticFilePath;
	
	/** creates an OverlappingGroup object, a distance matrix can be set afterwards**/
	public OverlappingGroup(Map< String, String> superGenomeMap, SuperGenome superG, double overlapTreshold, double distanceTreshold) {
		startList = new LinkedList<SuperGenomifiedGene>();
		guideTree = new LinkedList<OverlappingGroup.OrthologyGroup>();
		this.superGenomeMap = superGenomeMap;
		this.superG = superG;
		genomeIds = new HashMap<Gene, String>();
		overlapThreshold=overlapTreshold;
		this.distanceThreshold = distanceTreshold;
		usedDistances = new  HashSet<Integer>();
		// Gene ids are kept per gene so that computedPairwiseDistance can keep genes of one genome
		// apart.
		overlappingMap = new HashMap<SuperGenomifiedGene, LinkedList<SuperGenomifiedGene>>();
	}
	
	/**
	 * adds a supergenomified gene to this overlap group
	 * @param g
	 * @param genomeId
	 */
	public void addGene(SuperGenomifiedGene g, String genomeId){
		// A minPos of 0 marks an empty group, so the first gene sets both bounds from absolute
		// values. Later genes are compared as they are.
		if(minPos  == 0){
			minPos = Math.abs(g.getStart());
			maxPos = Math.abs(g.getEnd());
		}else{
			minPos = Math.min(minPos, g.getStart());
			maxPos = Math.max(maxPos, g.getEnd());
		}
		startList.add(g);
		genomeIds.put(g, genomeId);
	}
	
	public void addGene(SuperGenomifiedGene g, String genomeId,  LinkedList<SuperGenomifiedGene> overlaps){
		if(minPos  == 0){
			minPos = Math.abs(g.getStart());
			maxPos = Math.abs(g.getEnd());
		}else{
			minPos = Math.min(minPos, g.getStart());
			maxPos = Math.max(maxPos, g.getEnd());
		}
		startList.add(g);
		genomeIds.put(g, genomeId);
		overlappingMap.put(g, overlaps);
	}
	
	/**
	 * returns the smallest start position of this overlapping group
	 * @return
	 */
	public int getMinPos(){
		return minPos;
	}
	
	/**
	 * returns the biggest end position of this overlapping group
	 * @return
	 */
	public int getMaxPos(){
		return maxPos;
	}

	/**
	 * returns the list of supergenomifiedgene objects
	 * @return
	 */
	public List<SuperGenomifiedGene> getStartList() {
		return startList;
	}
	
	/**
	 * sets the biotype of the gene objects in this overlapping subgroup, depends on the type of the overlapping supergene
	 * @param type
	 */
	public void setType(String type){
		this.type = type;
	}
	
	/**
	 * returns the biotype shared by all the genes in this overlapping group
	 * @return
	 */
	public String getType(){
		return this.type;
	}
	
	/**
	 * set the matrix of the pairwise overlapping distances
	 * @param distanceMatrix
	 */
	public void setDistanceMatrix(double[][] distanceMatrix){
		// The matrix is only accepted after genes were added. Otherwise the whole process exits.
		if(startList.isEmpty()){
			System.err.println("Setting the distance matrix of an overlapping group should only be done when the genes are already set!");
			System.exit(1);
		}
		this.distanceMatrix = distanceMatrix;
	}
	
	/**
	 * enables statistics and sets the file location for them
	 * @param file
	 */
	public void setStatisticFileLocation(String file){
		statistic = true;
		this.statisticFilePath = file;
	}
	
	/**
	 * mains routine to summarize the overlapping genes to non overlapping supergene objects
	 * @return list of orthologous supergene's
	 */
	public List<SuperGene> generateOrthologGroups(){
		
		
		
		// Matrix rows, guide tree slots and usedDistances all use this sorted order. A matrix
		// passed to setDistanceMatrix must already follow the sorted order of startList.
		Collections.sort(startList );
		
		//if no distance matrix was set, compute it from the gene positions
		if(distanceMatrix == null){

			for(SuperGenomifiedGene sg : startList){
				// Positions are built only to compute the matrix and are dropped right after it.
				sg.createPositions(superG, genomeIds.get(sg));
			}
			createDistanceMatrix();
			for(SuperGenomifiedGene sg : startList){
				sg.clearPositions();
				sg.setPositions(null);
			}
		}
		//create a guide for getting the genes belonging together 
		createGuideTree();
		
		//set indicators for the current smallest distance and the position of it in the distance matrix
		double smallestDistance = 0d;
		int a = 0, b = 0;
		
		// Merging stops when no pair of active rows is below distanceThreshold (smallestDistance
		// stays Double.MAX_VALUE), or when all but one index has been absorbed into another group.
		while(smallestDistance != Double.MAX_VALUE && usedDistances.size() != (guideTree.size()-1) ){
			//init parameter
			a = -1;
			b = -1;
			smallestDistance = Double.MAX_VALUE;
			// Only the upper triangle (j > i) of active rows and columns is scanned, because the
			// matrix is symmetric and the diagonal pairs a group with itself. A pair must be
			// strictly below both distanceThreshold and the current best, so a Double.MAX_VALUE
			// entry is never picked.
			outer: for(int i = 0; i<distanceMatrix.length ; i++ ){
				for(int j = i+1; j<distanceMatrix.length && !usedDistances.contains(i); j++){
					
					if(!usedDistances.contains(j)){
						//find the smallest distance and get the position of it in the distance matrix
						//cause its a symmetric matrix top right triangle is enough like have overlap distances for A with B and B with A
						if(distanceMatrix[i][j] < distanceThreshold && distanceMatrix[i][j] < smallestDistance ){
							smallestDistance = distanceMatrix[i][j];
							a = i;
							b = j;
							// A distance of 0 cannot be beaten, so the scan stops at the first
							// one.
							if(smallestDistance == 0 ){
								break outer;
							}
						}
					}
					
				}
			}
			if(a > b){ 
				System.out.println(" a groesser b!!!");
			}
			//if there was a genes group
			if(a != -1  && b > 0){
				//update guide tree, set object on a position to the new subtree object containing those combined from b position
				guideTree.set(a, new OrthologyNode(guideTree.get(a), guideTree.get(b) ));
				if(genomeIds.get(startList.get(a)).equalsIgnoreCase(genomeIds.get(startList.get(b)))) {
					System.out.println("a "+a+"  "+startList.get(a).getId()+" b "+b+"  "+startList.get(b).getId()+" distance: "+distanceMatrix[a][b] );
					System.out.println(genomeIds.get(startList.get(a)).equalsIgnoreCase(genomeIds.get(startList.get(b))));
				}
				//update distance matrix to this new combined gene group
				updateDistanceMatrix(a, b);
				
				usedDistances.add(b);
			}
			
		}
		
		//convert guide tree to ortholog list
		List<SuperGene> result = convertGuideTreeToOrthologs();
		return result;
	}
	
	/**
	 * returns true, if the given supergenomified gene has at least one overlapping gene in this overlap group
	 * @param g
	 * @param simpleOverlapThreshold
	 * @return
	 */
	public boolean enoughOverlapGenes(SuperGenomifiedGene g, double simpleOverlapThreshold){
		//if at least one overlap with enough overlapped base pairs exists
		for(SuperGenomifiedGene gene : startList){
			int temp = gene.getSimpleOverlap(g);
			// A threshold of 0 accepts any positive overlap.
			if(simpleOverlapThreshold == 0){
				if( temp > 0 ){
					return true;
				}
			}else{
				// With a nonzero threshold, the overlap must exceed that fraction of either gene's
				// length. E.g. threshold 0.1 with lengths 300 and 1000 needs more than 30 bases.
				if( ((g.getLength()*simpleOverlapThreshold) < temp) || ((gene.getLength()*simpleOverlapThreshold) < temp) ){
					return true;
				}
				
			}
		}
		
		return false;
	}
	
	/**
	 * returns the distance that is computed based on the pairwise, proportional overlap
	 * @param g1
	 * @param g2
	 * @return
	 */
	public double computedPairwiseDistance(SuperGenomifiedGene g1,SuperGenomifiedGene g2){
		String g1Id = genomeIds.get(g1);
		String g2Id = genomeIds.get(g2);
		
		// Only genes from different genomes get a finite distance. A gene added with its overlaps
		// (three-argument addGene) must also list g2 among them.
		if( !g1Id.equals(g2Id) && (overlappingMap.get(g1) == null || overlappingMap.get(g1).contains(g2))){
			//distance is the proportion of mismatching bases in the overlap, if the overlap is too small return big number that they are not assigned to the same supergene
			 int mismatches = 0;
			int overlap = g1.getNumOverlappingBases(g2);
			// The overlap must reach overlapThreshold of both gene lengths. E.g. lengths 100 and
			// 200 with threshold 0.5 need at least 100 overlapping bases.
			if(overlap < ((g1.getLength())*overlapThreshold) || overlap < ((g2.getLength())*overlapThreshold ))  {
				return Double.MAX_VALUE;
			}
			for(Iterator<Integer> it = g1.getPositions().iterator(); it.hasNext();){
				int pos = it.next();
				if(g2.getPositions().contains(pos)){
					// Positions may be negative. The absolute value is a 1-based index into the
					// genome's string in superGenomeMap.
					char cg1 = superGenomeMap.get(g1Id).charAt(Math.abs(pos)-1);
					char cg2 = superGenomeMap.get(g2Id).charAt(Math.abs(pos)-1);
					if(cg1 != cg2){
						mismatches++;
					}
				}
			}
			
			// E.g. 3 mismatching bases in an overlap of 60 give a distance of 0.05.
			return (double)mismatches/ (double) (overlap );
			
		}	
		
		return Double.MAX_VALUE;
	}
	
	/**
	 * updates the distances in the matrix after merging row/column a with b
	 * we want to move all the distance to the one position in the matrix
	 * the maximum distance of the distances between the genes from a to the combined group and b to the combined group is the maximum distance possible, because all genes added to a are overlapping each other
	 * @param a
	 * @param b
	 */
	private void  updateDistanceMatrix(int a, int b){
		if(a == b ){
			System.out.println("update a == b");
		}
		for(int i = 0; i<distanceMatrix.length ;i++){
			// Retired rows and columns are skipped. Only row a and column a receive the merged
			// distances.
			for(int j = 0; j<distanceMatrix.length && !usedDistances.contains(i) ; j++){
				if(!usedDistances.contains(j)){
					
					if(i==a){
						// Complete linkage: the merged group's distance to each other group is the
						// larger of the two old distances. A pair scored Double.MAX_VALUE, such as
						// two genes of one genome, therefore keeps blocking every later merge of
						// the groups holding them.
						distanceMatrix[i][j] = Math.max(distanceMatrix[a][j], distanceMatrix[b][j]);
						distanceMatrix[j][i] = distanceMatrix[i][j];
					}
					if(j == a){
						distanceMatrix[i][j] = Math.max(distanceMatrix[i][a], distanceMatrix[i][b]);
						distanceMatrix[j][i] = distanceMatrix[i][j];
					}
				}	
			}
		}
	}
	
	/**
	 * creates symmetric matrix for distances with comparing each base of each gene with each other
	 */
	private void createDistanceMatrix(){
		double[][] result = new double[startList.size()][startList.size()];
		for(int i = 0; i<result.length ; i++){
			for(int j = i; j<result.length ; j++){
				result[i][j] = computedPairwiseDistance(startList.get(i), startList.get(j));
				result[j][i] = result[i][j];
			}
		}
		
		distanceMatrix = result;
	}
	
	/**
	 * creates the basic guide tree only non overlapping sub tree objects
	 */
	private void createGuideTree(){
		for(SuperGenomifiedGene sp : startList){
			guideTree.add(new OrthologyLeaf(sp));
		}
		
	}
	
	/**
	 * finally converts the guide tree structure to a logic group of orthologs, represented by suppergene
	 * but only for genes of one genome should be impossible
	 * @return
	 */
	private List<SuperGene> convertGuideTreeToOrthologs(){
		List<SuperGene> result = new LinkedList<SuperGene>();
		for(int i = 0; i<guideTree.size() ; i++){
			// Only unretired slots are group roots. A single-gene group is always emitted.
			if(  !usedDistances.contains(i) || (startList.size() == 1) ){
				List<SuperGenomifiedGene> temp = getGenesFromOrthologyGroup(guideTree.get(i));
				List<String> tempGenomeIds = new LinkedList<String>();
				for(SuperGenomifiedGene sg : temp){
					// Genome ids come from each gene itself, kept parallel to temp.
					tempGenomeIds.add(sg.getGenomeID());
				}
				
				// The SuperGene takes its attributes from the first gene of the subtree. That gene
				// is the one at the root slot, which is the smallest sorted index in the group.
				result.add(new SuperGene(temp.get(0).getSource(), temp.get(0).getOrigin(), temp.get(0).getId(), temp.get(0).getName(), temp.get(0).getType(), temp.get(0).getStart(), temp.get(0).getEnd(), temp.get(0).getStrand(), temp.get(0).getDescription(), temp, tempGenomeIds));
			}
		}
		return result;
		
	}
	
	/**
	 * returns a list of genes belonging to the ortholog(orthologyGroup Object)
	 * @param og
	 * @return
	 */
	private List<SuperGenomifiedGene> getGenesFromOrthologyGroup(OrthologyGroup og){
		List<SuperGenomifiedGene> result = new LinkedList<SuperGenomifiedGene>();
		// Leaves are collected depth first, o1 before o2, so the root slot's gene comes first.
		if(og instanceof OrthologyLeaf){
			result.add(((OrthologyLeaf)og).getGene());
		}else if(og instanceof OrthologyNode){
			//add the genes from the subtree objects
			result.addAll(getGenesFromOrthologyGroup(((OrthologyNode)og).getO1()));	
			result.addAll(getGenesFromOrthologyGroup(((OrthologyNode)og).getO2()));
		}
		
		return result;
	}
	 /**
	  * writes some statistics of the overlapping groups to a file
	  * @param distMat
	  * @param orthos
	  */
	 private void  writeOverlappingGroupStatistic(double[][] distMat, List<SuperGene>  orthos){
		 try {
				String curr_dir =  Config.getOutputDirectory();
				// The file is opened in append mode, so every group adds its own block to the same
				// file.
				BufferedWriter bw = new BufferedWriter(new FileWriter(curr_dir+"Overlapping_groups.txt", true));
				bw.write(">OverlappingGroup: \t");
				for(SuperGenomifiedGene sg : startList){
					bw.write(sg.getId()+"\t");
				}
				bw.write("\n\n");
				for(int i = 0; i< distMat.length ; i++){
					for(int j = 0; j< distMat.length ; j++){
						//mark the number id of the column
						if(j == 0){
							bw.write(startList.get(i).getId()+"\t");
						}
						// The last column of a row ends the line.
						if(j == distMat[i].length-1){
							bw.write(distMat[i][j]+"\n");		
						}else{
							bw.write(distMat[i][j]+"\t");
						}
					}
				}
				bw.write("\nResulting Orthologs:\n");
				for(SuperGene o : orthos){
					for(SuperGenomifiedGene sg : o.getGenes()){
						bw.write(sg.getId()+"\t");
					}
					bw.write("\n");
				}
				bw.write("\n");
				bw.flush();
				bw.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
	 }
	 
	 /**
	  * writes some statistics of the overlapping groups to a file
	  * @param distMat
	  */
	 private void  writeOverlappingGroupStatistic(double[][] distMat){
		 try {
				String curr_dir =  Config.getOutputDirectory();
				BufferedWriter bw = new BufferedWriter(new FileWriter(curr_dir+"Overlapping_groups.txt", true));
				bw.write(">OverlappingGroup: \t");
				for(SuperGenomifiedGene sg : startList){
					bw.write(sg.getId()+"\t");
				}
				bw.write("\n\n");
				for(int i = 0; i< distMat.length ; i++){
					for(int j = 0; j< distMat.length ; j++){
						//mark the number id of the column
						if(j == 0){
							bw.write(startList.get(i).getId()+"\t");
						}
						if(j == distMat[i].length-1){
							bw.write(distMat[i][j]+"\n");		
						}else{
							bw.write(distMat[i][j]+"\t");
						}
					}
				}
				bw.write("\n");
				bw.flush();
				bw.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
	 }
	 
	 /**
	 * interface for the overlap clusters, helpful for the opportunity of a sub tree(can not be realized in another way)
	 *
	 */
	interface OrthologyGroup{}
	 
	 /**class for a node in the sub tree of {@link OrthologyGroup}**/
	 class OrthologyNode implements OrthologyGroup{
		 
		private OrthologyGroup o1;
		private OrthologyGroup o2;
		
		/**constructor with the mutual required attributes**/
		OrthologyNode(OrthologyGroup left, OrthologyGroup right){
			o1 = left;
			o2 = right;
		}

		/**
		 * returns the first child
		 * @return
		 */
		public OrthologyGroup getO1() {
			return o1;
		}

		/**
		 * sets a new first child
		 * @param o1
		 */
		public void setO1(OrthologyGroup o1) {
			this.o1 = o1;
		}

		/**
		 * returns the second child
		 * @return
		 */
		public OrthologyGroup getO2() {
			return o2;
		}

		/**
		 * sets a new second child
		 * @param o2
		 */
		public void setO2(OrthologyGroup o2) {
			this.o2 = o2;
		}
	 }
	 
	 /**class for a leaf in the sub tree of {@link OrthologyGroup} **/
	 class OrthologyLeaf implements OrthologyGroup{
		 
		 private SuperGenomifiedGene gene;
		 
		 /**constructor with a {@link SuperGenomifiedGene}**/
		 OrthologyLeaf(SuperGenomifiedGene gene){
			 setGene(gene);
		 }
		 
		 /**
		  * returns the gene object of this leaf 
		  * @return
		  */
		public SuperGenomifiedGene getGene() {
			return gene;
		}
		
		/**
		 * sets a new gene object for this leaf
		 * @param gene
		 */
		public void setGene(SuperGenomifiedGene gene) {
			this.gene = gene;
		}
		 
	 }
	
	
}
