/*
 * Runs a pan-genome analysis from a config file given on the command line, or from a config map
 * supplied by the GUI. Each run creates the output directory, parses the alignment into a
 * SuperGenome, builds one Genome per configured sequence file and combines them into a PanGenome.
 * run then takes one of three paths: annotate when any genome lacks genes, load an overlapping
 * snapshot when one is configured, or find overlapping orthologs and write outputs, a snapshot and
 * the core XMFA. Optional refinement follows, then elapsed time. All methods print to the shared
 * static out, which must be non-null before run.
 */
package main;

import datastructure.Genome;
import datastructure.PanGenome;
import datastructure.SuperGene;

import gui.Mainwin;

import io.ExportPanGee;
import io.ImportPanGee;
import io.PanGenomeOutput;
import io.brariRia.IXMFAExporter;
import io.brariRia.XMFACore;
import io.brariRia.XMFADispensable;

import java.io.File;
import java.io.PrintStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ixreno.SuperGenome;
import ixreno.XmfaBlock;
import ixreno.XmfaParser;

public class Initializer {
	  public static PrintStream out = null;
	  public static String PanGeeInfo = "PanGee v0.1.1 beta  --  built 2019/07/09  --  http://pangee-lab.example\n\n";
	  
	  /**
	   * With arguments, the first is read as a config file and the run stays headless, defaulting
	   * output to System.out; with none, the window starts instead.
	   */
	  public static void main(String[] args) throws Exception {
		  
		  if (args.length != 0) {
			  Config.readConfigFile(args[0]);

			  Initializer init = new Initializer();
			  if(out == null){
				  out = System.out;
			  }
			  out.println(PanGeeInfo);
			  init.run();
		  } else {
			  Mainwin.main(args);
		  }
	
	  }
	  /**
	   * Config is set first because every Parameters value below is read back from it.
	   */
	  public static void runFromGUI(Map<String, String> config) throws Exception {
		  Config.setConfig(config);
		  // Parameters took the settings of the first run when it was first used; hand on this run's.
		  Parameters.overlapThreshold = Config.getDouble("overlap_threshold");
		  Parameters.distanceThreshold = Config.getDouble("distance_threshold");
		  Parameters.maximumGeneSize = Config.getInt("maximum_gene_size");
		  Parameters.prefix = Config.getString("prefix");
		  Parameters.preferredGenome = Config.getString("preferred_genome");
		  Parameters.threads = Config.getInt("threads");
		  Initializer init = new Initializer();
		  init.setOutputStream(GUIHandler.out);
		  init.run();
		  
	  }
	  
	  /**
	   * Writes the static field, so the stream applies to every instance and to the static
	   * helpers.
	   */
	  public void setOutputStream(PrintStream outstream){
		  out = outstream;
	  }
	  
	  public void run() throws Exception {
		   createDirectory();
		   long timeStart = System.currentTimeMillis();
		    
		    PanGenome panG = buildPanG(Config.getOutputDirectory());
		    
		    // Annotation takes priority: this path writes output but no snapshot or core XMFA.
		    if (annotationNeeded(panG))
		    {
		      out.println("Start annotating Genomes");
		      panG.annotateGenomes();
		      out.println("Transfering the annotation is finished!");
		      new PanGenomeOutput(Config.getOutputDirectory(), panG).writeAll();
		    } else if (Config.overlappingSuperGenesAvailable()){
		      panG = loadingSnapshot(Config.getOverlappingSnapShot(), panG);
		    }
		    else {
		      panG.findOverlappingOrthologs();
		      PanGenomeOutput pgo = new PanGenomeOutput(Config.getOutputDirectory(), panG);
		      pgo.writeAll();
		      savingSnapshot(Config.getOutputDirectory(), panG);
		      writeCoreGenomeXMFA(Config.getOutputDirectory(), panG);
		      out.println("All output was written to " + Config.getOutputDirectory());
		    }
		    
		    // Refinement works on whichever PanGenome the branch above left.
		    if (Config.performingRefinement())
		    	refine(Config.getOutputDirectory(), panG);

		    long timeStop = System.currentTimeMillis();
		    // The cast applies to the millisecond difference before dividing; for example 3725000
		    // ms gives sec 3725, hrs 1, min 125 / 60 = 2 and sec 3725 % 3600 % 60 = 5, printed as
		    // 1h2m5s.
		    int sec = (int)(timeStop - timeStart) / 1000;
		    int hrs = sec / 3600;
		    int min = sec % 3600 / 60;
		    sec %= 3600;
		    sec %= 60;
		    out.println("Time needed: " + hrs + "h" + min + "m" + sec + "s");
		    
		    out.println("Thank you for using PanGee!");
	  }
	  
