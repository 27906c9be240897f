package io;

import datastructure.PanGenome;

import io.snapshot.Snapshot;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import main.Initializer;

/** Exports loaded PanGEE session to a savefile for later reuse.  */
public class ExportPanGee {
	
	/** Stream for status messages. */
	private PrintStream out;
	
	/** The output directory for the savefile. */
	private String outputDirectory;
	
	/** The name of the savefile zip archive - snapshot.pangee. */
	private final String archiveName = "snapshot.pangee";
	
	/** The suffix of the savefile name. */
	private String suffix;
	
	/** The pangenome object which holds the state for the storage. */
	private PanGenome panG;

	/**
	 * Instantiates a new exports pan gee.
	 *
	 * @param outputDirectory the output directory of the savefile
	 * @param panG the pangenome object on which this operation is to apply
	 */
	public ExportPanGee(String outputDirectory, PanGenome panG) {
		this.out = Initializer.out;
		this.outputDirectory = outputDirectory;
		this.panG = panG;
	}

	/**
	 * Instantiates a new exports pan gee.
	 *
	 * @param outputDirectory the output directory of the savefile
	 * @param suffix the suffix of the savefile name
	 * @param panG the pangenome object on which this operation is to apply
	 */
	public ExportPanGee(String outputDirectory, String suffix, PanGenome panG) {
		this.out = Initializer.out;
		this.suffix = suffix;
		this.outputDirectory = outputDirectory;
		this.panG = panG;
	}

	/**
	 * Exports the data of the current PanGEE session into a savefile.
	 *
	 * @throws Exception the exception
	 */
	public void export() throws Exception {
		String filename = null;
		// outputDirectory is joined by plain concatenation, so it must end with a path separator.
		// For example, "out/" with suffix "run1" gives "out/snapshot_run1.pangee". Without a
		// suffix the fixed archiveName is used, and FileOutputStream overwrites an earlier file
		// there.
		if (this.suffix != null)
			filename = this.outputDirectory + "snapshot_" + suffix + ".pangee";
		else
			filename = this.outputDirectory + this.archiveName;
		final ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(
				filename));
		
		// The archive holds a single entry, named after the pangenome plus ".superGenes", and the
		// snapshot writes its bytes into it.
		zout.putNextEntry(new ZipEntry(panG.getName() + ".superGenes"));
		Snapshot snap = Snapshot.getNewestVersion(panG);
		snap.write(zout);
		zout.closeEntry();
		zout.finish();
		zout.close();
		// Only the directory is reported, not the full archive file name.
		out.println("Saving Snapshot to : " + outputDirectory);

	}

}
