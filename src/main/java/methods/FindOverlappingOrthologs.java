/*
 * Groups the genes of all genomes into ortholog groups by how far their super genome coordinates
 * overlap. The constructor converts each genome's annotation to super genome coordinates, links
 * neighbouring genes by strand and sorts each list. predictOverlappingOrthologies seeds a group
 * with each unused gene in genome order and adds overlapping genes from later genomes. It then
 * rescans all genomes until the group stops growing, while genes longer than maximumGeneSize go to
 * one shared tooBigGenes group. Each group's SuperGenes are split into orphans, non-orphans and
 * core genes, given ids and stored in the pan-genome.
 */
package methods;

import datastructure.Gene;
import datastructure.Genome;
import datastructure.PanGenome;
import datastructure.SuperGene;
import datastructure.SuperGenomifiedGene;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import main.Initializer;
import main.Parameters;

import bridaRo.OverlappingGroup;

import ixreno.SuperGenome;
import ixreno.SuperIdDistributor;

/**
 * This class is responsible for predicting the Ortholog groups by analizing the genes depending on their overlapping. It uses the SuperGenomifiedGene class to help determine overlapping between genes with multiple genomes.
 */
public class FindOverlappingOrthologs {

	/**
	 * Static and shared, and reset to Initializer.out by each constructor call.
	 */
	public static PrintStream out;
	private PanGenome panG;	
	/**
	 * Collects every SuperGene of a prediction, orphans first, and is sorted in place by
	 * getAllOrthologs(true).
	 */
	private List<SuperGene> found_orthosGenes = new LinkedList<SuperGene>();
	/**
	 * Maps genome ids "1" up to the genome count to their genes in super genome coordinates; it is
	 * built once and read by every pass.
	 */
	private Map<String, List<SuperGenomifiedGene>> superAnnotationMap;

	public FindOverlappingOrthologs(PanGenome panG) {
		out = Initializer.out;
		this.panG = panG;	
		superAnnotationMap = createSuperAnnotationMap(true, true);
	}
	
