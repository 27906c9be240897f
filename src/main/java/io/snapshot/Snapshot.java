package io.snapshot;

import datastructure.PanGenome;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public abstract class Snapshot{

	/**
	 * Factory for the current snapshot format. Both overloads must return the same class when a
	 * newer version is added.
	 */
	public static final Snapshot getNewestVersion(){
		return new Snapshot_v1_0();
	}
	/**
	 * Same as above, with the pangenome already set so write can be called at once.
	 */
	public static final Snapshot getNewestVersion(PanGenome panG){
		return new Snapshot_v1_0(panG);
	}
	
	/**
	 * returns the supported file version - file header, if, you will
	 * 
	 * @return
	 */
	protected abstract String supportedVersion();
	
	/**
	 * writes the pangenome to the given outputStream
	 * 
	 * @param ostr
	 * @throws Exception
	 */
	public abstract void write(OutputStream ostr)throws Exception;
	
	/**
	 * sets the current pangenome
	 * @param panG
	 */
	public abstract void setPanGenome(PanGenome panG);
	
	
	/**
	 * creates a new pangenome from the given inputStream
	 * @param istr
	 * @param panIdMap - filled with gene id to pan id
	 * @return
	 */
	public abstract PanGenome read(InputStream istr, PanGenome panG, HashMap<String, String> panIdMap)throws Exception;
}
