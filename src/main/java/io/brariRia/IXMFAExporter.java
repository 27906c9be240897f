package io.brariRia;

/**
 * Implementations append file names directly to outputDir, so outputDir should end with a path
 * separator.
 */
public interface IXMFAExporter {

	/**
	 * Exports all gene clusters as .xmfa files 
	 * 
	 * @throws Exception
	 */
	public void exportGeneXMFA(String outputDir) throws Exception;
	
	/**
	 * Exports all genomes as .xmfa files.
	 * 
	 * @throws Exception
	 */
	public void exportGenomeXMFA(String outputDir) throws Exception;
	
	
	
}