	  /**
	   * Builds the PanGenome and exports the dispensable genes as multi-FASTA.
	   * @throws Exception
	   */
	  public void run2() throws Exception {
		   createDirectory();
		   long timeStart = System.currentTimeMillis();
		    
		    PanGenome panG = buildPanG(Config.getOutputDirectory());
		    XMFADispensable xmfaGenes = new XMFADispensable(panG);
		    xmfaGenes.exportXMFAasMultiFasta(Config.getOutputDirectory());
		    
		    long timeStop = System.currentTimeMillis();
		    int sec = (int)(timeStop - timeStart) / 1000;
		    int hrs = sec / 3600;
		    int min = sec % 3600 / 60;
		    sec %= 3600;
		    sec %= 60;
		    out.println("Time needed: " + hrs + "h" + min + "m" + sec + "s");
		    
		    out.println("Thank you for using PanGee!");
	  }
	  
	  /**
	   * Performs the refinement
	   * @param {@link String} outputDirectory
	   * @param {@link PanGenome} panG
	   * @throws Exception
	   */
	  private static void refine(String outputDirectory, PanGenome panG) throws Exception {
		  // Representatives are set before refinement runs by protein or DNA as configured;
		  // paralogs are then handled and the refined groups are written to a Refinement
		  // subfolder.
		  panG.setRepresentative();
		  
		  out.println("Performing refinement of SuperGenes");		  
		  int init_size = panG.getSuperGenes().size();
		  out.println("Initial number of SuperGene groups: " +init_size );
		  
		  if (Config.getRefinementTypeProtein()){
			  panG.superGenesBlastBasedRefinementProtein();
		  }else{
			  panG.superGenesBlastBasedRefinementDNA();
		  }
		  out.println("Final number of SuperGene groups: " + panG.getSuperGenes().size());
		  
		  panG.considerParalogs();
		  
		  out.println("Refinement of SuperGenes finished!");
		  // Plain concatenation, so outputDirectory needs a trailing separator: "out/" gives
		  // "out/Refinement/".
		  PanGenomeOutput pgo = new PanGenomeOutput(outputDirectory+"Refinement/", panG);
		  pgo.writeAll();
	  }
	  
	  /**
	   * Writes the core genome as XMFA to the outputDirectory.
	   * @param {@link String} outputDirectory
	   * @param {@link PanGenome} panG
	   * @throws Exception
	   */
	  private static void writeCoreGenomeXMFA(String outputDirectory, PanGenome panG) throws Exception {
		  IXMFAExporter export = new XMFACore(panG);
		  export.exportGenomeXMFA(outputDirectory);
	  }
	  
	  /**
	   * Writes the Snapshot to the outputDirectory.
	   * @param {@link String} outputDirectory 
	   * @param {@link PanGenome} panG
	   * @throws Exception
	   */
	  private static void savingSnapshot(String outputDirectory, PanGenome panG) throws Exception {
		  // The export target comes from Config rather than the parameter; run passes that same
		  // value, so the printed path matches.
		  ExportPanGee export = 
				  new ExportPanGee(Config.getOutputDirectory(), panG);
		  export.export();
		  out.println("Saving Snapshot to : " + outputDirectory);
	  }
	  
