/*
 * Saves and restores the super gene clusters of a pan genome as text lines. write emits each super
 * gene's snapshot string to the stream. read buffers every line first; several threads then share
 * one MyRunnableReader, which takes lines off the shared list and parses each into a SuperGene.
 * Genes are resolved through the genomes already present in the given pan genome. Parsing fills
 * panIdMap with gene ID to pan ID and appends the clusters to the pan genome's super gene list,
 * each under its own lock.
 */
package io.snapshot;

import datastructure.Gene;
import datastructure.Genome;
import datastructure.PanGenome;
import datastructure.SuperGene;
import datastructure.SuperGenomifiedGene;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.LinkedList;

import main.Parameters;

public class Snapshot_v1_0 extends Snapshot{
	
	/**
	 * Source for write; set through the second constructor or setPanGenome, and it must be set
	 * before write is called.
	 */
	protected PanGenome panG;

	public Snapshot_v1_0(){
		super();
	}
	
	public Snapshot_v1_0(PanGenome panGenome) {
		this();
		setPanGenome(panGenome);
	}

	@Override
	protected String supportedVersion() {
		return "$$ PanGee-Snapshot v1.0 $$";
	}

	@Override
	public void write(OutputStream ostr) throws Exception {
		// The writer uses the platform default charset and is flushed but not closed, so the
		// caller's stream stays open.
		write_SuperGenes(new BufferedWriter(new OutputStreamWriter(ostr)));
	}
	
	protected void write_SuperGenes(BufferedWriter bw) throws Exception{
		for(SuperGene sg: panG.getSuperGenes()) {
			bw.write(sg.toStringForSnapshot());
		}
		bw.flush();
	}

	
	public void setPanGenome(PanGenome panGenome) {
		this.panG=panGenome;
	}
	
	/**
	 * The whole stream is read into memory first, then Parameters.threads workers share the list.
	 * All workers are joined before panG is returned, so its super gene list is complete. Its
	 * order follows the order workers finish, not file order. A line that fails to parse stops
	 * its worker, and the failure is thrown once all workers are done.
	 */
	public PanGenome construct_PanGenome(BufferedReader br, PanGenome panG, HashMap<String, String> panIdMap) throws Exception{
		String line = "";
		LinkedList<String> lines = new LinkedList<String>();
		while((line = br.readLine()) != null) {
			lines.add(line);
		}
	
		// The same runnable instance is handed to every thread, so the line list and the failure
		// field are shared by all workers.
		MyRunnableReader sa = new MyRunnableReader(lines, panG, panIdMap);
		
		Thread[] threadPool = new Thread[Parameters.threads];
		for(int j=0; j<threadPool.length; j++){
			threadPool[j] = new Thread(sa);
			threadPool[j].start();
		}
		
		for(int j=0; j<threadPool.length; j++){
			threadPool[j].join();
		}
		threadPool = null;
		// If several workers fail, the one stored last is the one rethrown.
		if(sa.failure != null) throw sa.failure;
		return panG;
	}

