package datastructure;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import main.Parameters;

/**
 * This groups genes that have been identified to belong to the same gene family. The groups are
 * identified by panSysIds (e.g. 1.1.1 etc.) and are saved in the Gene class.
 *
 *         TODO more efficient choice of consensus name TODO cope with multiple genes per genome in
 *         the same panId
 */
public class SuperGene extends Gene {

	/**
	 * This is a list of all genes that form the group / node.
	 */
	private List<SuperGenomifiedGene> genes;
	
	/**
	 * This lists all genome IDs of the genomes with genes present in this group.
	 */
	private List<String> genomeIds;
	
	/**
	 * Representative protein sequence
	 */
	private String representativeProteinSeq = "";
	
	/**
	 * Representative DNA sequence
	 */
	private String representativeDNASeq = "";
	
	/*
	 * Representative gene of this group, chosen on first request
	 */
	private SuperGenomifiedGene representative;

	/**
	 * A super gene may consist of several genes.
	 * 
	 * @param source
	 * @param origin
	 * @param id
	 * @param name
	 * @param type
	 * @param start
	 * @param end
	 * @param strand
	 * @param description
	 * @param genes
	 */
	public SuperGene(String source, String origin, String id, String name, String type, int start, int end, char strand, String description, List<SuperGenomifiedGene> genes) {
		super(source, origin, id, name, type, start, end, strand, "super", description);

		this.genes = genes;
	}

	/**
	 * 
	 * @param source
	 * @param origin
	 * @param id
	 * @param name
	 * @param type
	 * @param start
	 * @param end
	 * @param strand
	 * @param description
	 * @param genes
	 * @param genomeIds
	 */
	public SuperGene(String source, String origin, String id, String name, String type, int start, int end, char strand, String description, List<SuperGenomifiedGene> genes, List<String> genomeIds) {
		super(source, origin, id, name, type, start, end, strand, "super", description);

		this.genes = genes;
		this.genomeIds = genomeIds;

	}

	/**
	 * 
	 * @param source
	 * @param origin
	 * @param id
	 * @param name
	 * @param superId
	 * @param type
	 * @param start
	 * @param end
	 * @param strand
	 * @param description
	 * @param genes
	 */
	public SuperGene(String source, String origin, String id, String name, String superId, String type, int start, int end, char strand, String description,
			List<SuperGenomifiedGene> genes) {
		super(source, origin, id, name, superId, type, start, end, strand, "super", description);

		this.genes = genes;

	}

	/**
	 * @return the genes
	 */
	public List<SuperGenomifiedGene> getGenes() {
		return genes;
	}

	/**
	 * This function sets all group IDs of all genes to the same ID.
	 */
	public void setSuperIdtoGenes(String superId) {
		// Gives every member gene the same pan ID.
		for (Gene g : genes) {
			g.setPanId(superId);
		}
	}

	/**
	 * This will return a list of all genome IDs that contain this gene.
	 * 
	 * @return the genome IDs
	 */
	public List<String> getGenomeIDs() {
		return genomeIds;
	}

	/**
	 * Get the representative protein sequence
	 * 
	 * @return
	 */
	public String getRepresentativeProteinSeq() {
		return representativeProteinSeq;
	}

	/**
	 * Set the representative protein sequence
	 * 
	 * @param representativeProteinSeq
	 */
	public void setRepresentativeProteinSeq(String representativeProteinSeq) {
		this.representativeProteinSeq = representativeProteinSeq;
	}

	
	/**
	 * Get the representative DNA sequence
	 * 
	 * @return
	 */
	public String getRepresentativeDNASeq() {
		return representativeDNASeq;
	}
	
	/**
	 * Set the representative DNA sequence
	 * 
	 * @param representativeDNASeq
	 */
	public void setRepresentativeDNASeq(String representativeDNASeq) {
		this.representativeDNASeq = representativeDNASeq;
	}