	public void predictOverlappingOrthologies() throws Exception {
		out.println("Start calculation overlapping orthologs");
		
		// A gene in this set is skipped both as a seed and as a candidate, so each gene joins at
		// most one group.
		HashSet<Gene> usedGenes = new HashSet<Gene>();
		List<SuperGene> nonOrphans = new LinkedList<SuperGene>();
		List<SuperGene> orphans = new LinkedList<SuperGene>();
		List<SuperGene> coreGenes = new LinkedList<SuperGene>();
		
		int numberOfGenomes = panG.getGenomes().size();
		SuperGenome superG = panG.getSuperG();
		// Holds each genome's sequence projected onto the super genome and is handed to every
		// OverlappingGroup.
		Map<String, String> superGenomeMap = createSuperGenomeMap();
		
		// One group for oversized overlapping genes across the whole run, resolved into SuperGenes
		// only after all seeds are done.
		OverlappingGroup tooBigGenes = new OverlappingGroup(superGenomeMap, superG, Parameters.overlapThreshold, Parameters.distanceThreshold);
		
		out.flush();
		long time = System.currentTimeMillis();
		
		// Remembers the 5 % steps already printed so each step prints once.
		HashSet<Integer> outPutSet = new HashSet<Integer>();

		
		// With fewer than 20 genes in total, totalGenes/20 is zero and no progress is printed.
		int totalGenes = 0;
		for(List<SuperGenomifiedGene> l: superAnnotationMap.values())
			totalGenes += l.size();
		
		for(int i = 1; i <= numberOfGenomes ; i++) {		
			out.println("Calculating genome: "+i);
			// Assumes keys "1" to numberOfGenomes, and seeds are taken in that order.
			for(SuperGenomifiedGene gene : superAnnotationMap.get(String.valueOf(i))) {

				// progress output in steps of 5 %
				if(totalGenes/20 > 0 && usedGenes.size()%(totalGenes/20) < 100 && !outPutSet.contains(usedGenes.size()/(totalGenes/20))) {
					long duration = System.currentTimeMillis()-time;
					out.println(usedGenes.size()/(totalGenes/20) * 5 + " % of all genes calculated. Used time: "+ TimeUnit.MILLISECONDS.toSeconds(duration)+" seconds ("+TimeUnit.MILLISECONDS.toMinutes(duration)+" minutes).");
					outPutSet.add(usedGenes.size()/(totalGenes/20));
				}

				if(usedGenes.contains(gene))
					continue;
				OverlappingGroup overlappingGroup = new OverlappingGroup(superGenomeMap, 
						superG, 
						Parameters.overlapThreshold,
						Parameters.distanceThreshold);

				// Length is checked in both directions since start and end may come in either
				// order; with maximumGeneSize 3000 a gene from 100 to 3500 is too big.
				if((Math.abs(gene.getStart())- Math.abs(gene.getEnd()))<=Parameters.maximumGeneSize && (Math.abs(gene.getEnd())- Math.abs(gene.getStart()))<=Parameters.maximumGeneSize) {
					usedGenes.add(gene);
					gene.getType();

					overlappingGroup.addGene(gene, String.valueOf(i));
					// The seed pass compares only later genomes; the growth loop below rescans all
					// of them.
					for(int j = i+1; j <= numberOfGenomes ; j++) {
						for(SuperGenomifiedGene compare : superAnnotationMap.get(String.valueOf(j))) {
							if(usedGenes.contains(compare))
								continue;	
							// Assumes each list is ordered by start, so past the seed's end the
							// rest of this genome is skipped.
							if(gene.getEnd() < compare.getStart())
								break;
							if(overlappingGroup.enoughOverlapGenes(compare, Parameters.simpleOverlapThreshold)) {
								if((Math.abs(compare.getStart())- Math.abs(compare.getEnd()))<=Parameters.maximumGeneSize && (Math.abs(compare.getEnd())- Math.abs(compare.getStart()))<=Parameters.maximumGeneSize) {
									overlappingGroup.addGene(compare, String.valueOf(j));
									usedGenes.add(compare);
								}else {
									if(!tooBigGenes.getStartList().contains(compare)) {
										tooBigGenes.addGene(compare, String.valueOf(j));
										usedGenes.add(compare);
									}
								}
							}
						}			
					}
				}else {
					if(!tooBigGenes.getStartList().contains(gene)) {
						tooBigGenes.addGene(gene, String.valueOf(i));
						usedGenes.add(gene);
					}
				}
				// These are the bounds before growth; the loop repeats while the last pass added
				// genes or moved either bound.
				int minTemp = overlappingGroup.getMinPos();
				int maxTemp = overlappingGroup.getMaxPos();
				
				List<SuperGenomifiedGene> newAdded = new LinkedList<SuperGenomifiedGene>();
				
				newAdded.addAll(overlappingGroup.getStartList());

				// extend the group until no genes are added and its bounds stay the same
				while(!newAdded.isEmpty()||minTemp!=overlappingGroup.getMinPos()||maxTemp!=overlappingGroup.getMaxPos()) {
					minTemp = overlappingGroup.getMinPos();
					maxTemp = overlappingGroup.getMaxPos();
					List<SuperGenomifiedGene>toAdd = new LinkedList<SuperGenomifiedGene>();

						overlappingGroup.getType();

						for(int j = 1; j <= numberOfGenomes ; j++) {

							for(SuperGenomifiedGene compare : superAnnotationMap.get(String.valueOf(j))) {
								if(usedGenes.contains(compare))
									continue;	
								// Uses the max bound taken at the start of this pass, so bounds
								// that widen during the pass apply from the next pass on.
								if(maxTemp < compare.getStart())
									break;
								if(overlappingGroup.enoughOverlapGenes(compare, Parameters.simpleOverlapThreshold)) {
									if((Math.abs(compare.getStart())- Math.abs(compare.getEnd()))<=Parameters.maximumGeneSize && (Math.abs(compare.getEnd())- Math.abs(compare.getStart()))<=Parameters.maximumGeneSize) {
										overlappingGroup.addGene(compare, String.valueOf(j));
										toAdd.add(compare);
										usedGenes.add(compare);
									}else {
										if(!tooBigGenes.getStartList().contains(compare)) {
											tooBigGenes.addGene(compare, String.valueOf(j));
										usedGenes.add(compare);
										}
									}
								
								}
							}
						}
					// Only genes added in this pass keep the loop going; a pass that adds nothing
					// and leaves both bounds unchanged ends it.
					newAdded.clear();
					newAdded.addAll(toAdd);
					
				}
				// One group can yield several SuperGenes; one with as many genes as there are
				// genomes counts as both core and non-orphan.
				List<SuperGene> results = overlappingGroup.generateOrthologGroups(); 
				for(SuperGene o : results) {
					o.setAttributes();

					if(o.getGenes().size() > 1) {
						nonOrphans.add(o);
						if(o.getGenes().size() == numberOfGenomes)
							coreGenes.add(o);							
					}
					else
						orphans.add(o);
				}
			}
		}
		//to Big Genes
		List<SuperGene> results = tooBigGenes.generateOrthologGroups(); 
		for(SuperGene o : results) {
			o.setAttributes();			
			if(o.getGenes().size() > 1) {
				if(o.getGenes().size() == numberOfGenomes)
					coreGenes.add(o);
				nonOrphans.add(o);
			}
			else
				orphans.add(o);
		}

		found_orthosGenes.addAll(orphans);
		found_orthosGenes.addAll(nonOrphans);
		
		// Ids are assigned over the sorted list, and that same list object is then stored in the
		// pan-genome.
		SuperIdDistributor distributor = new SuperIdDistributor(getAllOrthologs(true), panG.getGenomeMap(), panG.getAnnotationMap(), superG, Parameters.prefix);
		distributor.setSuperGenes(getAllOrthologs(true));
		distributor.distributeIds();
		panG.setSuperGenes(getAllOrthologs(true));
	}
	
