/*
 * Merges pan-genome groups (SuperGene) using BLAST hits between their genes. Each public entry
 * point builds a BlastConnection and reads its map from query gene to hit list. The representative
 * variants then filter and sort those lists in parallel and repeatedly merge a query's group with
 * the group of a reciprocally hitting gene. performRefinement instead moves single-gene groups
 * into a hit group. Every merged-away group goes into removeList, which is shared by all these
 * steps and drained from panG's group list at the end.
 */
package methods.refinement;

import datastructure.PanGenome;
import datastructure.SuperGene;
import datastructure.SuperGenomifiedGene;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import main.Config;
import main.Initializer;
import main.Parameters;

public class BlastBasedRefinement {


	private PrintStream out;
	private PanGenome panG;

	/**
	 * Hit list per query gene; filterBlastHits prunes and reorders these lists in place, and the
	 * merge steps read them afterwards.
	 */
	private HashMap<SuperGenomifiedGene, LinkedList<BlastHit>> adjacenceBlastHitMap;
	private LinkedList<SuperGenomifiedGene> query_list;

  /**
   * Filled only in performRefinement, where each query taken from the map is added before its
   * orphan refinement.
   */
  private HashSet<SuperGenomifiedGene> refinedGenes = new HashSet<SuperGenomifiedGene>(); 

  /**
   * Groups absorbed into another group; the list is never cleared, so it accumulates across passes
   * and entry points.
   */
  private LinkedList<SuperGene> removeList = new LinkedList<SuperGene>(); 
  /**
   * Keyed by the surviving group's id; lists the groups merged into it by
   * refineBestBiDirectionalGroups.
   */
  private HashMap<String,LinkedList<SuperGene>> mergeMap = new HashMap<String, LinkedList<SuperGene>>();
  private int localRefinementWindow;


	public BlastBasedRefinement(PanGenome panG){
		this.out = Initializer.out;
		this.panG = panG;
    this.localRefinementWindow = Config.getRefinementWindowSize();
  }



  /**
   * Differs from the DNA variant only in the third BlastConnection argument; removal of absorbed
   * groups happens after all merging so the group list is not changed mid-refinement.
   */
  public void performRepresentativeRefinementProtein() throws Exception {
    //Start Blast:
    BlastConnection blastSearch = new BlastConnection(panG, true, true);

    adjacenceBlastHitMap = blastSearch.getAdjacenceBlastHitMap();
    query_list = blastSearch.getQueryList();

    this.refineBestBiDirectionalGroups();

    //Remove old groups
    for(SuperGene sg : removeList) panG.getSuperGenes().remove(sg);
  }


  public void performRepresentativeRefinementDNA() throws Exception{

    //Start Blast:
    BlastConnection blastSearch = new BlastConnection(panG, true, false);

    adjacenceBlastHitMap = blastSearch.getAdjacenceBlastHitMap();
    query_list = blastSearch.getQueryList();

    this.refineBestBiDirectionalGroups();

    //Remove old groups
    for(SuperGene sg : removeList) panG.getSuperGenes().remove(sg);

  }


  /**
   * Unlike the representative variants, this reads no query list and runs refineOrphans on every
   * gene key of the hit map.
   */
  public void performRefinement() throws Exception{

		out.println("Creating FASTA Files for BLAST");
		BlastConnection blastSearch = new BlastConnection(panG, false, false);

		adjacenceBlastHitMap = blastSearch.getAdjacenceBlastHitMap();

		out.println("Refinement of orphan genes");
		for(SuperGenomifiedGene q : adjacenceBlastHitMap.keySet()){
			if(!refinedGenes.contains(q)){
				refinedGenes.add(q);
        refineOrphans(q, adjacenceBlastHitMap.get(q));
      }
		}
		//Remove old groups
		for(SuperGene sg : removeList) panG.getSuperGenes().remove(sg);
		out.println("Refinement of orphan genes finished!");
	}