	/**
	 * This is only valid, if there is only one gene in the list. Many supernodes created
	 * sometimes contain more than one gene.
	 * 
	 * Not longer valid for the merge algorithm
	 * 
	 */
	public void setAttributes() {
		boolean first = true;

		// The first gene sets the coordinates and later genes widen them to the smallest start and
		// the largest end. Later genes append their IDs and origins with ';', and the strand ends
		// up as the last gene's. An empty list leaves everything unchanged.
		for (SuperGenomifiedGene gene : genes) {
			if (first) {
				setStart(gene.getStart());
				setEnd(gene.getEnd());
				setID(gene.getId());
				setStrand(gene.getStrand());
				setDescription(" ");
				
				setType(gene.getType());
				setSource(gene.getSource());
				setOrigin(gene.getOrigin());
				
				first=false;
			} else {
				if (this.getStart() > gene.getStart()) this.setStart(gene.getStart());
				if (this.getEnd() < gene.getEnd()) this.setEnd(gene.getEnd());
				
				this.setID(this.getId() + ";" + gene.getId());
				this.setStrand(gene.getStrand());
				this.setOrigin(this.getOrigin() + ";" + gene.getOrigin());
			}
		}

	}

	
	/**
	 * This will perform a consensus search on all merged sequences. Here, a parameter value for a
	 * preferred genome may be assigned. If the value is an empty string, that genome will be
	 * ignored. Otherwise the distinct descriptions of the genes are joined.
	 * 
	 * Important: First Consideration is the description of the preferred genome.
	 */
	public void createConsensusDescription(String preferredGenome, Map<String, List<Gene>> annotationMap) {
		// Sorting first makes the order in which descriptions are joined independent of insertion
		// order.
		Collections.sort(this.genes);
		
		String temp1 = "";
		String temp = "";
		
		/*
		 * First take description from preferred genome
		 */
		if (!preferredGenome.equals("")) {
			for (SuperGenomifiedGene g : this.getGenes()) {
				// "hypothetical protein" never counts as a description; it is only used as the
				// final fallback.
				if (!g.getDescription().equals("hypothetical protein")) {
					if (g.getGenomeID().equals(preferredGenome) ) {							
						// When several genes come from the preferred genome, the last one's
						// description wins.
						temp1 = g.getDescription();
					} else {
						if (temp.equals("")) {
							temp = g.getDescription();
						} else if (!g.getDescription().equals(temp) && !temp.contains(g.getDescription()) && !g.getDescription().equals(temp1) && !temp1.contains(g.getDescription())) {
							// TODO We might thing about a better delimiter
							temp += ";" + g.getDescription();
						} 
					}
				}
			}
		}
		
		/*
		 * So if there are similarities we want to take description from preferred genome
		 */
		if (temp.equals("")) temp = temp1;
		else if (!temp1.equals("") && !temp.contains(temp1)) temp = temp1 + ";" + temp; 
		
		/*
		 * Otherwise, try to get description from any gene.
		 */
		if (temp.equals("")) {
			
			for (SuperGenomifiedGene g : this.getGenes()) {
				if (!g.getDescription().equals("hypothetical protein")) {
					if (temp.equals("")) {
						temp = g.getDescription();
					} else if (!g.getDescription().equals(temp) && !temp.contains(g.getDescription())) {
						// TODO We might thing about a better delimiter
						temp += ";" + g.getDescription();
					}
				}
			}
			
		}
		
		if (temp.equals("")) 
			temp = "hypothetical protein";
		
		this.setConsensusDescription(temp);
	}
	