	private void parseLine(String line, PanGenome panG,	HashMap<String, String> panIdMap) {
		// A line holds nine ';'-separated fields, each written as key:value; any other field count
		// ends the process with status 1 instead of throwing.
		String[] tmp = line.split(";");
		if(tmp.length != 9) {
			System.err.println("Something went wrong while importing data!");
			System.exit(1);
		}
		
		//ID
		//NAME
		//TYPE
		//START
		//END
		//STRAND
		//CONS_DESC
		//GENES
		//GENOME_IDS
		
		String genes = tmp[7];
		String genome_ids = tmp[8];
		
		String pan = tmp[0].split(":")[1];
		String consensusDescription = "";
		// An empty description, like an empty name, has nothing after the ':'.
		if(tmp[6].split(":").length > 1) consensusDescription = tmp[6].split(":")[1].replace("/", ";").replace("#", ":");
		String name = "";
		if(tmp[1].split(":").length == 1) name = "";else name = tmp[1].split(":")[1];
		
		// GENES and GENOME_IDS hold lists such as <g1,g2>: the text after '<' loses its '>' and is
		// split on commas, and the i-th gene name is looked up in the genome with the i-th ID.
		String[] gene_names = genes.split("<")[1].replace(">", "").split(",");
		String[] ids = genome_ids.split("<")[1].replace(">", "").split(",");
		
		LinkedList<Gene> list_genes = new LinkedList<Gene>();
		for (int i = 0; i < gene_names.length; i++) {
			Gene g = panG.getGenomes().get(ids[i]).getGene(gene_names[i]);
			g.setPanId(pan);
			g.setConsensusDescription(consensusDescription);
			g.setConsensusName(name);
			list_genes.add(g);
			// panIdMap is shared by all workers, so every insert holds its lock.
			synchronized(panIdMap){
				panIdMap.put(g.getId(), pan);
			}
		}
		
		LinkedList<SuperGenomifiedGene> list_ssg = new LinkedList<SuperGenomifiedGene>();
		LinkedList<String> list_ids = new LinkedList<String>();
		for (int i = 0; i < list_genes.size(); i++) {
			SuperGenomifiedGene ssg = panG.getSuperG().superGenomifyGeneToSuperGenomifiedGene(ids[i], list_genes.get(i), false);
			// A gene that does not map gets the unsigned super genome positions of its two ends, as
			// in PanGenome.handleMappabilityIssuedGenes.
			Gene g = list_genes.get(i);
			if(ssg == null)
				ssg = new SuperGenomifiedGene(g.getSource(), g.getOrigin(), g.getId(), g.getName(), g.getType(),
						Math.abs(panG.getSuperG().getPosInSuperGenome(ids[i], g.getStart())), Math.abs(panG.getSuperG().getPosInSuperGenome(ids[i], g.getEnd())),
						g.getStrand(), ids[i], g.getDescription(), g.getStart(), g.getEnd(), g.getStrand());
			// The mapped gene gets the same pan ID, consensus name and description as the source
			// gene set above.
			ssg.setPanId(pan);
			ssg.setConsensusDescription(consensusDescription);
			ssg.setConsensusName(name);
			list_ssg.add(ssg);
			list_ids.add(ids[i]);
		}
		
		
		
		// Fields 2 to 5 give type, super genome start and end, and strand, where strand is the
		// first character of its value; a non-numeric start or end throws NumberFormatException,
		// which stops this worker.
		String type = tmp[2].split(":")[1];
		int start = Integer.valueOf(tmp[3].split(":")[1]);
		int end = Integer.valueOf(tmp[4].split(":")[1]);
		char strand = tmp[5].split(":")[1].charAt(0);
		
		SuperGene sg = new SuperGene("super", "super", pan, name, type, start, end, strand, consensusDescription, list_ssg, list_ids);
		
		sg.setPanId(pan);
		sg.setConsensusDescription(consensusDescription);
		sg.setConsensusName(name);
		
		
		
		// The super gene list is shared, and additions synchronize on panG, so clusters are added
		// in the order their lines finish parsing.
		synchronized (panG) {
			panG.getSuperGenes().add(sg);		
		}
	}

	private class MyRunnableReader implements Runnable{

		LinkedList<String> lines;
		PanGenome panG;
		HashMap<String,String> panIdMap;
		/** A failure of one of the workers */
		RuntimeException failure;

		public MyRunnableReader(LinkedList<String> lines, PanGenome panG,HashMap<String,String> panIdMap) {	
			this.lines = lines;
			this.panG = panG;
			this.panIdMap = panIdMap;
		}


		public void run() {
			String tmp = "";
			while(lines.size()>0){
				synchronized(lines){
					// The size check outside the lock only ends the loop early; this check inside
					// the lock decides, because another worker may have taken the last line in the
					// meantime.
					if(lines.size()<=0){
						return;
					}
					tmp = lines.getFirst();
					lines.removeFirst();
				}
				if(tmp==null)break;
				try {
					parseLine(tmp, panG, panIdMap);
				} catch (RuntimeException e) {
					failure = e;
					return;
				}
			}

			return;
		}
	}

	@Override
	public PanGenome read(InputStream istr, PanGenome panG, HashMap<String, String> panIdMap) throws Exception {
		// The reader uses the platform default charset.
		return construct_PanGenome(new BufferedReader(new InputStreamReader(istr)), panG, panIdMap);
	}
	
	
		
	
}