  private void filterBlastHits(){
    // The copy is drained by the worker threads, which leaves query_list intact for the merge loop
    // that follows.
    LinkedList<SuperGenomifiedGene> queryL = new LinkedList<SuperGenomifiedGene>();
    for(SuperGenomifiedGene ssg : query_list) queryL.add(ssg);

    // Threads: filter and sort the hits of every query
    MyRunnablefilterBlastHits parallelFilter = new MyRunnablefilterBlastHits(adjacenceBlastHitMap,queryL,
            panG.getSuperGenes(),panG.getSuperGeneMap(), localRefinementWindow);
    // One thread per query at most; with an empty query list no thread is started and the hit
    // lists stay unsorted.
    Thread[] threadPool = new Thread[Math.min(Parameters.threads, query_list.size())];

    for (int j = 0; j < threadPool.length; j++) {
      // All threads share one Runnable and therefore one work queue.
      threadPool[j] = new Thread(parallelFilter);
      threadPool[j].start();
    }
    for (int j = 0; j < threadPool.length; j++) {
      try {
        // An interrupted join is only printed, and the remaining threads are still joined.
        threadPool[j].join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    threadPool = null;

  }





  /**
   * Worker that takes queries one at a time from a shared list, drops hits that fail the identity
   * or overlap test, and sorts the survivors in descending natural order.
   */
  private class MyRunnablefilterBlastHits implements Runnable {

    private HashMap<SuperGenomifiedGene, LinkedList<BlastHit>> adjacenceBlastHitMap;
    private LinkedList<SuperGenomifiedGene> query_list;
    private List<SuperGene> pan_genes;
    private HashMap<String, SuperGene> superGeneMap;
    private int windowSize;

    public MyRunnablefilterBlastHits(HashMap<SuperGenomifiedGene, LinkedList<BlastHit>> adjacenceBlastHitMap,
                                     LinkedList<SuperGenomifiedGene> query_list, List<SuperGene> pan_genes, HashMap<String, SuperGene> superGeneMap, int windowSize){
      this.adjacenceBlastHitMap = adjacenceBlastHitMap;
      this.query_list = query_list;
      this.pan_genes = pan_genes;
      this.superGeneMap = superGeneMap;
      this.windowSize = windowSize;
    }


    @Override
    public void run() {

      // This unlocked size check can race with other workers, so emptiness is checked again under
      // the lock before removing.
      while(query_list.size() > 0){

        SuperGenomifiedGene query;
        synchronized (query_list){
          if(query_list.size() > 0) {
            query = query_list.getFirst();
            query_list.removeFirst();
          }
          else {
            break;
          }
        }

        SuperGene sg_query = superGeneMap.get(query.getPanId());
        pan_genes.indexOf(sg_query);

        // Each query is taken by exactly one worker, so only that worker edits this list.
        LinkedList<BlastHit> hitList = adjacenceBlastHitMap.get(query);
        LinkedList<BlastHit> unsuitedHits = new LinkedList<BlastHit>();

        for(BlastHit hit : hitList){

          //Skip hits within the query's own group
          if(hit.getHit().getPanId().equals(query.getPanId())){
            unsuitedHits.add(hit);
            continue;
          }

          //This is the real seqID calculation
          int hit_length = hit.getHit().getLength();
          // Length comes from the query group's representative, not from the query gene itself.
          int query_length = sg_query.getRepresentative().getLength();
          int align_length = hit.getAlignment_length();
          // Example: hit 120, query 100, alignment 90, mismatch 9 gives 1 - (81 + 40) / 130, about
          // 0.069.
          double seq_id = 1.0 -
              ((double)(align_length - hit.getMismatch() + (hit_length+query_length-2*align_length)) / ((double)hit_length + query_length - align_length));


          int max_length = Math.max(hit_length,query_length);
          // A hit is kept only if seq_id is at most distanceThreshold and the alignment reaches
          // max_length times overlapThreshold. For example, with a threshold of 0.75, an alignment
          // of 90 against a max_length of 120 just passes.
          if( !(seq_id > Parameters.distanceThreshold) && !(hit.getAlignment_length() < max_length*Parameters.overlapThreshold)){
            continue;
          }

          unsuitedHits.add(hit);
        }

        //Remove bad Hits
        for(BlastHit hit : unsuitedHits){
          //Remove Blast Hit
          hitList.remove(hit);
        }
        // After reversing, the first element is the greatest by BlastHit's ordering; the merge
        // loop relies on this when it picks the first usable hit.
        Collections.sort(hitList);
        Collections.reverse(hitList);


      }

    }
  }


  /**
   * Repeats merge passes until a pass leaves the number of groups unchanged.
   */
  private void refineBestBiDirectionalGroups(){

    //Filter all blast hits
    filterBlastHits();

    //sort queries
    Collections.sort(query_list);


    int previousNumberOfGroups = panG.getSuperGenes().size();
    // Starting at 0 forces a first pass whenever at least one group exists.
    int newNumberofGroups = 0;
    while(previousNumberOfGroups != newNumberofGroups) {
      previousNumberOfGroups = panG.getSuperGenes().size();

      // Reset per pass, so a group takes part in at most one merge per pass, either as absorber or
      // as absorbed.
      HashSet<SuperGene> refinedGroups = new HashSet<>();
      for (SuperGenomifiedGene query : query_list) {

        SuperGene sg_query = panG.getSuperGeneMap().get(query.getPanId());
        LinkedList<BlastHit> hits = adjacenceBlastHitMap.get(query);
        if (refinedGroups.contains(sg_query) || hits.size() == 0) continue;

        BlastHit hit = null;

        // Takes the first hit, in sorted order, whose group is neither used in this pass nor
        // already removed.
        for (int i = 0; i < hits.size(); i++) {
          BlastHit unused_hit = hits.get(i);
          SuperGene hit_sg = panG.getSuperGeneMap().get(unused_hit.getHit().getPanId());
          if (refinedGroups.contains(hit_sg)) continue;
          if (removeList.contains(hit_sg)) continue;
          hit = unused_hit;
          break;
        }

        //Filter candidates
        if (hit == null || hits.size() == 0 || !containsHit(sg_query, hit)) continue;

        // Merging requires, via containsHit, that the hit gene's own list points back into the
        // query's group.
        SuperGene sg_hit = panG.getSuperGeneMap().get(hit.getHit().getPanId());

        if (refinedGroups.contains(sg_query) || refinedGroups.contains(sg_hit) || sg_query == null || sg_hit == null)
          continue;

        SuperGene.mergeGroups(sg_query, sg_hit);
        refinedGroups.add(sg_hit);
        removeList.add(sg_hit);

        if (!mergeMap.containsKey(sg_query.getId())) {
          LinkedList<SuperGene> tmp = new LinkedList<SuperGene>();
          tmp.add(sg_hit);
          mergeMap.put(sg_query.getId(), tmp);
        }
        // On the first merge into a group, sg_hit is placed in the new list and then added again
        // here.
        mergeMap.get(sg_query.getId()).add(sg_hit);
      }

      //Remove old groups
      for (SuperGene sg : removeList) {
        // Dropping the representative from query_list stops later passes from visiting removed
        // groups; removing entries already gone from earlier passes does nothing.
        panG.getSuperGenes().remove(sg);
        query_list.remove(sg.getRepresentative());
      }
      newNumberofGroups = panG.getSuperGenes().size();
    }

  }

	/**
	 * True when the top entry of the hit gene's sorted list is a gene with the same id as ssg.
	 */
	private boolean isBestBidirectionalHit(SuperGenomifiedGene ssg, BlastHit hit){

    if(adjacenceBlastHitMap.get(hit.getHit())==null) {
      System.out.println(hit.getHit().toString());
      return false;
    }
    if(adjacenceBlastHitMap.get(hit.getHit()).size()==0) return false;
		SuperGenomifiedGene reverseHit = adjacenceBlastHitMap.get(hit.getHit()).getFirst().getHit();

		return ssg.getId().equals(reverseHit.getId());

	}

  /**
   * Reciprocity test at group level: any entry of the hit gene's list whose gene carries ssg's pan
   * id counts, not only the top one.
   */
  private boolean containsHit(SuperGene ssg, BlastHit hit){

    if(adjacenceBlastHitMap.get(hit.getHit())==null) {
      System.out.println(hit.getHit().toString());
      return false;
    }
    if(adjacenceBlastHitMap.get(hit.getHit()).size()==0) return false;
    LinkedList<BlastHit> reversedHits = adjacenceBlastHitMap.get(hit.getHit());
    SuperGenomifiedGene reverseHit;
    for(BlastHit h : reversedHits){
      reverseHit = h.getHit();
      if(ssg.getPanId().equals(reverseHit.getPanId())) return true;
    }

    return false;
  }


  /**
   * Returns the reverse top hit when it matches ssg by id; otherwise returns null.
   */
  private SuperGenomifiedGene getBestBidirectionalHit(SuperGenomifiedGene ssg, BlastHit hit){

    if(adjacenceBlastHitMap.get(hit.getHit()).size()==0) return null;
    SuperGenomifiedGene reverseHit = adjacenceBlastHitMap.get(hit.getHit()).getFirst().getHit();

    if(ssg.getId().equals(reverseHit.getId())) return reverseHit;
    else return null;

  }


	private void refineGroups(SuperGenomifiedGene query, LinkedList<BlastHit> hits){


    //TODO: Checken ob nochmal BLASTSUCHE NOTWENDIG oder auf bestBlastHIts zugreifen
		String q_genomeID = query.getGenomeID();
		String q_panID = query.getPanId();
		SuperGenomifiedGene ssg_hit;

		SuperGene sg_query = panG.getSuperGeneMap().get(query.getPanId());
		LinkedList<BlastHit> candidates = new LinkedList<BlastHit>();
		for(BlastHit h : hits){

			//Exclude hits of SuperGene's own pangene
			if(h.getHit().getPanId().equals(q_panID)) continue;

			// A hit to a gene with the query's genome and id is recorded as a duplicate of the
			// query rather than kept as a candidate.
			if(h.getHit().getGenomeID().equals(q_genomeID) && h.getHit().getId().equals(query.getId())) {
        query.addDuplicate(h);
			} else {
				SuperGene sg_hit = panG.getSuperGeneMap().get(h.getHit().getPanId());

				//TODO: Filter this out before
				//Filter out if Query SuperGene contains ssg_hit genes from same genome
				if(SuperGene.containGeneFromSameGenome(sg_query, sg_hit)) continue;


				candidates.add(h);
			}
		}

		for(BlastHit s : candidates){
			ssg_hit = s.getHit();
			SuperGene hitSG = panG.getSuperGeneMap().get(ssg_hit.getPanId());

			// Starts true and is cleared by any gene pair whose length ratio is too small.
			boolean refineGroups = true;

			//Discard dissimilar hits
			if(s.getIdentity()<Parameters.distanceThreshold || SuperGene.containGeneFromSameGenome(sg_query, hitSG)){
				// The shared-genome check is repeated here because earlier merges in this loop may
				// have added genomes to sg_query.
				continue;
			}

			outerLoop:
			for(SuperGenomifiedGene h_ssg : hitSG.getGenes()){
				for(SuperGenomifiedGene q_ssg : sg_query.getGenes()){

					// The smaller of the two ratios is used, so 80 vs 100 gives 0.8 in either
					// order.
					double l1 = (double)q_ssg.getLength()/(double)h_ssg.getLength();
					double l2 = (double)h_ssg.getLength()/(double)q_ssg.getLength();
					double lengthRatio = Math.min(l1,l2);
					refineGroups = refineGroups && lengthRatio >= Parameters.overlapThreshold;

					if(!refineGroups) break outerLoop;

				}
			}
				if(refineGroups){
					SuperGene.mergeGroups(sg_query, hitSG);
          removeList.add(hitSG);
				}
		}
	}



  /**
   * Moves a single-gene query into the group of a hit when that group lacks the query's genome and
   * passes the length and identity tests.
   */
  private void refineOrphans(SuperGenomifiedGene query, LinkedList<BlastHit> hits){

    //TODO: Checken ob nochmal BLASTSUCHE NOTWENDIG oder auf bestBlastHIts zugreifen
    String q_genomeID = query.getGenomeID();
    String q_panID = query.getPanId();

    SuperGene sg_query = panG.getSuperGeneMap().get(query.getPanId());
    LinkedList<BlastHit> candidates = new LinkedList<BlastHit>();
    for(BlastHit h : hits){

      //Exclude hits of SuperGene's own pangene
      if(h.getHit().getPanId().equals(q_panID)) continue;

      // Same duplicate rule as refineGroups, but no shared-genome filter is applied at this stage.
      if(h.getHit().getGenomeID().equals(q_genomeID) && h.getHit().getId().equals(query.getId())) {
        query.addDuplicate(h);

      } else {
        candidates.add(h);
      }
    }


    for(BlastHit s : candidates){
      SuperGenomifiedGene ssg_hit = s.getHit();

      SuperGene hitSG = panG.getSuperGeneMap().get(ssg_hit.getPanId());

      //Check if hit SuperGene contains ssg genome
      if(hitSG.getGenomeIDs().contains(query.getGenomeID())) continue;
      // An orphan joins at most one group. The flag is set before the merge so later candidates
      // are skipped. A query whose group holds other genes, such as an orphan merged into it
      // earlier, stays there, since its whole old group is removed below.
      if(query.getRefined() || sg_query.getGenes().size() > 1) continue;

      boolean refineable = true;

      outerLoop:
      for(SuperGenomifiedGene ssg_hit2 : hitSG.getGenes()){

          // Example: query 90 and member 120 give a ratio of 0.75; every member of hitSG must
          // pass.
          double l1 = (double)query.getLength()/(double)ssg_hit2.getLength();
          double l2 = (double)ssg_hit2.getLength()/(double)query.getLength();
          double lengthRatio = Math.min(l1,l2);
          refineable = refineable && lengthRatio >= Parameters.overlapThreshold;

          if(!refineable) break outerLoop;

      }

      //Merge ssg to SuperGene SG_hit
      if(refineable&&s.getIdentity()>=Parameters.distanceThreshold){
        // The gene is added directly to the hit group and relabelled with its pan id, so later
        // lookups by pan id resolve to hitSG.
        query.setRefined(true);
        hitSG.getGenes().add(query);
        hitSG.getGenomeIDs().add(query.getGenomeID());
        query.setPanId(hitSG.getPanId());

        //Remove old groups
        removeList.add(sg_query);
      }




    }

  }



}