	public void createConsensusName(String preferredGenome, Map<String, List<Gene>> annotationMap) {
			Collections.sort(this.genes);
			String temp = "";
			
			/*
			 * Try to find preferred sequence
			 */
			if (!preferredGenome.equals("")) {
				for (SuperGenomifiedGene g : this.getGenes()) {
					// The first gene of the preferred genome wins, even if its name is just its
					// ID.
					if (g.getGenomeID().equals(preferredGenome)) {
						temp = g.getName();
						break;
					}
				}
			}
			
			/*
			 * Otherwise, try to get name from any gene.
			 */
			if (temp.equals("")) {
				for (SuperGenomifiedGene g : this.getGenes()) {
					// A name equal to the gene's ID is treated as having no real name, and the
					// first gene with a real name is taken.
					if (!g.getName().equals(g.getId())) {
						if (temp.equals("")) {
							temp = g.getName();
							break;
						} else if (!g.getName().equals(temp) && !temp.contains(g.getName())) {
							// TODO We might thing about a better delimiter
							temp += ";" + g.getName();
						} 
					} 
				}

			}
			
			/*
			 * If not successful, take the first of a line ;-)
			 */
			if (temp.equals("")) {
				
				for (SuperGenomifiedGene g : this.getGenes()) {
					// If no gene has a real name, the first gene's name is used, even if it equals
					// its ID. With no genes the name stays empty.
					if (temp.equals("")) temp = g.getName();
				}
				
			}
			
			this.setConsensusName(temp);
		}
	

	/**
	 * This function gathers all Genome IDs of all contained genes.
	 */
	private void setGenomeIDs() {
		for (Gene g : genes)
			genomeIds.add(g.getGenomeID());
	}

