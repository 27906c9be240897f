package io;

import datastructure.PanGenome;

import io.snapshot.Snapshot;

import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

import main.Initializer;

public class ImportPanGee{
	
	private PrintStream out = System.out;
	
	/**
	 * Stores the file where the snapshot is stored
	 */
	private String snapshotFileLocation;
	
	/**
	 * The PanGenome where the Snapshot is loaded
	 */
	private PanGenome panG;
	
	private HashMap<String, String> panIdMap = new HashMap<String, String>();
	
	/**
	 * Constructor for ImportPanGee.
	 * @param snapshotFileLocation location of the snapshot file
	 * @param panG The PanGenome where the Snapshot will be loaded
	 */
	public ImportPanGee(String snapshotFileLocation, PanGenome panG){
		
		// Output goes to Initializer.out instead of the System.out default.
		this.out = Initializer.out;
		
		this.snapshotFileLocation=snapshotFileLocation;
		
		this.panG=panG;

	}
	
	/**
	 * Reads only the first zip entry, using the newest Snapshot format. getPanGee then returns
	 * whatever PanGenome the read produced.
	 */
	public void importPanGee() throws Exception
	{
		
		//load the snapshot file
		ZipInputStream zin = new ZipInputStream(
				new FileInputStream(snapshotFileLocation));
		
		try {
			zin.getNextEntry();	
			Snapshot snap = Snapshot.getNewestVersion(panG);
			panG = snap.read(zin, panG, panIdMap);
			zin.closeEntry();
		} finally {
			zin.close();
		}
		
		this.out.println("Snapshot was successfully loaded!");
		
	}
	
	public PanGenome getPanGee(){
		return panG;
	}

}
