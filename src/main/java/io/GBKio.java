package io;

import datastructure.Gene;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads gene coordinates from a GenBank flat file.
 */
public class GBKio {

	/**
	 * Parse a genbank file to retrieve genes.
	 *
	 * @param filename the GBK file name
	 * @param genomeID the genomeID to be used
	 * @throws Exception the exception
	 */
	public static List<Gene> parseGBK(final String filename, final String genomeID)
	throws Exception {
		List<Gene> res = new LinkedList<Gene>();
		BufferedReader r = new BufferedReader(new FileReader(filename));
		String l = r.readLine();
		String type = "";
		
		l = l.trim();

		// skip ahead to the first feature line
		boolean parseStart = l.startsWith("gene")
				|| l.startsWith("CDS") || l.startsWith("tRNA") || l.startsWith("rRNA");

		// A file without such a line has nothing to parse.
		while(!parseStart && (l = r.readLine()) != null){
			l = l.trim();

			parseStart = l.startsWith("gene")
					|| l.startsWith("CDS") || l.startsWith("tRNA") || l.startsWith("rRNA");
		}

		String line = l;

		while(line != null && !line.startsWith("ORIGIN")){
			line = line.trim();
			boolean endStatement = line.startsWith("/locus_tag");
			
			if(line.startsWith("gene")){
				type = "gene";
			}
			if(line.startsWith("tRNA")){
				type = "tRNA";
			}
			if(line.startsWith("rRNA")){
				type = "rRNA";
			}
			
			char strand;
			// A reverse-strand location is written as complement(start..end).
			if (line.contains("complement")){
				strand = '-';
			}else{
				strand = '+';
			}
			
			String [] temp_l = line.replace(type, "").trim().split("\\.\\.");
			
			int start;
			int end;
			
			if (strand == '-'){
				start = Integer.valueOf(temp_l[0].split("\\(")[1]);
				end = Integer.valueOf(temp_l[1].replace(")", ""));
			}
			else{
				start = Integer.valueOf(temp_l[0]);
				end = Integer.valueOf(temp_l[1]);
			}
			
			// The feature's qualifiers are read up to its locus tag.
			while(!endStatement && (line = r.readLine()) != null){
				line = line.trim();
				endStatement = line.startsWith("/locus_tag");
			}

			line = r.readLine();
		}
		r.close();

		return res;
	}

}