	/**
	 * Builds a tab separated line with the details of the gene of each genome.
	 * 
	 * @return
	 */
	public String toString(PanGenome panG) {
		
		StringBuilder sb = new StringBuilder();
		
		int numberOfGenomes = panG.getGenomes().size();
		
		String[] ids = new String[numberOfGenomes];
		String[] start = new String[numberOfGenomes];
		String[] end = new String[numberOfGenomes];
		String[] length = new String[numberOfGenomes];
		String[] strand = new String[numberOfGenomes];
		String[] symbol = new String[numberOfGenomes];
		String[] description = new String[numberOfGenomes];
		boolean[] refined = new boolean[numberOfGenomes];
		
		for (SuperGenomifiedGene sgg : genes) { 
			// Genome IDs must be the numbers 1..numberOfGenomes, since each one picks its column
			// directly; genome "3" fills slot 2. If two genes share a genome, the later one
			// overwrites the earlier one.
			int pos = Integer.valueOf(sgg.getGenomeID()) - 1;
			ids[pos] = sgg.getId() + "\t";
				
			// Only the part before the first "|" is used for the lookup, because considerParalogs
			// joins paralog IDs with "|" and only the first one names a real gene of that genome.
			Gene gene = panG.getGenomes().get(sgg.getGenomeID()).getGene(sgg.getId().split("\\|")[0]);							

			start[pos] = gene.getStart() + "\t";
			end[pos] = gene.getEnd() + "\t";
			length[pos] = gene.getLength() + "\t";
			strand[pos] = gene.getStrand() + "\t";
			symbol[pos] = gene.getName() + "\t";
			description[pos] = gene.getDescription();
			refined[pos] = sgg.getRefined();
		}
		

		StringBuilder sb_id = new StringBuilder();

		for (int i = 0; i < ids.length;i++) {
			if (ids[i] == null || ids[i].length() == 0) {
				// A missing genome gets seven tabs, the same count a filled slot emits (six fields
				// ending in a tab, the description, then a closing tab), so the columns stay
				// aligned.
				sb_id.append("\t\t\t\t\t\t\t");					
			} else {
				if (refined[i]) {
					sb_id.append("[");

					sb_id.append(ids[i]);
					sb_id.append(start[i]);
					sb_id.append(end[i]);
					sb_id.append(length[i]);
					sb_id.append(strand[i]);
					sb_id.append(symbol[i]);
					sb_id.append(description[i]);
					
					sb_id.append("]\t");
				} else {
					sb_id.append(ids[i]);
					sb_id.append(start[i]);
					sb_id.append(end[i]);
					sb_id.append(length[i]);
					sb_id.append(strand[i]);
					sb_id.append(symbol[i]);
					sb_id.append(description[i]);
					
					sb_id.append("\t");
				}
			}
		}

		sb.append(this.getStart());
		sb.append("\t");
		sb.append(this.getEnd());
		sb.append("\t");
		sb.append(this.getStrand());
		sb.append("\t");
		sb.append(this.getPanId());
		sb.append("\t");
		sb.append(this.getConsensusName());
		sb.append("\t");
		sb.append(this.genes.size());
		sb.append("\t");
		sb.append(sb_id.toString());
		sb.append("-");
		sb.append("\t");
		sb.append(this.getConsensusDescription());

		sb.append("\n");

		return sb.toString();
	}



	
	/**
	 * Builds a tab separated line with only the gene IDs of each genome.
	 * 
	 * @return
	 */
	public String toReducedString(PanGenome panG) {
		int numberOfGenomes = panG.getGenomes().size();
		
		StringBuilder sb = new StringBuilder();
		
		String[] ids = new String[numberOfGenomes];
		boolean[] refined = new boolean[numberOfGenomes];
		
		for (SuperGenomifiedGene sgg : genes) { 		
			int pos = Integer.valueOf(sgg.getGenomeID()) - 1;
			ids[pos] = sgg.getId() + "\t";
				
			panG.getGenomes().get(sgg.getGenomeID()).getGene(sgg.getId());											
			
			refined[pos] = sgg.getRefined();
		}

		StringBuilder sb_id = new StringBuilder();

		for (int i = 0; i < ids.length;i++) {
			if (ids[i] == null || ids[i].length() == 0) {
				// One tab stands in for a missing genome, matching the single tab that ends each
				// stored ID.
				sb_id.append("\t");					
			} else {
				if (refined[i]) {
					sb_id.append("[");

					// The ID's own closing tab goes after the bracket.
					sb_id.append(ids[i], 0, ids[i].length() - 1);
					
					sb_id.append("]\t");
				} else {
					sb_id.append(ids[i]);
				}
			}
		}

		sb.append(this.getStart());
		sb.append("\t");
		sb.append(this.getEnd());
		sb.append("\t");
		sb.append(this.getStrand());
		sb.append("\t");
		sb.append(this.getPanId());
		sb.append("\t");
		sb.append(this.genes.size());
		sb.append("\t");
		sb.append(sb_id.toString());
		sb.append("-");
		sb.append("\t");
		sb.append(this.getConsensusDescription());

		sb.append("\n");

		return sb.toString();
	}

	/**
	 * This will return the number of genes summarized in one super group.
	 * 
	 * @return
	 */
	public int size() {
		return genes.size();
	}

	public int[] getPattern(LinkedList<String> ordering) {
		int[] result = new int[ordering.size()];

		// Slot i is 1 if genome "i+1" is present; ordering only fixes the length. For example, a
		// size of 3 with genomeIds ["1","3"] gives [1,0,1].
		for (int i = 0; i < result.length; i++) {
			if (genomeIds.contains(String.valueOf(1 + i)))
				result[i] = 1;
			else
				result[i] = 0;
		}

		return result;
	}

	/**
	 * This returns one of the super genes that can be found in the specified supernode / genome.
	 * 
	 * @param genomeID
	 * @return
	 */
	public SuperGenomifiedGene getGene(String genomeID) {
		// Returns the first gene of that genome, or null if there is none.
		for (SuperGenomifiedGene sgg : genes)
			if (sgg.getGenomeID().equals(genomeID))
				return sgg;

		return null;
	}
	
	/**
	 * Collects every gene of the genome, including paralogs. The result is empty if there are
	 * none.
	 */
	public LinkedList<SuperGenomifiedGene> getAllGene(String genome_id) {	
		LinkedList<SuperGenomifiedGene> genes = new LinkedList<SuperGenomifiedGene>();
		
		for (SuperGenomifiedGene sgg : this.genes) {
			if (sgg.getGenomeID().equals(genome_id)) genes.add(sgg);
		}
		
		return genes;
	}

