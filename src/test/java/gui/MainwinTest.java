/*
 * Drives the main window through its fields and buttons. The set-genomes button rebuilds the
 * genome tabs, and the XMFA header fills in names and IDs. Settings round-trip through a config
 * file, and presets change the thresholds. A running thread is cancelled, and full runs on the
 * sample data write the pan genome map. Each test starts from a fresh window made by newWindow.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import main.GUIHandler;

/**
 * The window as Mainwin.main builds it, without showing it; runs under a display (xvfb-run).
 */
public class MainwinTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Absolute, since texts built from it are compared with the window's path fields.
	 */
	static final String SAMPLE = new File("sample-data").getAbsolutePath();

	Mainwin window;

	@Before
	public void open() {
		window = newWindow();
	}

	/**
	 * The window also goes into GUIHandler.theMainwin because the preset listeners look it up
	 * there. The click builds the genome tabs for the spinner's current value.
	 */
	static Mainwin newWindow() {
		Mainwin window = new Mainwin();
		GUIHandler.theMainwin = window;
		window.btnSetNoGenomes.doClick();
		return window;
	}

	/**
	 * Depth-first search, in component order, for the first button with that text, or null. A
	 * match inside a child container is found by a second search, which returns it.
	 */
	static JButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText()))
				return (JButton) child;
			if (child instanceof Container && button((Container) child, text) != null)
				return button((Container) child, text);
		}
		return null;
	}

	GenomeTab tab(int i) {
		return (GenomeTab) window.tabbedPane.getComponentAt(i);
	}

	@Test
	public void namesFromTheAlignmentThenFilesFromTheFolders() {
		window.spinnerGenomes.setValue(3);
		window.btnSetNoGenomes.doClick();
		window.txtXmfaFile.setText(SAMPLE + "/three.xmfa");
		window.setNamesAndIDsFromXMFA();
		for (int i = 0; i < 3; i++) {
			assertEquals("strain" + "ABC".charAt(i) + ".fna", tab(i).txtGenomename.getText());
			assertEquals(String.valueOf(i + 1), tab(i).txtAlgnId.getText());
		}

		window.txtFastaPath.setText(SAMPLE);
		window.txtGFFPath.setText(SAMPLE);
		// Refresh fills each tab's file fields from the two folders; here tab 1 gets strainB's
		// .fna and .gff.
		button(window.frmPanGeeAutomated.getContentPane(), "Refresh").doClick();
		assertEquals(SAMPLE + "/strainB.fna", tab(1).txtGenomefasta.getText());
		assertEquals(SAMPLE + "/strainB.gff", tab(1).txtGenomeanno.getText());
	}

	@Test
	public void savedSettingsLoadIntoAFreshWindow() throws Exception {
		window.txtProjectName.setText("three strains");
		window.txtXmfaFile.setText(SAMPLE + "/three.xmfa");
		window.txtDataPath.setText("/data/out");
		window.spinnerGenomes.setValue(2);
		window.btnSetNoGenomes.doClick();
		for (int i = 0; i < 2; i++) {
			tab(i).txtAlgnId.setText(String.valueOf(i + 1));
			tab(i).txtGenomename.setText("strain" + i);
			tab(i).txtGenomefasta.setText(SAMPLE + "/strain" + i + ".fna");
			tab(i).txtGenomeanno.setText(i == 0 ? SAMPLE + "/strain0.gff" : "");
		}
		window.panIdPrefix.setText("X");
		window.frmtdtxtfldOverLap.setValue(0.8);
		window.chchbxPerformeRefinement.setSelected(true);
		window.txtBlastPath.setText("/usr/bin");
		window.refinementWindow.setValue(150);
		File config = tmp.newFile();
		window.saveConfigValues(config);

		Mainwin fresh = newWindow();
		fresh.loadConfigValues(config);
		assertEquals(window.getConfigValues(), fresh.getConfigValues());
		// After loading, the FASTA folder field holds the folder of the FASTA files with a
		// trailing '/'. Each tab title is its genome name.
		assertEquals(SAMPLE + "/", fresh.txtFastaPath.getText());
		assertEquals("strain1", fresh.tabbedPane.getTitleAt(1));

		// Settings without refinement, loaded where it is on
		window.chchbxPerformeRefinement.setSelected(false);
		window.saveConfigValues(config);
		fresh.loadConfigValues(config);
		assertEquals(window.getConfigValues(), fresh.getConfigValues());
		// fresh still has refinement on from the first load, so this checks that loading it off
		// also disables the window size field.
		assertFalse(fresh.refinementWindow.isEnabled());
	}

	@Test
	public void presetsSetTheThresholdsAndHandChangesShowCustom() {
		window.frmtdtxtfldDistanceThres.setValue(0.3);
		assertEquals(ParameterPresets.custom, window.comboBoxPresets.getSelectedItem());

		// Choosing standard sets both thresholds to 0.5. The box stays on standard because those
		// changes happen while settingPreset is set.
		window.comboBoxPresets.setSelectedItem(ParameterPresets.standard);
		assertEquals(0.5, window.frmtdtxtfldOverLap.getValue());
		assertEquals(0.5, window.frmtdtxtfldDistanceThres.getValue());
		assertEquals(ParameterPresets.standard, window.comboBoxPresets.getSelectedItem());
	}

	@Test
	public void cancelStopsARunAndRunWorksAfterwards() throws Exception {
		// The loop never checks for interruption, so the thread ends only if cancel stops it; join
		// waits at most ten seconds.
		Mainwin.mainProcess = new Thread(new Runnable() {
			public void run() {
				while (true)
					Thread.yield();
			}
		});
		Mainwin.mainProcess.start();
		button(window.frmPanGeeAutomated.getContentPane(), "cancel").doClick();
		Mainwin.mainProcess.join(10000);
		assertFalse(Mainwin.mainProcess.isAlive());
		assertTrue(window.textAreaConsole.getText().contains("cancelled"));

		File out = runSample("", 0.5);
		assertTrue(window.textAreaConsole.getText(), window.textAreaConsole.getText().contains("Thank you for using PanGee!"));
		assertTrue(new File(out, "PanGenome/PanGenomeMap.txt").isFile());
		assertTrue(new File(out, "snapshot.pangee").isFile());
	}

	/**
	 * Loads the sample config into the window, sets the PanID prefix and the overlap threshold,
	 * presses RUN and waits for the run; returns the output folder.
	 */
	File runSample(String prefix, double overlap) throws Exception {
		// The config's relative sample-data paths become the absolute sample folder. The line
		// output=sample-output is pointed at a fresh temporary folder; if that exact line is
		// absent, the output setting is left as written.
		File out = tmp.newFolder();
		File config = tmp.newFile();
		String text = new String(Files.readAllBytes(Paths.get(SAMPLE, "sample.config")));
		Files.write(config.toPath(), text.replace("sample-data", SAMPLE).replace("output=sample-output", "output=" + out).getBytes());
		window.loadConfigValues(config);
		window.panIdPrefix.setText(prefix);
		window.frmtdtxtfldOverLap.setValue(overlap);
		button(window.frmPanGeeAutomated.getContentPane(), "RUN").doClick();
		// join returns after sixty seconds even if the run goes on, so only the caller's
		// assertions reveal an unfinished run.
		Mainwin.mainProcess.join(60000);
		return out;
	}

	@Test
	public void aSecondRunUsesItsOwnSettings() throws Exception {
		File first = runSample("FIRST", 0.5);
		File second = runSample("SECOND", 1.0);
		List<String> map = Files.readAllLines(new File(first, "PanGenome/PanGenomeMap.txt").toPath());
		assertEquals(10, map.size() - 1);
		assertEquals("FIRSTPAN000001000", map.get(1).split("\t")[3]);
		// With the overlap threshold 1.0 strainC's rpoB, which covers only part of strainA's in the
		// super genome, stays on its own
		map = Files.readAllLines(new File(second, "PanGenome/PanGenomeMap.txt").toPath());
		assertEquals(11, map.size() - 1);
		assertEquals("SECONDPAN000001000", map.get(1).split("\t")[3]);
	}
}
