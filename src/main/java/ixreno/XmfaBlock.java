package ixreno;

import java.util.LinkedList;
import java.util.List;

/**
 * One block of an XMFA alignment: the aligned rows of the genomes that take part in it.
 */
public class XmfaBlock {

	/**
	 * One row of a block: the genome (its 1-based sequence number), the range START-END it covers
	 * in that genome, the strand, and the aligned bases with '-' for gaps.
	 */
	static class Entry {
		final String genomeId;
		final int start;
		final int end;
		final char strand;
		final String row;

		Entry(String genomeId, int start, int end, char strand, String row) {
			this.genomeId = genomeId;
			this.start = start;
			this.end = end;
			this.strand = strand;
			this.row = row;
		}
	}

	final List<Entry> entries = new LinkedList<Entry>();

	/**
	 * Number of alignment columns, the length of the longest row.
	 */
	int getLength() {
		int length = 0;
		for (Entry e : entries)
			length = Math.max(length, e.row.length());
		return length;
	}
}
