package ixreno;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a whole-genome alignment in XMFA format, as progressiveMauve writes it.
 */
public class XmfaParser {

	/**
	 * Entry header "> N:START-END STRAND comment", N being the genome's sequence number.
	 */
	private static final Pattern ENTRY = Pattern.compile("^>\\s*(\\d+):(\\d+)-(\\d+)\\s+([+-]).*");

	/**
	 * The blocks in file order. '#' lines are the header, a line "=" closes a block.
	 */
	public static List<XmfaBlock> parseXmfa(String path) throws Exception {
		List<XmfaBlock> blocks = new LinkedList<XmfaBlock>();
		BufferedReader br = new BufferedReader(new FileReader(path));
		XmfaBlock block = new XmfaBlock();
		Matcher header = null;
		StringBuilder row = new StringBuilder();

		for (String line = br.readLine(); line != null; line = br.readLine()) {
			line = line.trim();
			if (line.startsWith("#") || line.length() == 0)
				continue;
			if (line.startsWith(">") || line.startsWith("=")) {
				// The row read so far ends here.
				if (header != null)
					block.entries.add(new XmfaBlock.Entry(header.group(1), Integer.parseInt(header.group(2)),
							Integer.parseInt(header.group(3)), header.group(4).charAt(0), row.toString()));
				header = null;
				row = new StringBuilder();
				if (line.startsWith("=")) {
					blocks.add(block);
					block = new XmfaBlock();
				} else {
					header = ENTRY.matcher(line);
					if (!header.matches()) {
						br.close();
						throw new Exception("Not an XMFA entry header in " + path + ":\n" + line);
					}
				}
			} else {
				row.append(line);
			}
		}
		br.close();
		return blocks;
	}
}
