/*
 * Gives each super gene in the list a pan id made of the prefix, "PAN" and a nine-digit counter,
 * and stores each id with its gene in a map. The map starts empty and is filled only when
 * distributeIds runs, so getPanIdMap should be read after that call.
 */
package ixreno;

import datastructure.Gene;
import datastructure.SuperGene;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuperIdDistributor {
	
	//fields
	private List<SuperGene> superGenes;
	private String superIdPrefix;
	/**
	 * Keyed by the generated pan id, so every id maps to the one super gene that received it.
	 */
	private Map<String, SuperGene> panIdMap;

	
     
                   

  //******************************************************************************************************//
 //constructor																								//
//******************************************************************************************************//
	
	public SuperIdDistributor(List<SuperGene> superGenes, Map<String,String> genomeMap, Map<String, List<Gene>> annotationMap, SuperGenome superG, String superIdPrefix) {
		this.superGenes = superGenes;
		this.superIdPrefix = superIdPrefix;
		this.panIdMap = new HashMap<String, SuperGene>();
		
	}
	
	
		  //******************************************************************************************************//
		 //getters/setters																							//
		//******************************************************************************************************//
		public Map<String, SuperGene> getPanIdMap() {
			return panIdMap;
		}
		public List<SuperGene> getSuperGenes() {
			return superGenes;
		}

		public void setSuperGenes(List<SuperGene> superGenes) {
			this.superGenes = superGenes;
		}
		
	 //******************************************************************************************************//
	//id distribution																							//
   //******************************************************************************************************//
		public void distributeIds() {
			// The counter starts at 1000 and grows by 1000 for each gene in list order.
			int id = 1000;
			for (SuperGene superGene : superGenes) {
				// Zero-pads to nine digits, so with prefix "X" the first gene gets "XPAN000001000"
				// and the second gets "XPAN000002000".
				DecimalFormat df = new DecimalFormat("000000000");
				superGene.setPanId(superIdPrefix+"PAN"+df.format(id));
				superGene.setSuperIdtoGenes(superIdPrefix+"PAN"+df.format(id));
				// The counter only grows, so no two genes in one run share a key.
				panIdMap.put(superIdPrefix+"PAN"+df.format(id),superGene);
				id+=1000;
					
				
			}
			
		}

}
