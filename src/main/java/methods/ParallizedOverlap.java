/*
 * Builds pan-genome super genes from per-genome gene annotations that have been placed in a shared
 * super-genome coordinate system. The constructor converts every genome's genes into super-genome
 * coordinates, links and sorts them, and converts each genome sequence the same way.
 * predictOverlappingOrthologiesPARALLEL then runs three phases. First, threads compare every pair
 * of genomes and record overlapping gene pairs in overlappingMap. Next, threads turn connected
 * sets in that map into overlapping groups or single-gene orphans, with over-long genes set aside.
 * Last, an executor derives ortholog super genes per group, and these are stored in the PanGenome,
 * annotated and given ids.
 */
package methods;

import datastructure.Gene;
import datastructure.PanGenome;
import datastructure.SuperGene;
import datastructure.SuperGenomifiedGene;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import main.Initializer;
import main.Parameters;

import bridaRo.OverlappingGroup;

import ixreno.SuperIdDistributor;

public class ParallizedOverlap {
    /**
     * Static, so the constructor's assignment to Initializer.out changes the stream for every
     * instance; most progress messages go here, though a few lines print straight to System.out.
     */
    public static PrintStream out = System.out;

    private PanGenome panG;
    private Map<String,List<SuperGenomifiedGene>> superAnnotationMap;
    /**
     * Adjacency of overlapping genes from different genomes, filled in both directions by
     * addToOverlappingMap; a gene with no key overlaps nothing and becomes an orphan.
     */
    private Map<SuperGenomifiedGene,LinkedList<SuperGenomifiedGene>> overlappingMap = new HashMap<SuperGenomifiedGene,LinkedList<SuperGenomifiedGene>>();
    private Map<String,String> superGenomeMap;
    /**
     * Genes longer than Parameters.maximumGeneSize; being a set, a gene added both by the
     * constructor and by the grouping phase is kept once, and each becomes its own one-gene group.
     */
    private HashSet<SuperGenomifiedGene> bigGenes = new HashSet<SuperGenomifiedGene>();


    public ParallizedOverlap(PanGenome panG) throws InterruptedException {
        this.out = Initializer.out;
        this.panG = panG;
        // Takes the sequential branch and sorts each genome's list, which the sweep in
        // findOverlappingGenesBetweenGenomes relies on.
        superAnnotationMap = createSuperAnnotationMap(true,true);
        superGenomeMap = createSuperGenomeMap();
    }

