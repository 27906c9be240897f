/*
 * Reads tab-separated GFF annotation files into Gene objects and writes Gene lists back out as GFF
 * text. parseGFF makes two passes. It first scans every row, keeping gene and mRNA rows as Genes
 * and recording product, pseudo and exon facts from all rows in lookup tables keyed by locus tag,
 * Parent ID and position. It then applies those facts to the kept Genes. parseNewGFF groups raw
 * data lines by start and end coordinates, and writeGFF serialises each Gene through its own
 * toGFFString.
 */
package io;

import datastructure.Gene;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GFFio {

    /**
     * Any failure, including a malformed number or a missing column, is wrapped in an Exception
     * that names the file and keeps the cause.
     */
    public static List<Gene> parseGFF(String filename, String genomeID) throws Exception {

        List<Gene> res = new LinkedList<Gene>();
        // Declared outside the try so the catch block can close the reader when parsing fails.
        BufferedReader r = null;

        try {
            // Values annotated somwhere within the gene
            Map<String, String> locusTag2DescMap = new HashMap<String, String>();
            // Each table is written by any row, not only gene rows, so a CDS or exon row can
            // annotate the gene it belongs to. There are three key kinds: locus tag, Parent ID,
            // and a "start_end_strand" position string.
            Map<String, String> parentId2DescMap = new HashMap<String, String>();
            Map<String, String> position2DescMap = new HashMap<String, String>();
            Set<String> locusTag2ExonSet = new HashSet<String>();
            Set<String> parentId2ExonSet = new HashSet<String>();
            Set<String> position2ExonSet = new HashSet<String>();

            r = new BufferedReader(new FileReader(filename));
            String[] cells, attcells, ss;

            // One map is reused for every line and cleared at the start of each row's attribute
            // parsing.
            Map<String, String> attributes = new HashMap<String, String>();
            String line = r.readLine(), desc, name, id, idAsParent, source, type;
            int start, end;
            char strand;


            while (line != null) {
                line = line.trim();
                // Blank lines and lines starting with '#' are skipped, including the
                // "##gff-version 3" header that writeGFF emits.
                if (line.length() == 0 || line.charAt(0) == '#') {
                    line = r.readLine();
                    continue;
                }

                // Column 0 (sequence name) becomes the source, column 2 is the feature type,
                // columns 3 and 4 are coordinates and column 6 is the strand. A row with fewer
                // than seven columns throws, and the catch block reports it.
                cells = line.split("[\\t]");
                source = cells[0];
                type = cells[2];
                start = Integer.parseInt(cells[3]);
                end = Integer.parseInt(cells[4]);
                strand = cells[6].charAt(0);

                attributes.clear();
                // The attribute column is optional, so a row with only eight columns gets an empty
                // attribute map.
                if (cells.length >= 9) {
                    ss = cells[8].split(";");
                    for (String s : ss) {
                        // "product=kinase" gives a key and a value, while a bare flag such as
                        // "pseudo" maps to "". A pair containing two '=' signs splits into three
                        // cells and is dropped.
                        attcells = s.split("=");
                        if (attcells.length == 2) {
                            attributes.put(attcells[0].trim(), attcells[1].trim());
                        } else if (attcells.length == 1) {
                            attributes.put(attcells[0].trim(), "");
                        }
                    }
                }

                // Check which annotation tags are available
                if (attributes.containsKey("locus_tag")) {
                    // Id precedence is locus_tag, then ID, then a synthetic name, for example
                    // start 100 and end 250 give "locus100-250".
                    id = attributes.get("locus_tag");
                } else if (attributes.containsKey("ID")) {
                    id = attributes.get("ID");
                } else {
                    id = "locus" + start + "-" + end;
                }

                if (attributes.containsKey("ID")) {
                    idAsParent = attributes.get("ID");
                } else {
                    idAsParent = null;
                }

                if (attributes.containsKey("product")) {
                    desc = attributes.get("product");
                } else {
                    desc = "";
                }

                if (attributes.containsKey("Name")) {
                    name = attributes.get("Name");
                } else {
                    name = "";
                }

                // If attributes are found for a gene entry, fill lookup maps that annotate this gene (can be applied later when gene description are missing)
                if (attributes.containsKey("locus_tag")) {
                    if (attributes.containsKey("product")) {
                        locusTag2DescMap.put(attributes.get("locus_tag"), attributes.get("product"));
                    }
                    if (attributes.containsKey("pseudo")) {
                        // This put runs after the product put, so for the same key "pseudo"
                        // overrides a product description.
                        locusTag2DescMap.put(attributes.get("locus_tag"), "pseudo");
                    }
                    if (type.equalsIgnoreCase("exon")) {
                        locusTag2ExonSet.add(attributes.get("locus_tag"));
                    }
                }
                if (attributes.containsKey("Parent")) {
                    if (attributes.containsKey("product")) {
                        parentId2DescMap.put(attributes.get("Parent"), attributes.get("product"));
                    }
                    if (attributes.containsKey("pseudo")) {
                        parentId2DescMap.put(attributes.get("Parent"), "pseudo");
                    }
                    if (type.equalsIgnoreCase("exon")) {
                        parentId2ExonSet.add(attributes.get("Parent"));
                    }

                }
                if (attributes.containsKey("product")) {
                    // For start 100, end 250 and strand '+', the key is "100_250_+". The same
                    // format is rebuilt in the second pass, so both places must change together.
                    position2DescMap.put((start + "_" + end + "_" + strand), attributes.get("product"));
                }
                if (attributes.containsKey("pseudo")) {
                    position2DescMap.put((start + "_" + end + "_" + strand), "pseudo");
                }
                if (type.equalsIgnoreCase("exon")) {
                    position2ExonSet.add((start + "_" + end + "_" + strand));
                }

                // Only gene and mRNA rows, matched case-insensitively, become Genes. Every other
                // row only feeds the lookup tables.
                if(type.equalsIgnoreCase("gene") || type.equalsIgnoreCase("mRNA")) {
                    res.add(new Gene(source, source, id, name, type, start, end, strand, genomeID, desc, idAsParent));
                }
                line = r.readLine();
            }
            r.close();

            // After everything is parsed it is ensured, that all annotations are gathered
            for (Gene g : res) {
                if (locusTag2ExonSet.contains(g.getId())) {
                    // A gene or mRNA is relabelled "exon" whenever any exon row shares one of its
                    // keys.
                    g.setType("exon");
                } else if (parentId2ExonSet.contains(g.getIdAsParent())) {
                    g.setType("exon");
                } else if (position2ExonSet.contains((g.getStart() + "_" + g.getEnd() + "_" + g.getStrand()))) {
                    g.setType("exon");
                }

                // A matching description replaces the product read from the gene row itself, even
                // when that row had its own product.
                if (locusTag2DescMap.containsKey(g.getId())) {
                    g.setDescription(locusTag2DescMap.get(g.getId()));
                } else if (parentId2DescMap.containsKey(g.getIdAsParent())) {
                    g.setDescription(parentId2DescMap.get(g.getIdAsParent()));
                } else if (position2DescMap.containsKey((g.getStart() + "_" + g.getEnd() + "_" + g.getStrand()))) {
                    g.setDescription(position2DescMap.get((g.getStart() + "_" + g.getEnd() + "_" + g.getStrand())));
                }
            }

        } catch (Throwable e) {
            if (r != null) r.close();
            throw new Exception(
                    "A problem occured while parsing the GFF annotation:\n"
                            + filename + "\n" + e.toString(), e
            );
        }
        // An empty result is only reported on standard output and is still returned as an empty
        // list.
        if (res.size() == 0) {
            System.out.println(filename + " does not contain any genes!");
        }
        return res;
    }






    /**
     * Groups each data line by its start and end coordinates. Lines at the same coordinates are
     * collected together in file order.
     */
    public static List<Gene> parseNewGFF(String filename, String genomeID) throws Exception {

        List<Gene> res = new LinkedList<Gene>();

        // To be able to hash a pair of integers
        class Tupel{
            /**
             * Strand is not part of this key, so features on opposite strands at identical
             * coordinates share one entry.
             */
            int start;
            int end;

            public Tupel(int start, int end) {
                this.start = start;
                this.end = end;
            }

            @Override
            public int hashCode() {
                // Hash and equality both use only start and end, which keeps equal Tupels in the
                // same HashMap bucket.
                int hash = 17;
                hash = hash*31 + this.start * 23;
                hash = hash*31 + this.end*13;
                return hash;
            }
            @Override
            public boolean equals(Object other) {
                if(!(other instanceof Tupel)) return false;
                Tupel p = (Tupel) other;
                if(this.start == p.start && this.end == p.end) return true;
                return false;

            }
        }


        HashMap<Tupel, LinkedList<String>> entries = new HashMap<Tupel, LinkedList<String>>();

        try {

            BufferedReader r = new BufferedReader(new FileReader(filename));
            String line = r.readLine();

            while (line != null) {

                line = line.trim();
                if (line.length() == 0 || line.charAt(0) == '#') {
                    line = r.readLine();
                    continue;
                }
                String[] cells = line.split("[\\t]");
                int start = Integer.parseInt(cells[3]);
                int end = Integer.parseInt(cells[4]);
                Tupel pos = new Tupel(start, end);

                // The first line at a position creates its list, and later lines at that position
                // are appended.
                if(!entries.containsKey(pos)) {
                    LinkedList<String> entries_lines = new LinkedList<String>();
                    entries_lines.add(line);
                    entries.put(pos, entries_lines);
                }

                else{
                    LinkedList<String> entries_lines = entries.get(pos);
                    entries_lines.add(line);
                }
                line = r.readLine();
            }
            r.close();

        }catch(Throwable e) {
        throw new Exception(
                "A problem occured while parsing the GFF annotation:\n"
                        + filename + "\n" + e.toString(), e
        );
    }
        if (res.size() == 0) {
        System.out.println(filename + " does not contain any genes!");
    }
        return res;

}










    /**
     * The whole output is built in memory and then written in one call. Any existing file is
     * overwritten with the version header followed by one line per gene.
     */
    public static <T extends Gene> void writeGFF(List<T> genes, String filename) throws IOException {
        BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
        StringBuilder sb = new StringBuilder();
        sb.append("##gff-version 3\n");
        for(Gene g : genes){
            sb.append(g.toGFFString());
            sb.append("\n");
        }
        bw.write(sb.toString());
        bw.flush();
        bw.close();
    }

}