	public static SuperGene fromSnapshot(String s) {
		String[] s_temp = s.split(";");
		
		// The input must split into the nine ';' fields that toStringForSnapshot writes, otherwise
		// the whole process exits with status 1. Each value is element 1 after splitting on ':', so
		// no value may contain ':'. The line holds no id of its own; the pan id serves as one.
		if (s_temp.length != 9) {
			System.err.println("Something went wrong while importing data!");
			System.exit(1);
		}
		
		String pan = s_temp[0].split(":")[1];
		String name = s_temp[1].split(":")[1];
		String id = pan;
		String type = s_temp[2].split(":")[1];
		int start = Integer.valueOf(s_temp[3].split(":")[1]);
		int end = Integer.valueOf(s_temp[4].split(":")[1]);
		char strand = s_temp[5].split(":")[1].charAt(0);
		String consensusDescription = s_temp[6].split(":")[1];
		// Both lists are written in angle brackets, "<a,b>".
		String genes_temp = s_temp[7].split(":")[1].replace("<", "").replace(">", "");
		String genomeIds_temp = s_temp[8].split(":")[1].replace("<", "").replace(">", "");
		
		List<SuperGenomifiedGene> sgg = new LinkedList<SuperGenomifiedGene>();
		
		for(String s_g : genes_temp.split(",")) {
			sgg.add(SuperGenomifiedGene.fromSnapshot(s_g));
		}
		
		List<String> genomeIds = new LinkedList<String>();
		
		for (String s_id : genomeIds_temp.split(",")) {
			genomeIds.add(s_id);
		}
		
		return new SuperGene("super", "super", id, name, type, start, end, strand, consensusDescription, sgg, genomeIds);
	}
	
	@Override
	public String toStringForSnapshot() {
		String s = "";
		
		s += "panid:" + this.panId + ";";
		s += "name:" + this.consensusName + ";";
		s += "type:" + this.type + ";";
		s += "start:" + this.start + ";";
		s += "end:" + this.end + ";";
		s += "strand:" + this.strand + ";";
		// The ';' and ':' characters are replaced because ';' separates the fields and ':'
		// separates each key from its value.
		s += "consensusDescription:" + this.consensusDescription.replace(";", "/").replace(":", "#") + ";";
		s += "genes:<";
		for (int i = 0; i < this.genes.size(); i++) {
			if (i != this.genes.size() - 1) {
				s += this.genes.get(i).getId() + ",";
			} else {
				s += this.genes.get(i).getId();
			}
		}
		s += ">;"; 
		
		s += "genomeIds:<";
		for (int i = 0; i < this.genomeIds.size(); i++) {
			if (i != this.genomeIds.size() - 1) {
				s += this.genomeIds.get(i) + ",";
			} else {
				s += this.genomeIds.get(i);
			}
		}
		s += ">";
		
		s += "\n";
		
		return s;
	}

	public static boolean containGeneFromSameGenome(SuperGene sg1, SuperGene sg2) {
		if (sg1 == null || sg2 == null) {
			if (sg1 == null && sg2 != null) System.out.println(sg2.getPanId());
			if (sg1 != null && sg2 == null) System.out.println(sg1.getPanId());
		}
		
		// Returns true as soon as the two groups share any genome ID.
		for (String s : sg1.getGenomeIDs()) {
			if (sg2.getGenomeIDs().contains(s)) return true;
		}
		
		return false;
	}