	  /**
	   * Load a Snapshot from the disk.
	   * @param {@link String} outputDirectory
	   * @param {@link PanGenome} panG
	   * @return {@link PanGenome}
	   * @throws Exception
	   */
	  private static PanGenome loadingSnapshot(String outputDirectory, PanGenome panG) throws Exception{
		  LinkedList<SuperGene> ls = new LinkedList<SuperGene>(); 
		  //deleting supergenes created in the buildSuperG
		  panG.setSuperGenes(ls);
		  	out.println("Reading Snapshot from: " + Config.getOverlappingSnapShot());
		    
		    //Import SavedPangenome
		    ImportPanGee importer =
		    		new ImportPanGee(Config.getOverlappingSnapShot(), panG);
		    		importer.importPanGee();
		    
		    // The importer's PanGenome is returned, so callers must use the return value rather
		    // than the argument.
		    panG = importer.getPanGee();
		    	// Sorts in place by SuperGene's natural ordering.
		    	Collections.sort(panG.getSuperGenes());
		    	
			return panG;
	  }
	  
	  /**
	   * True as soon as any genome has an empty gene list; with no genomes it is false.
	   */
	  private boolean annotationNeeded(PanGenome panG)
	  {
	    for (Genome g : panG.getGenomes().values()) {
	      if (g.getGenes().isEmpty())
	        return true;
	    }
	    return false;
	  }
	  
	  /**
	   * Parses the XMFA alignment and builds the SuperGenome with one positional ID per sequence
	   * file.
	   */
	  public SuperGenome buildSuperG() throws Exception {
		    String[] ids = new String[Config.getGenomeSequenceFiles().size()];
		    
		    // IDs are 1-based positional strings: three sequence files give {"1","2","3"}.
		    for (int id = 1; id <= ids.length; id++) {
		      ids[(id - 1)] = String.valueOf(id);
		    }

		    out.println("Reading alignment...");
		    List<XmfaBlock> alignmentBlocks = XmfaParser.parseXmfa(Config.getString("alignment"));
		    
		    out.println("Building IxreNo...");
		    SuperGenome superG = new SuperGenome(alignmentBlocks, ids);
		    return superG;
	  }
	  
	  public PanGenome buildPanG(String outputDirectory) throws Exception {
		    // The array is only used for its length; sequence and annotation files are looked up
		    // by Integer keys 1 to n, matching the IDs buildSuperG assigns.
		    String[] ids = new String[Config.getGenomeSequenceFiles().size()];
		    
		    SuperGenome superG = buildSuperG();
		    
		    List<Genome> genomes = new LinkedList<Genome>();
		    for (int id = 1; id <= ids.length; id++) {
		      genomes.add(buildGenome(String.valueOf(id), 
		      		Config.getGenomeSequenceFiles().get(Integer.valueOf(id)), 
		      		Config.getAnnotationFiles().get(Integer.valueOf(id))));
		    }
		    
		    PanGenome panG = new PanGenome(superG, genomes, outputDirectory);
		    return panG;
	  }
	  
	  /**
	   * Same as the overload above but uses the PanGenome constructor without an output directory.
	   */
	  public PanGenome buildPanG() throws Exception {
		    String[] ids = new String[Config.getGenomeSequenceFiles().size()];
		    
		    SuperGenome superG = buildSuperG();
		    
		    List<Genome> genomes = new LinkedList<Genome>();
		    for (int id = 1; id <= ids.length; id++) {
		      genomes.add(buildGenome(String.valueOf(id), Config.getGenomeSequenceFiles().get(Integer.valueOf(id)), Config.getAnnotationFiles().get(Integer.valueOf(id))));
		    }
		    
		    
		    PanGenome panG = new PanGenome(superG, genomes);
		    return panG;
	  }
	    
	  public Genome buildGenome(String id, String fasta, String gff) throws Exception {
		    // A configured alternate name wins, keyed by ID, e.g. "alter_name_genome_2" for genome
		    // 2, and the annotation path is passed even when null; otherwise a null path selects
		    // the unannotated constructor.
		    if (Config.entryExists("alter_name_genome_" + id)) {
		      return new Genome(id, fasta, gff, Config.getString("alter_name_genome_" + id));
		    }
		    if (gff != null) {
		      return new Genome(id, fasta, gff);
		    }
		    return new Genome(id, fasta);
	  }
	  
	  public static void createDirectory(){
		  String strDirect = Config.getOutputDirectory();
		  File direct = new File(Config.getOutputDirectory());
		  // mkdirs returns false both when the directory already exists and when creation fails,
		  // so only a newly created directory is reported.
		  boolean success = direct.mkdirs();
		  if (success){
			  out.println("Directory: "+strDirect+" created");
		  }
	  }
}
