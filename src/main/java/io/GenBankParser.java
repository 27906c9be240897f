package io;

import datastructure.Gene;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GenBankParser {

    /**
     * Returns one Gene per distinct location in the FEATURES table. Result order follows HashMap
     * iteration, not the file.
     */
    public static List<Gene> parseGenBankFile(String filename, String genomeID) throws Exception {

        List<Gene> res = new LinkedList<Gene>();
        Map<Location, GenBankEntry> location2GenbankEntry = new HashMap<Location, GenBankEntry>();

        String source = "";

        // Open file, go to FEATURES table
        BufferedReader br = new BufferedReader(new FileReader(filename));
        String line = br.readLine();

        // The first location of the Feature table
        Location locus = null;

        // The corresponding GenBankEntry
        GenBankEntry gbk = null;

        // A file with no FEATURES line makes readLine return null, and startsWith then throws
        // NullPointerException.
        while(!line.startsWith("FEATURES")) {
            line = br.readLine();
        }
        line = br.readLine();

        // Iterate over feature table
        while(line != null) {
            // Trimming lets feature keys and qualifiers match regardless of their column
            // indentation.
            line = line.trim();

            // Empty line
            if (line.length() == 0) {
                line = br.readLine();
                continue;

                // Stop before DNA starts after features table
            } else if (line.startsWith("ORIGIN")) {
                break;

                // Line is neither an empty line nor a end of feature table marker
            } else {
                // If a new feature starts, get the location from the line
                if (line.startsWith("gene") || line.startsWith("CDS") || line.startsWith("tRNA") || line.startsWith("misc_binding")
                        || line.startsWith("misc_RNA") || line.startsWith("misc_feature")) {
                    // Only these feature keys open or continue an entry. Qualifiers under any
                    // other key go to the most recent entry opened here. Before the first such key
                    // they are ignored.
                    Location curr_locus = getLocation(line);
                    // Runs of spaces collapse so tmp[0] is the key, e.g. "CDS
                    // complement(10..90)" gives "CDS".
                    String[] tmp = line.replaceAll(" +"," ").split(" ");
                    String type = tmp[0];

                    // If locus changes in this line (or this is the first entry), a new GenBankEntry starts
                    if(!curr_locus.equals(locus)) {
                        // A feature at the current location, e.g. the CDS after its gene, keeps
                        // the current entry, so their qualifiers merge. A location seen before
                        // gets a fresh entry that replaces the stored one.
                        gbk = new GenBankEntry(curr_locus);
                        // The warning prints when the new location opens with a CDS or was already
                        // stored.
                        if(type.equalsIgnoreCase("CDS") || location2GenbankEntry.containsKey(curr_locus))
                            System.out.println("Second entry to one location isn't a CDS or location already in HashMap!");

                        location2GenbankEntry.put(curr_locus, gbk);
                        locus = curr_locus;

                        if (line.startsWith("gene")) {
                            gbk.addType("gene");
                        } else if (line.startsWith("tRNA")) {
                            gbk.addType("tRNA");
                        } else if (line.startsWith("misc_binding")) {
                            gbk.addType("misc_binding");
                        } else if (line.startsWith("misc_RNA")) {
                            gbk.addType("misc_RNA");
                        } else if (line.startsWith("misc_feature")) {
                            gbk.addType("misc_feature");
                        }

                    }
                }
                // Check whether pseudogene or not, if none of the lines above is found, it should be the corresponding
                // description of the current gene/rna
                else if(line.startsWith("/strain")){
                    // The last /strain value sets the source for every gene, with its quotes kept.
                    source = line.split("=")[1];
                }
                // If a locus was found we got a running GenBankEntry object that will be filled with the information
                // in this part
                else if(locus != null && gbk != null){
                    // If this part of line is located it's sure that the gene is a pseudogene
                    if(line.startsWith("/pseudo")){
                        // /pseudo carries no value, so it is handled before the quote logic.
                        gbk.setPseudo();

                        // Skip lines that contains information of no interest
                    }else if(!line.startsWith("/") || line.startsWith("/codon") || line.startsWith("/transl_table")
                            || line.startsWith("/pseudo")  || line.startsWith("/anticodon")) {
                        // do nothing, skip
                        // Feature specific parsing
                    }else{
                        // Two state exist:
                        // 1.: Information is in the same line as the feature (e.g: '/locus_tag="...."')
                        // 2.: Information is in more than just one line, means information text were line get
                        // wrapped (e.g: '/product="muconolactone Delta-isomerase protein"')

                        // If a quoted line doesn't end with apostrophe we got situation 2
                        String whole_line;

                        // A quoted value without its closing quote is wrapped. An unquoted value,
                        // such as /transl_except=(...), stands on its one line.
                        if(line.contains("\"") && !line.endsWith("\"")) {
                            // Add line to complete line
                            whole_line = line;

                            // Iterate over lines until one ends with an apostrophe
                            while(!(line = br.readLine()).trim().endsWith("\"")) {
                                // Continuation lines are joined with single spaces.
                                whole_line += " "+line.trim();

                            }

                            // The last line ends with an apostrophe and was not added in the loop, therefore add it
                            // to whole line and replace the line
                            whole_line+=" "+line.trim();
                            line = whole_line;
                        }

                        // Remove all apostrophes of the line
                        line = line.replaceAll("\"","");

                        // Split the line in a feature name and its description by '='
                        String[] feature = line.split("=");
                        // A value holding "=" would be cut at the split, so the program exits with
                        // status 1. Later qualifiers overwrite earlier ones, e.g. a /note replaces
                        // a /product read before it.
                        if(feature.length > 2){
                            System.out.println("A Feature entry contains a \"=\" in its description");
                            System.out.println("Please correct this by hand");
                            System.out.println(line);
                            System.exit(1);
                        }

                        // line preferred for locus tag
                        if(line.startsWith("/locus_tag"))
                            gbk.addLocusTag(feature[1]);

                            // preferred 1 for description
                        else if(line.startsWith("/product") || line.startsWith("/note"))
                            gbk.addDescription(feature[1]);

                            // Add other objects not crucial for the correct functionality
                        else if(line.startsWith("/protein_id"))
                            gbk.addProteinId(feature[1]);

                        else if(line.startsWith("/gene"))
                            gbk.addGeneName(feature[1]);
                    }
                }
                line = br.readLine();
            }
        }
        br.close();

        // Get all GenBankEntries and transform them into Genes
        for(Location l : location2GenbankEntry.keySet()) {
            // Only the part of the path after the last "/" is passed as the origin.
            GenBankEntry gb = location2GenbankEntry.get(l);
            int tmp_i = filename.split("/").length-1;
            Gene g = gb.toGene(source, filename.split("/")[tmp_i], genomeID);
            res.add(g);
        }

        return res;
    }

    /**
     * Reads the second token after collapsing spaces and dropping the partial markers "<" and ">".
     * For example "gene complement(<1..>300)" gives start 1 and stop 300. Locations without a
     * single "a..b" range throw.
     */
    private static Location getLocation(String line) {
        String coords_string = line.replaceAll(" +"," ");
        coords_string = coords_string.replaceAll("<","");
        coords_string = coords_string.replaceAll(">", "");
        coords_string = coords_string.split(" ")[1];

        String[] coords_array;

        if (!coords_string.startsWith("complement")){
            coords_array = coords_string.split("\\.\\.");
        } else {
            coords_array = coords_string.replaceAll("complement\\(","").replaceAll("\\)","").split("\\.\\.");
        }

        Location res = new Location(Integer.valueOf(coords_array[0]), Integer.valueOf(coords_array[1]), !coords_string.startsWith("complement"));

        return res;
    }

    /**
     * A location is forward unless it is written as complement(...), so "10..90" and
     * "complement(10..90)" give different Locations.
     */
    public static class Location{

        int start;
        int stop;
        boolean forward;

        public Location(int start, int stop, boolean forward) {
            this.start = start;
            this.stop = stop;
            this.forward = forward;

        }
        public int getStart() {
            return this.start;
        }
        public int getStop() {
            return this.stop;
        }
        public boolean isForward() {
            return this.forward;
        }
        public char getStrand() {
            if(this.forward) {
                return '+';
            } else {
                return '-';
            }
        }
        @Override
        public int hashCode() {
            int hash = 17;
            hash = hash*31 + this.start * 23;
            hash = hash*31 + this.stop*13;

            // forward is part of equals, so negating the hash keeps hashCode consistent with
            // equality.
            if(!this.forward) hash *= -1;
            return hash;
        }
        @Override
        public boolean equals(Object other) {
            if(!(other instanceof Location)) return false;
            Location p = (Location) other;
            if(this.start == p.start && this.stop == p.stop && ((this.forward && p.forward) || (!this.forward && !p.forward))) return true;
            return false;

        }
    }

    /**
     * Collects the qualifiers of one location. Every setter overwrites its field except addDBxref,
     * which appends.
     */
    private static class GenBankEntry{

        private Location locus;

        private String type, gene_name, name, locusTag, description, protein_id, ec_number, note;
        private List<String> db_xref;
        private boolean pseudo;
        private String bound_moiety;

        public GenBankEntry(Location locus) {
            this.pseudo = false;
            this.locus = locus;
            this.db_xref = new ArrayList<String>(10);

        }
        public void addType(String type) {
            this.type = type;
        }
        public void addGeneName(String gene_name) {
            this.gene_name = gene_name;
        }
        public void addName(String name) {
            this.name = name;
        }
        public void addLocusTag(String locusTag) {
            this.locusTag = locusTag;
        }
        public void addDescription(String description) {
            this.description = description;
        }
        public void addProteinId(String protein_id) {
            this.protein_id = protein_id;
        }
        public void addECnumber(String ec_number) {
            this.ec_number = ec_number;
        }
        public void addNote(String note) {
            this.note = note;
        }
        public void addDBxref(String db_xref) {
            this.db_xref.add(db_xref);
        }
        public void setPseudo() {
            this.pseudo = true;
        }
        public void addBoundMoiety(String bound_moiety) {
            this.bound_moiety = bound_moiety;
        }
        public String getName() {
            return this.name;
        }
        @Override
        public String toString() {
            String str = "";
            str += this.gene_name+"  "+this.type+" "+this.locusTag+" "+this.locus.getStart()+" "+this.locus.getStop();
            return str;
        }
        /**
         * origin is the file name, and the strand comes from the Location.
         */
        public Gene toGene(String source, String origin, String genomeID) {

            Gene g = new Gene(source, origin, this.getLocusTag(), this.getGeneName(), this.getType(),
                    this.locus.getStart(), this.locus.getStop(), this.locus.getStrand(), genomeID, this.getDescription());
            return g;
        }

        private String getType(){
            if(this.type != null) {
                return this.type;
            }
            return "";
        }
        /**
         * Falls back to the type, which is null when no type was set.
         */
        private String getLocusTag(){
            if(this.locusTag != null) {
                return this.locusTag;
            }
            return this.type;
        }
        private String getDescription(){
            if(this.description != null) {
                return this.description;
            }
            return "";
        }
        private String getGeneName(){
            if(this.gene_name != null) {
                return this.gene_name;
            }
            return "";
        }
    }


    /**
     * Parses the file named in args[0] with genome ID "test" and prints any error.
     */
    public static void main(String[] args) {

        new GenBankParser();
        try {
            GenBankParser.parseGenBankFile(args[0], "test");

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
