/*
 * Holds algorithm settings as static fields, most read from Config when the class is first
 * initialized, so Config must be loaded before first access and later runs must reassign them; the
 * setters write those shared static values.
 */
package main;

/**
 * Class to store the algorithm parameters.
 *
 */
public class Parameters {
	//PanGeeConstants
	public static int maxGapLengthInGene = 1000000000;
	public static double overlapThreshold = Config.getDouble("overlap_threshold");
	public static double distanceThreshold = Config.getDouble("distance_threshold");
	public static int maximumGeneSize = Config.getInt("maximum_gene_size");
	public static double simpleOverlapThreshold = 0.0;
	
	public static String prefix = Config.getString("prefix");
	public static String preferredGenome = Config.getString("preferred_genome");
	
	public static int threads = Config.getInt("threads");
	
	
	public void setdistanceThreshold(double dt){
		distanceThreshold = dt;
	}
	
	public void setOverlapThreshold(double dt){
		overlapThreshold = dt;
	}
}
