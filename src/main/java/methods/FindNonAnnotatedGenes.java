/*
 * Copies gene annotations from the first listed annotated genome onto each genome of the
 * pan-genome that is not in the annotated list, using super genome coordinates. findAndAnnotated
 * first converts each annotated genome's genes into super genome coordinates. It then maps the
 * first annotated genome's gene ends through each target genome's position table. For each gene
 * whose ends both map, it appends a new Gene to that genome's gene list.
 */
package methods;

import datastructure.Gene;
import datastructure.Genome;
import datastructure.PanGenome;
import datastructure.SuperGenomifiedGene;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FindNonAnnotatedGenes {

	public static PrintStream out = System.out;
	private PanGenome panG;
	private Map<String, List<SuperGenomifiedGene>> superAnnotationMap;
	private List<String> annotatedGenomeIds = new LinkedList<String>();
	
	public FindNonAnnotatedGenes(PanGenome panG, List<String> annotatedGenomeIds) {
		this.panG = panG;
		this.annotatedGenomeIds = annotatedGenomeIds;
	}
	
	public void findAndAnnotated() {
		createSuperAnnotationMap();
		// Only index 0 is read, so an empty id list throws here.
		transferAnnotation(this.annotatedGenomeIds.get(0));
			
	}
	
	
	
	private void createSuperAnnotationMap() {
		superAnnotationMap = new HashMap<String, List<SuperGenomifiedGene>>();
		
		for(String s : annotatedGenomeIds)
			superAnnotationMap.put(s, panG.createSingleSuperAnnotationMap(s, true, true));
		
	}
	
	private void transferAnnotation(String genomeID) {
		for(Genome g : panG.getGenomes().values()) {
			if(annotatedGenomeIds.contains(g.getGenomeID()))
				continue;
			int[] fromSuper = panG.getSuperG().getFromSuperGenome().get(g.getGenomeID());
			for(SuperGenomifiedGene sgg : superAnnotationMap.get(genomeID)) {
				int pos_start = sgg.getStart();
				int pos_end = sgg.getEnd();
				char strand = sgg.getStrand(); 
				// fromSuper maps a super genome position to this genome's position, and abs drops
				// the sign; a zero is treated as having no counterpart.
				int temp_start = Math.abs(fromSuper[pos_start]);
				int temp_end = Math.abs(fromSuper[pos_end]);
				if(strand == '+') {
					// The start moves inward past zeros only while the end is mapped; with entries
					// 0, 0, 17 at the start it moves two steps to 17.
					while(temp_start == 0 && temp_start < temp_end) {
						pos_start ++;
						temp_start = Math.abs(fromSuper[pos_start]);
					}
					while(temp_end == 0 && temp_start > temp_end) {
						pos_end --;
						temp_end = Math.abs(fromSuper[pos_end]);
					}	
				}else {
					// The super genome start lies below the end on the minus strand too, so inward
					// again means start up and end down.
					while(temp_start == 0 && temp_start < temp_end) {
						pos_start ++;
						temp_start = Math.abs(fromSuper[pos_start]);
					}
					while(temp_end == 0 && temp_start > temp_end) {
						pos_end --;
						temp_end = Math.abs(fromSuper[pos_end]);
					}
				}
				// A gene whose end is still unmapped after trimming gets no copy in this genome.
				if(temp_start == 0 || temp_end == 0)
					continue;
				else {
					// Ids follow the current gene count, so a genome with 5 genes gets _gene_6
					// next and then _gene_7.
					String gene_id = g.getFileID()+"_gene_"+ (g.getGenes().size()+1);
					if(temp_start < 0 || temp_end < 0)
						System.out.println(sgg.getId());
					Gene gene = new Gene(g.getFileID(), g.getFileID(), gene_id, gene_id, sgg.getType(), Math.min(temp_start, temp_end), Math.max(temp_start, temp_end), strand, g.getGenomeID(), sgg.getDescription());
					g.getGenes().add(gene);
				}
			}
		}
	}
	
}
