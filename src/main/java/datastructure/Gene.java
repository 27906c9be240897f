package datastructure;

/**
 * A single annotated gene of a genome. SuperGenomifiedGene and SuperGene build on it, so the
 * coordinates are either genome positions or, for those two, positions in the super genome.
 * Genes are ordered by start, then by end.
 */
public class Gene implements Comparable<Gene> {

	protected String source;
	protected String origin;
	protected String id;
	protected String name;
	protected String type;
	protected int start;
	protected int end;
	protected char strand;
	protected String genomeID;
	protected String description;

	/**
	 * ID attribute of the GFF row, which child rows name as their Parent.
	 */
	protected String idAsParent;

	/**
	 * The pan id of the group this gene belongs to.
	 */
	protected String panId;

	protected String consensusName = "";
	protected String consensusDescription = "";

	/**
	 * Set when the gene cannot be mapped into the super genome as one piece.
	 */
	private boolean mappabilityIssue = false;

	private Gene previousGene;
	private Gene nextGene;

	public Gene(String source, String origin, String id, String name, String type, int start, int end, char strand, String genomeID, String description) {
		this.source = source;
		this.origin = origin;
		this.id = id;
		this.name = name;
		this.type = type;
		this.start = start;
		this.end = end;
		this.strand = strand;
		this.genomeID = genomeID;
		this.description = description;
	}

	public Gene(String source, String origin, String id, String name, String type, int start, int end, char strand, String genomeID, String description, String idAsParent) {
		this(source, origin, id, name, type, start, end, strand, genomeID, description);
		this.idAsParent = idAsParent;
	}

	public Gene(String source, String origin, String id, String name, String superId, String type, int start, int end, char strand, String genomeID, String description) {
		this(source, origin, id, name, type, start, end, strand, genomeID, description);
		this.panId = superId;
	}

	public Gene(String source, String origin, String id, String name, String type, int start, int end, char strand, String genomeID, String description, Gene previousGene, Gene nextGene) {
		this(source, origin, id, name, type, start, end, strand, genomeID, description);
		this.previousGene = previousGene;
		this.nextGene = nextGene;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getId() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public char getStrand() {
		return strand;
	}

	public void setStrand(char strand) {
		this.strand = strand;
	}

	public String getGenomeID() {
		return genomeID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIdAsParent() {
		return idAsParent;
	}

	public String getPanId() {
		return panId;
	}

	public void setPanId(String panId) {
		this.panId = panId;
	}

	public String getConsensusName() {
		return consensusName;
	}

	public void setConsensusName(String consensusName) {
		this.consensusName = consensusName;
	}

	public String getConsensusDescription() {
		return consensusDescription;
	}

	public void setConsensusDescription(String consensusDescription) {
		this.consensusDescription = consensusDescription;
	}

	public boolean getMappabilityIssue() {
		return mappabilityIssue;
	}

	public void setMappabilityIssue(boolean mappabilityIssue) {
		this.mappabilityIssue = mappabilityIssue;
	}

	public Gene getPreviousGene() {
		return previousGene;
	}

	public Gene getNextGene() {
		return nextGene;
	}

	/**
	 * Inclusive length, e.g. 100..150 gives 51.
	 */
	public int getLength() {
		return Math.abs(end - start) + 1;
	}

	/**
	 * The first and the last position that both genes cover, or null if they share none.
	 */
	public int[] getOverlapStartEnd(Gene gene) {
		int first = Math.max(Math.min(start, end), Math.min(gene.getStart(), gene.getEnd()));
		int last = Math.min(Math.max(start, end), Math.max(gene.getStart(), gene.getEnd()));
		if (first > last)
			return null;
		return new int[] { first, last };
	}

	/**
	 * One GFF3 row, without line end.
	 */
	public String toGFFString() {
		return origin + "\t" + source + "\t" + type + "\t" + start + "\t" + end + "\t.\t" + strand + "\t.\t"
				+ "ID=" + id + ";Name=" + name + ";product=" + description;
	}

	public String toStringForSnapshot() {
		String s = "";
		s += "id:" + this.id + "|";
		s += "name:" + this.name + "|";
		s += "type:" + this.type + "|";
		s += "start:" + this.start + "|";
		s += "end:" + this.end + "|";
		s += "strand:" + this.strand + "|";
		s += "genomeId:" + this.genomeID + "|";
		s += "description:" + this.description + "|";
		return s;
	}

	@Override
	public int compareTo(Gene o) {
		if (start != o.getStart())
			return Integer.compare(start, o.getStart());
		return Integer.compare(end, o.getEnd());
	}
}
