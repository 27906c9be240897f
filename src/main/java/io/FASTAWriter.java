package io;

import java.io.BufferedWriter;

/**
 * Simple exporter utility class for a genome sequence on disk.
 * Implemented as a static function of common interest.
 */
public class FASTAWriter {

	/**
	 * Function writes a DNA sequence in FASTA format to the given writer.
	 * 
	 * @param bw
	 *            the writer
	 * @param genomeID
	 *            the genome id
	 * @param sequence
	 *            the sequence
	 * @throws IOException
	 *             during FASTA file io
	 */
	public static void write(BufferedWriter bw, String genomeID, String sequence) throws Exception {
		bw.write(">" + genomeID);
		bw.newLine();
		int charsInLine = 0;

		// Wraps at 60 characters per line, so 130 characters give lines of 60, 60 and 10.
		for (int i = 0; i < sequence.length(); i++) {
			bw.write(sequence.charAt(i));
			charsInLine++;
			if (charsInLine == 60) {
				bw.newLine();
				charsInLine = 0;
			}
		}
		// The closing newline is added only after a partial line. A multiple of 60 characters, or
		// an empty sequence, gets no blank line.
		if (charsInLine != 0) {
			bw.newLine();
		}
		bw.flush();
	}
	
	/**
	 * Returns a DNA-string reverse complement.
	 *
	 * @param seq the DNA-alphabet character sequence to be inverted
	 * @return the reverse complement string
	 */
	public static String invertDNASeq (final String seq) {
		String result = "";
		char [] tmp_seq = seq.toCharArray();
		// Prepending each complement reverses the order. Output is uppercase, and characters other
		// than ACGT in either case are dropped, so "aCgN" gives "CGT".
		for (int i = 0; i < tmp_seq.length; i++){
			char tmp= tmp_seq[i];
			if (tmp == 'A' || tmp == 'a'){
				result = "T" + result;
			} else if (tmp == 'T' || tmp == 't'){
				result = "A" + result;
			} else if (tmp == 'G' || tmp == 'g'){
				result = "C" + result;
			} else if (tmp == 'C' || tmp == 'c'){
				result = "G" + result;
			}			
		}		
		return result;
	}
	
	/**
	 * Translates a DNA sequence with the standard genetic code, '*' for a stop codon and 'X' for
	 * a codon with another character than ACGT. A trailing incomplete codon is dropped.
	 *
	 * @param seq the DNA sequence, read from its first base
	 * @return the protein sequence
	 */
	public static String translateDNASeq(final String seq) {
		final String bases = "TCAG";
		final String aminoAcids = "FFLLSSSSYY**CC*WLLLLPPPPHHQQRRRRIIIMTTTTNNKKSSRRVVVVAAAADDEEGGGG";
		StringBuilder result = new StringBuilder();
		String upper = seq.toUpperCase();
		for (int i = 0; i + 2 < upper.length(); i += 3) {
			int b1 = bases.indexOf(upper.charAt(i));
			int b2 = bases.indexOf(upper.charAt(i + 1));
			int b3 = bases.indexOf(upper.charAt(i + 2));
			if (b1 < 0 || b2 < 0 || b3 < 0)
				result.append('X');
			else
				result.append(aminoAcids.charAt(16 * b1 + 4 * b2 + b3));
		}
		return result.toString();
	}
	
}
