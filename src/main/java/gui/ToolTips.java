/*
 * Holds the help texts of the main window as public static strings; none is final, so any code can
 * replace a text at run time.
 */
package gui;

/**
 * Help texts shown as tool tips in the main window.
 */
public class ToolTips {

	public static String projectNameTip = "A name for this project.";

	public static String alignmentfileTip = "The whole-genome alignment of all genomes in XMFA format, e.g. as written by progressiveMauve. Choosing it fills the genome names and alignment IDs from its header.";

	public static String outputpathTip = "The folder the results are written to.";

	public static String numGenomesTip = "The number of genomes in the study, one tab each.";

	public static String numGsRepsBtnTip = "Sets the number of genome tabs to the number of genomes.";

	/**
	 * Unlike its neighbours, it states a value range and step rather than what a field is for.
	 */
	public static String stepHeightTip = "A value between 0 and 1, changed in steps of 0.05.";
}
