package io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple parser utility class for complete genomes encoded in FASTA format.
 * 
 */
public class FASTAParser {

	/**
	 * Parses and segments a chromosome or a number of contigs in FASTA format.
	 * Returns a mapping from their IDs to the corresponding sequences.
	 * 
	 * @param filename
	 *            The FASTA file path
	 * @throws IOException
	 *             during FASTA file read
	 * 
	 * @return A mapping of replicon IDs to their sequences
	 *
	 */
	public static Map<String, String> parseDNA(String filename)
			throws Exception {

		BufferedReader br = new BufferedReader(new FileReader(filename));

		Map<String, String> fastaEntries = new HashMap<String, String>();
		String tmpID = "";
		StringBuffer tmpSeqString = new StringBuffer();

		// Skips every line, blank or not, until the first '>' header.
		String tmpLine = br.readLine();
		while (tmpLine != null
				&& (tmpLine.length() == 0 || tmpLine.charAt(0) != '>'))
			tmpLine = br.readLine();
		tmpID = tmpLine;

		tmpLine = br.readLine();
		while (tmpLine != null) {
			if (tmpLine.length() == 0) {
				tmpLine = br.readLine();
			} else if (tmpLine.charAt(0) == '>' && !tmpID.equalsIgnoreCase("")) {
				fastaEntries.put(toID(tmpID), tmpSeqString.toString()
						.toUpperCase());
				tmpSeqString = new StringBuffer();
				tmpID = tmpLine;
				tmpLine = br.readLine();
			} else {
				tmpSeqString.append(tmpLine);
				tmpLine = br.readLine();
			}
		}
		fastaEntries
				.put(toID(tmpID), tmpSeqString.toString().toUpperCase());
		br.close();

		return fastaEntries;

	}

	/** Function for finding the ID to return from a FASTA comment string. */
	private static String toID(String fastaID) {
		// Drops the leading '>'. The rest of the header line becomes the key, and a repeated ID
		// replaces the earlier entry.
		return fastaID.substring(1);
	}

}