    public void predictOverlappingOrthologiesPARALLEL() throws InterruptedException{

        // One list per genome in the map's iteration order, addressed by index through Tupel; ssgs
        // flattens all genes as the seed queue for grouping.
        LinkedList<List<SuperGenomifiedGene>> superGenomifiedGenes = new LinkedList<List<SuperGenomifiedGene>>();
        List<SuperGenomifiedGene> ssgs = new LinkedList<SuperGenomifiedGene>();
        for (List<SuperGenomifiedGene> g : superAnnotationMap.values()){
            superGenomifiedGenes.add(g);
            for (SuperGenomifiedGene sg : g){
                ssgs.add(sg);
            }
        }


        LinkedList<Tupel> tupel = new LinkedList<Tupel>();

        out.println("Calculate pairwise gene overlapp between genomes");
        // Enumerates each unordered genome pair once; for 4 genomes this gives the 6 pairs
        // (0,1),(0,2),(0,3),(1,2),(1,3),(2,3).
        for (int i = 0; i < superGenomifiedGenes.size(); i++ )
            for (int j = i+1; j < superGenomifiedGenes.size(); j++ ){
                tupel.add(new Tupel(i,j));
            }
        // A single task object is shared by all threads, so they drain the same pair queue and
        // share its progress state.
        MyRunnableGeneOverlap geneOverlapTask = new MyRunnableGeneOverlap(tupel,superGenomifiedGenes);
        // Thread count is capped by the number of genomes rather than pairs; with no genomes no
        // thread starts and the queue stays empty.
        Thread[] threadPool = new Thread[Math.min(Parameters.threads,superGenomifiedGenes.size())];
        for (int j = 0; j < threadPool.length;j++){
            threadPool[j] = new Thread(geneOverlapTask);
            threadPool[j].start();
        }
        for (int j = 0; j< threadPool.length;j++){
            threadPool[j].join();
        }
        threadPool = null;

        out.println("Calculating sets of overlapping genes");
        List<OverlappingGroup> ovgs = new LinkedList<OverlappingGroup>();
        List<SuperGene> orphans = new LinkedList<SuperGene>();
        // Shared by all threads as well; ovgs is passed in and read back from createOVG.ovg, which
        // holds the same list after every thread has joined.
        MyRunnableCreateOverlappingGroups createOVG = new MyRunnableCreateOverlappingGroups(ssgs,ovgs,orphans);
        threadPool = new Thread[Parameters.threads];
        for (int j = 0; j < threadPool.length; j++){
            threadPool[j] = new Thread(createOVG);
            threadPool[j].start();
        }
        for (int j = 0; j< threadPool.length;j++){
            threadPool[j].join();
        }
        threadPool = null;
        ovgs = createOVG.ovg;


        // Each over-long gene becomes a one-gene group added without an adjacency list, so it is
        // processed like the other groups below.
        for (SuperGenomifiedGene ssg : bigGenes){
            OverlappingGroup bigOVG = new OverlappingGroup(superGenomeMap,panG.getSuperG(),Parameters.overlapThreshold,Parameters.distanceThreshold);
            bigOVG.addGene(ssg,ssg.getGenomeID());
            ovgs.add(bigOVG);
        }

        out.println("Creating SuperGenes");

        List<SuperGene> tmp_sg = new LinkedList<SuperGene>();
        final List<MyRunnableOrthoCalc> objectsOVG = new ArrayList<MyRunnableOrthoCalc>();
        System.out.println("Number of Overlapping gene groups:\t" + ovgs.size());
        for (OverlappingGroup group : ovgs){
            MyRunnableOrthoCalc mroc = new MyRunnableOrthoCalc(group);
            objectsOVG.add(mroc);
        }
        // Each callable runs its task and returns the task itself, so results are read with
        // getResults once invokeAll finishes.
        List<Callable<MyRunnableOrthoCalc>> tasksOrthoCalc = new ArrayList<Callable<MyRunnableOrthoCalc>>();
        for (final MyRunnableOrthoCalc object : objectsOVG) {
            Callable<MyRunnableOrthoCalc> orthoTask = new Callable<MyRunnableOrthoCalc>() {
                @Override
                public MyRunnableOrthoCalc call() throws Exception {
                    object.run();
                    return object;
                }
            };
            tasksOrthoCalc.add(orthoTask);
        }
        ExecutorService exec = Executors.newFixedThreadPool(Parameters.threads);

        try {
            // invokeAll blocks until every task has ended and returns futures in task order, so
            // tmp_sg follows the order of ovgs; a task that threw is only logged and contributes
            // no super genes.
            List<Future<MyRunnableOrthoCalc>> results = exec.invokeAll(tasksOrthoCalc);
            for (Future<MyRunnableOrthoCalc> fr : results) {
                try {
                    tmp_sg.addAll(fr.get().getResults());
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }
        finally {
            // Shutting down in finally ends the pool threads even when invokeAll is interrupted.
            exec.shutdown();
        }
        System.out.println("done.");
        // Order matters: ortholog results replace the gene list, orphans are appended, mappability
        // handling runs, and only then are attributes and consensus texts set on every super gene.
        panG.setSuperGenes(tmp_sg);
        panG.getSuperGenes().addAll(createOVG.orphans);
        panG.handleMappabilityIssuedGenes();
        for (SuperGene sg : panG.getSuperGenes()){
            sg.setAttributes();
            addOrthologsToOutput(sg);
        }

        // getAllOrthologs(true) sorts the PanGenome's own list in place, so the distributor and
        // the setter both receive that same sorted list.
        SuperIdDistributor distributor = new SuperIdDistributor(getAllOrthologs(true), panG.getGenomeMap(), panG.getAnnotationMap(), panG.getSuperG(), Parameters.prefix);
        distributor.setSuperGenes(getAllOrthologs(true));
        distributor.distributeIds();
        out.println("Done!");

    }

    /**
     * Pair of indices into the per-genome list built in predictOverlappingOrthologiesPARALLEL.
     */
    private class Tupel {
        int first;
        int second;

        Tupel(int i, int j){
            first = i;
            second = j;
        }
    }

    /**
     * Worker that takes genome pairs from the shared queue while holding its lock and compares
     * them outside the lock, so several pairs are compared at once.
     */
    private class MyRunnableGeneOverlap implements Runnable{

        LinkedList<Tupel> input;
        LinkedList<List<SuperGenomifiedGene>> genes;
        int total;
        /**
         * Records which 5 % steps were already printed, so each step is reported once.
         */
        HashSet<Integer> outPutSet = new HashSet<Integer>();
        public MyRunnableGeneOverlap(LinkedList<Tupel> input,LinkedList<List<SuperGenomifiedGene>> g){
            this.input = input;
            genes = g;
            total = input.size();
        }

        @Override
        public void run() {
            Tupel tmp;
            long time = System.currentTimeMillis();

            // The size check outside the lock is repeated inside it; a thread that finds the queue
            // emptied by another thread returns from the else branch.
            while (input.size() > 0) {
                synchronized (input) {
                    if (input.size() > 0) {
                        tmp = input.getFirst();
                        input.removeFirst();
                        long duration = System.currentTimeMillis() - time;
                        // progress is reported in steps of 5 %
                        if (duration > 1 && total / 20 > 0 && (total - input.size()) % (total / 20) < 100 && !outPutSet.contains((total - input.size()) / (total / 20))) {
                            // Example: with 200 pairs the step is 10, so once 30 pairs have been
                            // taken, 30 / 10 = 3 and "15 %" is printed; with fewer than 20 pairs
                            // the step is 0 and the guard above suppresses progress output.
                            out.println(((total - input.size()) / (total / 20) * 5) + " % calculated.  Used time: " + TimeUnit.MILLISECONDS.toSeconds(duration) + " seconds (" + TimeUnit.MILLISECONDS.toMinutes(duration) + " minutes).");
                            outPutSet.add((total - input.size()) / (total / 20));
                        }
                    }else {
                        return;
                    }
                }
                if (tmp != null)
                    findOverlappingGenesBetweenGenomes(genes.get(tmp.first), genes.get(tmp.second));
            }
        }


    }

    /**
     * Sweep over two position-sorted gene lists; tmp is where scanning of g2 starts for the next
     * g1 gene. Each non-overlapping g2 gene that does not start after ssg's end advances tmp, so
     * later g1 genes skip it, and the scan for ssg stops at the first g2 gene starting after ssg's
     * end. Example: ssg at 100..200 against g2 genes at 10..50, 150..300 and 400..500. If
     * geneOverlap treats only the middle one as overlapping, the first advances tmp to 1, the
     * second is recorded, and the third breaks the loop.
     */
    private void findOverlappingGenesBetweenGenomes(List<SuperGenomifiedGene> g1, List<SuperGenomifiedGene> g2){

        int tmp = 0;

        for(SuperGenomifiedGene ssg : g1){
            for (int i = tmp; i < g2.size(); i++){
                if (SuperGenomifiedGene.geneOverlap(ssg,g2.get(i))){
                    addToOverlappingMap(ssg,g2.get(i));
                }else {
                    // STOP if g2 starts AFTER g1 ends
                    if (ssg.getEnd() < g2.get(i).getStart()){
                        break;
                    }
                    tmp++;
                }
            }
        }
    }

    /**
     * The method itself locks this instance; both directions are stored, which keeps the map
     * symmetric, as the grouping phase checks. Each genome pair is compared once, so an
     * overlapping gene pair is normally added once per direction.
     */
    private synchronized void addToOverlappingMap(SuperGenomifiedGene ssg1, SuperGenomifiedGene ssg2){

        LinkedList<SuperGenomifiedGene> tmp_ssg;
        if (!overlappingMap.containsKey(ssg1)) {
            tmp_ssg = new LinkedList<SuperGenomifiedGene>();
            tmp_ssg.add(ssg2);
            synchronized (overlappingMap) {
                overlappingMap.put(ssg1, tmp_ssg);
            }
        }else {
            synchronized (overlappingMap){
                tmp_ssg = overlappingMap.get(ssg1);
                tmp_ssg.add(ssg2);
            }
        }
        if (!overlappingMap.containsKey(ssg2)){
            tmp_ssg = new LinkedList<SuperGenomifiedGene>();
            tmp_ssg.add(ssg1);
            synchronized (overlappingMap) {
                overlappingMap.put(ssg2, tmp_ssg);
            }
        }else {
            synchronized (overlappingMap){
                tmp_ssg = overlappingMap.get(ssg2);
                tmp_ssg.add(ssg1);
            }
        }

    }

    /**
     * Worker that seeds groups from a shared copy of all genes. usedGenes marks genes already
     * seeded or reached as a neighbour, so other threads skip them. inOVG holds the genes of
     * accepted groups.
     */
    private class MyRunnableCreateOverlappingGroups implements Runnable{

        LinkedList<SuperGenomifiedGene> ssgs = new LinkedList<SuperGenomifiedGene>();
        List<OverlappingGroup> ovg;
        HashSet<SuperGenomifiedGene> usedGenes = new HashSet<SuperGenomifiedGene>();
        List<SuperGene> orphans;
        HashSet<SuperGenomifiedGene> inOVG = new HashSet<SuperGenomifiedGene>();

        public MyRunnableCreateOverlappingGroups(List<SuperGenomifiedGene> ssgs,List<OverlappingGroup> ovg,List<SuperGene> orphans){
            this.ovg = ovg;
            this.orphans = orphans;
            for (SuperGenomifiedGene s : ssgs){
                this.ssgs.add(s);
            }
        }

        public void run(){
            SuperGenomifiedGene ssg;
            while (ssgs.size() > 0) {
                synchronized (ssgs) {
                    if (ssgs.size() > 0) {
                        ssg = ssgs.getFirst();
                        ssgs.removeFirst();
                        synchronized (usedGenes) {
                            // Still holding the queue lock, skips seeds that are already used; if
                            // only used genes remain, the thread returns below.
                            while (usedGenes.contains(ssg)) {
                                if (ssgs.size() > 0) {
                                    ssg = ssgs.getFirst();
                                    ssgs.removeFirst();
                                }else {
                                    break;
                                }
                            }
                            if (usedGenes.contains(ssg)){
                                return;
                            }
                        }
                    }else {
                        return;
                    }
                }
                // Over-long seeds are only put into bigGenes and are neither marked used nor
                // grouped here; continue leaves the synchronized block and releases its lock.
                if (tooLong(ssg)){
                    synchronized (bigGenes) {
                        bigGenes.add(ssg);
                        continue;
                    }
                }
                synchronized (usedGenes) {
                    usedGenes.add(ssg);
                    // Marks the seed's direct neighbours used so no other thread seeds from them,
                    // and exits the process if a neighbour has no entry of its own, which the
                    // symmetric map should never allow.
                    if (overlappingMap.containsKey(ssg)) {
                        for (SuperGenomifiedGene s : overlappingMap.get(ssg)) {
                            if (overlappingMap.get(s) == null || overlappingMap.get(s).isEmpty()) {
                                out.println("Orphan in Adjacence List!");
                                System.exit(1);
                            }
                            usedGenes.add(s);
                        }
                    }
                }
                // A gene with no overlaps becomes a single orphan SuperGene carrying its own
                // coordinates, itself as the only member and its genome id.
                if (!overlappingMap.containsKey(ssg)) {
                    LinkedList<SuperGenomifiedGene> t_ssg = new LinkedList<SuperGenomifiedGene>();
                    t_ssg.add(ssg);
                    LinkedList<String> id_ssg = new LinkedList<String>();
                    id_ssg.add(ssg.getGenomeID());
                    SuperGene sg = new SuperGene(ssg.getSource(), ssg.getOrigin(),(ssg.getId()), ssg.getName(), ssg.getType(), ssg.getStart(), ssg.getEnd(), ssg.getStrand(), ssg.getDescription(), t_ssg, id_ssg);
                    synchronized (orphans) {
                        orphans.add(sg);
                        continue;
                    }
                }

                // Expands the seed to every gene reachable through overlaps.
                OverlappingGroup og = gatherGenesForOverlap(ssg);

                // Under the group lock, every gene of the new group is marked used; a group that
                // contains a gene already in inOVG is not added.
                synchronized (ovg) {
                    boolean toAdd = true;
                    for (SuperGenomifiedGene g :  og.getStartList()){
                         synchronized (usedGenes) {
                             usedGenes.add(g);
                         }
                        if (inOVG.contains(g)){ toAdd = false;break;}
                        inOVG.add(g);
                    }
                    if (toAdd) ovg.add(og);
                }
            }
        }
    }

    /**
     * Compares absolute coordinates in both directions, so either coordinate may be the larger.
     * Example: start 1000, end 7000 with a maximum of 5000 gives 6000 > 5000, which is too long; a
     * length exactly equal to the maximum is not.
     */
    private boolean tooLong(SuperGenomifiedGene sgg){
        if (    Math.abs(sgg.getStart()) - Math.abs(sgg.getEnd()) > Parameters.maximumGeneSize
                ||  Math.abs(sgg.getEnd()) - Math.abs(sgg.getStart()) > Parameters.maximumGeneSize ){
            return true;
        }else{
            return false;
        }
    }

    /**
     * True as soon as two of the gene's overlap partners come from the same genome.
     */
    private boolean overlapsToMuch(SuperGenomifiedGene sgg){
        LinkedList<SuperGenomifiedGene> overlaps = overlappingMap.get(sgg);
        HashSet<String> genomeIDs = new HashSet<String>();
        for (SuperGenomifiedGene g : overlaps){
            if (genomeIDs.contains(g.getGenomeID())) return true;
            genomeIDs.add(g.getGenomeID());
        }
        return false;
    }

    /**
     * Collects the connected set of genes around ssg, dropping over-long neighbours into bigGenes.
     * startList keeps discovery order, tmp_set prevents duplicates and checked_set marks genes
     * whose neighbours were already expanded.
     */
    private OverlappingGroup gatherGenesForOverlap(SuperGenomifiedGene ssg){

        OverlappingGroup ovg = new OverlappingGroup(superGenomeMap,panG.getSuperG(),Parameters.overlapThreshold,Parameters.distanceThreshold);
        LinkedList<SuperGenomifiedGene> startList = new LinkedList<SuperGenomifiedGene>();
        HashSet<SuperGenomifiedGene> tmp_set = new HashSet<SuperGenomifiedGene>();
        HashSet<SuperGenomifiedGene> checked_set = new HashSet<SuperGenomifiedGene>();
        // Read before the seed is added, so size starts at 0 and the loop below runs at least
        // once.
        int size = startList.size();
        startList.add(ssg);
        tmp_set.add(ssg);
        for (SuperGenomifiedGene s : overlappingMap.get(ssg)){
            if (tooLong(s)){
                synchronized (bigGenes){
                    bigGenes.add(s);
                    continue;
                }
            }
            startList.add(s);
            tmp_set.add(s);
        }
        checked_set.add(ssg);
        // Repeats until a pass adds nothing. Example: A overlaps B and B overlaps C. Seeding with
        // A puts A and B in the list; pass one expands B and adds C; pass two expands C, adds
        // nothing new, and the loop ends.
        while (size != startList.size()){

            size = startList.size();
            LinkedList<SuperGenomifiedGene> newGenes = new LinkedList<SuperGenomifiedGene>();
            for (SuperGenomifiedGene s : startList){
                if (checked_set.contains(s)) continue;
                for (SuperGenomifiedGene s_tmp : overlappingMap.get(s)){
                    if (tooLong(s_tmp)){
                        synchronized (bigGenes){
                            bigGenes.add(s_tmp);
                            continue;
                        }
                    }
                    newGenes.add(s_tmp);
                }
                checked_set.add(s);
            }
            for (SuperGenomifiedGene s_new : newGenes){
                if (tmp_set.contains(s_new)) continue;
                tmp_set.add(s_new);
                startList.add(s_new);
            }
        }
        for (SuperGenomifiedGene s : startList){
            // Each gene is added together with its own overlap list.
            ovg.addGene(s,s.getGenomeID(),overlappingMap.get(s));
        }
        return ovg;
    }

    /**
     * Threads drain the given group list, emptying it, and append the generated super genes to the
     * PanGenome's current list.
     */
    private void calculateSuperGenes(List<OverlappingGroup> ovgs) throws InterruptedException {
        MyRunnableOverlappingGroup task = new MyRunnableOverlappingGroup(panG.getSuperGenes(),ovgs);
        Thread[] threadPool = new Thread[Math.min(Parameters.threads,ovgs.size())];
        for (int j = 0; j < threadPool.length;j++){
            threadPool[j] = new Thread(task);
            threadPool[j].start();
        }
        for (int j = 0; j< threadPool.length;j++){
            threadPool[j].join();
        }
        threadPool = null;
    }

    /**
     * Same shared-queue pattern as the gene overlap worker, with one group taken per lock and
     * ortholog groups generated outside the lock.
     */
    private class MyRunnableOverlappingGroup implements Runnable {

        List<SuperGene> superGenes;
        List<OverlappingGroup> ovg;
        int size;
        HashSet<Integer> outPutSet = new HashSet<Integer>();
        public MyRunnableOverlappingGroup(List<SuperGene> superGenes,List<OverlappingGroup> ovg){
            this.superGenes =  superGenes;
            this.ovg = ovg;
            this.size = ovg.size();
        }

        @Override
        public void run() {
            OverlappingGroup tmp_ovg;
            long time = System.currentTimeMillis();
            if (ovg == null) {
                out.println("OVERLAPPING GROUPS NOT CREATED!");
                System.exit(1);
            }
            while(ovg.size() > 0){
                List<SuperGene> tmp_sg = new LinkedList<SuperGene>();
                synchronized (ovg){
                    if (ovg.size() > 0){
                        tmp_ovg = ovg.get(0);
                        ovg.remove(0);
                        long duration = System.currentTimeMillis() - time;
                        // Same 5 % step reporting as the overlap worker; with fewer than 20 groups
                        // nothing is printed.
                        if (size / 20 > 0 && (size - ovg.size()) % (size / 20) < 100 && duration > 0 && !outPutSet.contains((size-ovg.size())/(size/20))) {
                            out.println(((size - ovg.size()) / (size / 20)*5) + " % of all genes calculated. Used time: " + TimeUnit.MILLISECONDS.toSeconds(duration) + " seconds (" + TimeUnit.MILLISECONDS.toMinutes(duration) + " minutes).");
                            outPutSet.add((size-ovg.size())/(size/20));
                        }
                    }else{
                        return;
                    }
                }
                if (tmp_ovg != null)
                    tmp_sg = tmp_ovg.generateOrthologGroups();

                synchronized (superGenes){
                    superGenes.addAll(tmp_sg);
                }
            }
        }
    }

    private void addOrthologsToOutput(SuperGene o) {

        updateDescriptions(o);

    }

    /**
     * Builds the consensus description and then the consensus name, both preferring
     * Parameters.preferredGenome.
     */
    private void updateDescriptions(SuperGene o){

        o.createConsensusDescription(Parameters.preferredGenome,panG.getAnnotationMap());
        o.createConsensusName(Parameters.preferredGenome,panG.getAnnotationMap());

    }

    /**
     * With update false, threads convert whole genomes through MyRunnableSuperAnnotation.
     * Otherwise, genes are converted one by one, their consensus texts are copied, and those too
     * long are recorded. Both branches then link neighbours and may sort.
     */
    private Map<String,List<SuperGenomifiedGene>> createSuperAnnotationMap(boolean update, boolean sort) throws InterruptedException {

        int numberOfGenomes = panG.getGenomes().size();

        Map<String,List<SuperGenomifiedGene>> res = new HashMap<String, List<SuperGenomifiedGene>>();

        if (!update) {

            MyRunnableSuperAnnotation task = new MyRunnableSuperAnnotation(res, panG);
            Thread[] threadPool = new Thread[Math.min(Parameters.threads, numberOfGenomes)];
            for (int j = 0; j < threadPool.length; j++) {
                threadPool[j] = new Thread(task);
                threadPool[j].start();
            }
            for (int j = 0; j < threadPool.length; j++) {
                threadPool[j].join();
            }
            threadPool = null;
        }else {
            // Genomes are keyed by the strings "1".."n". Genes that cannot be mapped into the
            // super genome return null and are dropped. Over-long genes are recorded in bigGenes
            // but still stay in the list.
            for (int h = 1; h <= numberOfGenomes; h++) {
                String id = String.valueOf(h);
                List<SuperGenomifiedGene> geneList = new LinkedList<SuperGenomifiedGene>();
                for (Gene g : panG.getAnnotationMap().get(id)) {
                    SuperGenomifiedGene temp = panG.getSuperG().superGenomifyGeneToSuperGenomifiedGene(id, g, false);
                    if (temp == null) {
                        continue;
                    }
                    if (temp.getLength() > Parameters.maximumGeneSize){
                        bigGenes.add(temp);
                    }
                    if (temp != null) {
                        // Copies consensus texts from the source gene only when they are set.
                        if (!"".equals(g.getConsensusDescription())) {
                            temp.setConsensusDescription(g.getConsensusDescription());
                        }
                        if (!"".equals(g.getConsensusName())) {
                            temp.setConsensusName(g.getConsensusName());
                        }
                        geneList.add(temp);
                    }
                }
                res.put(id, geneList);
            }
        }
        // Neighbour links follow list order at this point, which is before the sort below.
        linkNeighboursGene(res);
        if (sort) {
            // Sorts each genome's list by the genes' natural order; missing or empty lists are
            // skipped, and a list containing null has its genome number printed first.
            for (int h = 1; h < res.size() + 1; h++) {
                if (!(!res.containsKey(String.valueOf(h)) || res.get(String.valueOf(h)).isEmpty())) {
                    if (res.get(String.valueOf(h)).contains(null)) {
                        out.println(h);
                    }
                    Collections.sort(res.get(String.valueOf(h)));
                }
            }
        }
        out.println("Created the SuperAnnotationMap");
        return res;
    }

    /**
     * On the '+' strand, next is the following list entry; on any other strand the direction is
     * reversed. Example: for list [a,b,c] with b on '-', b's next is a and its previous is c.
     */
    private void linkNeighboursGene(Map<String,List<SuperGenomifiedGene>> annotationMap){
        for (int h = 1; h <= panG.getAnnotationMap().size(); h++){
            List<SuperGenomifiedGene> list = annotationMap.get(String.valueOf(h));
            for (int i = 0; i < list.size(); i++){
                SuperGenomifiedGene current = list.get(i);
                if (current.getGeneStrand() == '+'){
                    if (i != list.size()-1){
                        current.setNextGene(list.get(i+1));
                    }
                    if (i!=0){
                        current.setPreviousGene(list.get(i-1));
                    }
                }else{
                    if (i != 0){
                        current.setNextGene(list.get(i-1));
                    }
                    if (i != list.size()-1){
                        current.setPreviousGene(list.get(i+1));
                    }
                }
            }
        }
    }

    /**
     * Threads share tmp_id as a counter; each reads and advances it under the annotation map lock,
     * converts that genome outside the lock, and stores the result under the result lock.
     */
    private class MyRunnableSuperAnnotation implements Runnable{

        Map<String,List<SuperGenomifiedGene>> result;
        PanGenome panG;
        int ids;
        int tmp_id = 1;

        public MyRunnableSuperAnnotation(Map<String,List<SuperGenomifiedGene>> res, PanGenome panG){
            this.result = res;
            ids = panG.getGenomes().size();
            this.panG = panG;
        }

        @Override
        public void run() {
            String id;
            List<Gene> tmp_genes;
            List<SuperGenomifiedGene> tmp_ssg;

            while ( tmp_id <= ids ) {
                synchronized (panG.getAnnotationMap()){
                    id = String.valueOf(tmp_id);
                    tmp_genes = panG.getAnnotationMap().get(id);
                    tmp_id++;
                }
                tmp_ssg = panG.getSuperG().superGenomifyGenesToSuperGenomifiedGenes(id, tmp_genes, false);
                synchronized (result){
                    result.put(id,tmp_ssg);
                }
            }
        }
    }

    /**
     * Maps each genome id to its sequence converted into super-genome coordinates; every
     * OverlappingGroup receives this map.
     */
    private Map<String,String> createSuperGenomeMap(){

        int numberOfGenomes = panG.getGenomes().size();

        Map<String,String> result = new HashMap<String, String>();

        for (int h = 1; h <= numberOfGenomes; h++){
            String id = String.valueOf(h);
            result.put(id, panG.getSuperG().superGenomifyFASTA(id,panG.getGenomes().get(id).getSequence()));
        }

        return result;
    }

    /**
     * Sorts the PanGenome's list in place and returns that same list.
     */
    private List<SuperGene> getAllOrthologs(boolean sorted){

        if (sorted) {
            Collections.sort(panG.getSuperGenes());
        }

        return panG.getSuperGenes();
    }

    /**
     * Threads drain the given list, emptying it, and refresh attributes and descriptions of each
     * super gene.
     */
    private void updateAllSuperGenes(LinkedList<SuperGene> sg) throws InterruptedException {
        MyRunnableUpdateSuperGenes task = new MyRunnableUpdateSuperGenes(sg);
        Thread[] threadPool = new Thread[Math.min(Parameters.threads,sg.size())];
        for (int j = 0; j < threadPool.length; j++){
            threadPool[j] = new Thread(task);
            threadPool[j].start();
        }
        for (int j = 0; j < threadPool.length; j++){
            threadPool[j].join();
        }
        threadPool = null;
    }

    private class MyRunnableUpdateSuperGenes implements Runnable{
        LinkedList<SuperGene> sg;

        public MyRunnableUpdateSuperGenes(LinkedList<SuperGene> sg){
            this.sg = sg;
        }

        @Override
        public void run() {
            SuperGene tmp;

            while (sg.size() > 0) {
                synchronized (sg) {
                    if (sg.size() > 0) {
                        tmp = sg.getFirst();
                        sg.removeFirst();
                    }else {
                        return;
                    }
                }
                if (tmp != null) {
                    tmp.setAttributes();
                    updateDescriptions(tmp);
                }
            }
        }
    }

    /**
     * Copies the input into its own ArrayList, so draining it with remove(0) leaves the caller's
     * list untouched.
     */
    private class MyRunnableGroupUpdater implements Runnable{

        List<SuperGene> sgs;
        public MyRunnableGroupUpdater(List<SuperGene> sgs){
            this.sgs = new ArrayList<SuperGene>(sgs.size());
            this.sgs.addAll(sgs);
        }

        @Override
        public void run() {
            SuperGene sg;
            while (sgs.size() > 0) {
                synchronized (sgs) {
                    if (sgs.size() > 0) {
                        sg = sgs.get(0);
                        sgs.remove(0);
                    }else {
                        return;
                    }
                }
                if (sg != null) {
                    sg.setAttributes();
                    addOrthologsToOutput(sg);
                }
            }
        }
    }

    /**
     * Holds one group and its generated super genes; getResults returns null until run has
     * finished.
     */
    private static class MyRunnableOrthoCalc implements Runnable {
        OverlappingGroup ovg;
        List<SuperGene> sg;

        public MyRunnableOrthoCalc(OverlappingGroup ovg)
        {
            this.ovg = ovg;
        }

        public List<SuperGene> getResults() {
            return sg;
        }

        @Override
        public void run() {
               sg = ovg.generateOrthologGroups();
        }
    }
}