	private void addOrthologsToOutput(SuperGene o) {
		updateDescriptions(o);
	}
	
	
	private void updateDescriptions(SuperGene o) {
		// Consensus text prefers the genome named by Parameters.preferredGenome.
		o.createConsensusDescription(Parameters.preferredGenome, panG.getAnnotationMap());
		o.createConsensusName(Parameters.preferredGenome, panG.getAnnotationMap());
	}
	
	/**
	 * With update false, a genome's whole list is converted in one call. With update true, each
	 * gene is converted alone, genes that convert to null are dropped, and a non-empty consensus
	 * description and name are copied over. Neighbours are linked before sorting, so they follow
	 * the annotation order.
	 */
	private Map<String, List<SuperGenomifiedGene>> createSuperAnnotationMap(boolean update, boolean sort) {
		int numberOfGenomes = panG.getGenomes().size();
		Map<String, List<SuperGenomifiedGene>> res = new HashMap<String, List<SuperGenomifiedGene>>();
		if(!update) {
			for(int h = 1; h <= numberOfGenomes ; h++) {	
				String id = String.valueOf(h);
				res.put(id, panG.getSuperG().superGenomifyGenesToSuperGenomifiedGenes(id, panG.getAnnotationMap().get(id), false));
			}
		}
		else {
			for(int h = 1; h <= numberOfGenomes ; h++) {
				String id = String.valueOf(h);
				List<SuperGenomifiedGene> geneList = new LinkedList<SuperGenomifiedGene>();
				for(Gene g : panG.getAnnotationMap().get(id)) {
					SuperGenomifiedGene temp = panG.getSuperG().superGenomifyGeneToSuperGenomifiedGene(id, g, false);
					if(temp != null) {
						if(!"".equals(g.getConsensusDescription()))
							temp.setConsensusDescription(g.getConsensusDescription());

						if(!"".equals(g.getConsensusName()))
							temp.setConsensusName(g.getConsensusName());
						
						geneList.add(temp);
					}
				}
				res.put(id, geneList);
			}
		}
		
		linkNeighboursGene(res);
		if(sort)
		for(int h=1 ; h < res.size()+1; h++) {
			if(res.containsKey(String.valueOf(h))&&!res.get(String.valueOf(h)).isEmpty()) {
				if(res.get(String.valueOf(h)).contains(null))
					out.println(h);
				Collections.sort(res.get(String.valueOf(h)));
			}
		}
		out.println("Created the SuperAnnotationMap");
		return res;
	}
	
	/**
	 * On the plus strand the next gene is the following entry, and on the minus strand the
	 * preceding one; in [A, B, C] on minus, B's next is A and its previous is C, while each list
	 * end gets no neighbour on that side.
	 */
	private void linkNeighboursGene(Map<String, List<SuperGenomifiedGene>> annotationMap) {
		for(int h=1 ; h <= panG.getAnnotationMap().size(); h++) {
			List<SuperGenomifiedGene> list = annotationMap.get(String.valueOf(h));
			for(int i = 0; i < list.size(); i ++) {				
				SuperGenomifiedGene current = list.get(i);	
				if(current.getGeneStrand()=='+') {
					if(i != list.size()-1)
						current.setNextGene(list.get(i+1));
					if(i != 0)
						current.setPreviousGene(list.get(i-1));
				}else {
					if(i != 0)
						current.setNextGene(list.get(i-1));
					if(i != list.size()-1)
						current.setPreviousGene(list.get(i+1));
				}
			}
		}
	}

	private Map<String, String> createSuperGenomeMap() {
		int numberOfGenomes = panG.getGenomes().size();
		Map<String, String> result = new HashMap<String, String>();
		for(int h = 1; h <= numberOfGenomes ; h++) {
			String id = String.valueOf(h);
			result.put(id, panG.getSuperG().superGenomifyFASTA(id, panG.getGenomes().get(id).getSequence()));
		}
		
		return result;
	}
	
	/**
	 * Sorts the shared list in place and returns it rather than a copy.
	 */
	private List<SuperGene> getAllOrthologs(boolean sorted){	
		if(sorted)
			Collections.sort(found_orthosGenes);
		return found_orthosGenes;
	}


}