	public static boolean appropriateLengthRatioForMerge(SuperGene sg1, SuperGene sg2) {
		
		boolean appropriateLength = true;
		
		for(SuperGenomifiedGene q_ssg : sg1.getGenes()) {
			for(SuperGenomifiedGene h_ssg : sg2.getGenes()) {
				// The smaller of the two ratios is shorter/longer. For example, lengths 90 and 100
				// give 0.9, which must reach Parameters.overlapThreshold.
				double l1 = (double) q_ssg.getLength() / (double) h_ssg.getLength();
				double l2 = (double) h_ssg.getLength() / (double) q_ssg.getLength();
				double lengthRatio = Math.min(l1, l2); 
				
				appropriateLength = appropriateLength && lengthRatio >= Parameters.overlapThreshold;
				// The first failing pair ends the check. If either group has no genes, this
				// returns true.
				if (!appropriateLength) return false;
			}
		}
		
		return appropriateLength;
	}


	public static void mergeGroups(SuperGene sg1, SuperGene sg2) {
		
		sg1.getGenes().addAll(sg2.getGenes());
		
		sg1.getGenomeIDs().addAll(sg2.getGenomeIDs());
		
		// Every gene of the merged group is marked refined, so the output lines show them in
		// brackets.
		for (SuperGenomifiedGene ssg : sg1.getGenes()) ssg.setRefined(true);
		
		// The consensus is rebuilt because sg1 now holds sg2's genes as well.
		sg1.createConsensusDescription(Parameters.preferredGenome, null);
		sg1.createConsensusName(Parameters.preferredGenome, null);

		sg2 = null;
	}


	public void sort() {
		
		Collections.sort(this.genes);
		
	}


	public void considerParalogs() {
		LinkedList<SuperGenomifiedGene> sgg = new LinkedList<SuperGenomifiedGene>();
		LinkedList<SuperGenomifiedGene> sgg_mergedParalogs = new LinkedList<SuperGenomifiedGene>();
		
		LinkedList<String> new_ids = new LinkedList<String>();
		
		HashSet<String> usedIDs = new HashSet<String>();
				

		// Each distinct genome ID is handled once, in genomeIds order. All genes of that genome
		// collapse into the first one, which is changed in place. Genes whose genome ID is not in
		// genomeIds are dropped from the group.
		for (String id : genomeIds) {
			if (usedIDs.contains(id)) continue;
			
			usedIDs.add(id);
			new_ids.add(id);
			
			for (SuperGenomifiedGene g : genes) {
				if (g.getGenomeID().equalsIgnoreCase(id)) sgg.add(g);
			}
			
			if (sgg.size() > 1) {
				SuperGenomifiedGene tmp;
				SuperGenomifiedGene merged = sgg.get(0);
				
				for (int i = 1; i < sgg.size(); i++) {
					tmp = sgg.get(i);
					
					// For example, paralogs "a" and "b" in one genome become a single gene with ID
					// "a|b"; the descriptions are joined the same way.
					merged.setID(merged.getId() + "|" + tmp.getId());
					merged.setDescription(merged.getDescription() + "|" + tmp.getDescription());
				}
				
				sgg = new LinkedList<SuperGenomifiedGene>();
				sgg_mergedParalogs.add(merged);
			} else {
				sgg_mergedParalogs.addAll(sgg);
				sgg = new LinkedList<SuperGenomifiedGene>();
			}
		}
		
		
		this.genes = sgg_mergedParalogs;
		this.genomeIds = new_ids;
		
		// The group's coordinates, IDs and origins are recomputed from the reduced gene list.
		this.setAttributes();
	}


	/**
	 * The representative is chosen once and then reused on later calls.
	 */
	public SuperGenomifiedGene getRepresentative() {
		if (this.representative == null) return createRepresentative();
		else return this.representative;
	}

	public SuperGenomifiedGene createRepresentative() {
		// The fixed seed makes the choice repeatable for the same gene list in the same order. An
		// empty gene list makes nextInt throw.
		Random rand = new Random(777);
		
		this.representative = this.genes.get(rand.nextInt(this.genes.size()));
		
		return this.representative;
	}

	
}
