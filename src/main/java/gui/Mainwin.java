/*
 * Builds and runs the Swing main window for a pangenome calculation from a multiple alignment. One
 * form collects the alignment file, the output folder, per-genome FASTA and annotation files,
 * thresholds and optional BLAST refinement, then starts the run on a background thread whose
 * output is echoed into a console text area. The constructor lays out the controls, and the nested
 * actions hold the behavior. Most actions reach the window through GUIHandler.theMainwin, which
 * main sets after construction, so they only work once that field points at this window. The
 * genome tabs are the shared state: the Set action sizes them, the alignment header and Refresh
 * fill them, and checkConfig, getConfigValues and the config load and save read or write them.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultCaret;

import main.Config;
import main.GUIHandler;

/**
 * Fields without an access modifier are package-private, so other classes in the gui package can
 * read and set these controls directly.
 */
public class Mainwin {
	/**
	 * Shared by every file chooser in this window as the folder to open in; each approved choice
	 * moves it to the parent folder of the chosen file or folder.
	 */
	public static String lastFilePath = "";
	
	/**
	 * Thread of the current or last run, null before the first run; RUN refuses to start while it
	 * is alive, and cancel stops it.
	 */
	public static Thread mainProcess = null;

	JFrame frmPanGeeAutomated;
	JTextField txtProjectName;
	JTextField txtDataPath;
	JTextField txtXmfaFile;
	JSpinner cores;
	JSpinner spinnerGenomes;
	JTextField panIdPrefix;
	JTextField txtFastaPath;
	JTextField txtGFFPath;
	JSpinner frmtdtxtfldOverLap;
	JSpinner frmtdtxtfldDistanceThres;
	private JButton btnSetMaxCores;
	JTabbedPane tabbedPane;
	Reader consoleReader;
	/**
	 * Created anew for each run and handed to GUIHandler.out, so whatever the run prints is
	 * appended to the console area.
	 */
	PrintStream consoleStream;
	JTextArea textAreaConsole;
	JButton btnSetNoGenomes;
	/**
	 * Filled from the preferred_genome entry when a config file is loaded.
	 */
	String preferredGenome;
	JTextField frmtdtxtstrMaximumGeneSize;
	JLabel lblNumberOfGenomes;
	JButton btnXmfaFile;
	JLabel lblNumberOfCores;
	JCheckBox chchbxPerformeRefinement;
	JTextField txtBlastPath;
	JButton btnBlastFolder;
	JLabel lblRefinementWindow;
	/**
	 * Enabled only while the refinement checkbox is selected, together with the BLAST path field
	 * and its chooser button.
	 */
	JSpinner refinementWindow;
	private JButton btnCancel;
	private JLabel lblPresets;
	JComboBox comboBoxPresets;
	private JSeparator separator;
	private JSeparator separator_1;


	/**
	 * Launch the application.
	 */

	public static void main(String[] args) throws Exception {
		ToolTipManager.sharedInstance().setDismissDelay(20000);
		// A failure to switch to the system look and feel is only reported; the window is still
		// built with the default one.
		try {		
	    	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	    }catch (Exception e) {
	      System.err.println("Look and feel problem: " + e);   
	    }
    
		// The window is built and shown on the Swing event thread, where Swing components are
		// meant to be created and changed.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Mainwin window = new Mainwin();
					window.frmPanGeeAutomated.setVisible(true);
					window.frmPanGeeAutomated.setExtendedState(JFrame.MAXIMIZED_BOTH);
					
					// The actions look the window up through this static field, so it must be set
					// before any of them runs; the doClick just below is the first such use.
					GUIHandler.theMainwin = window;					
					// Clicking Set once creates the genome tab for the spinner's starting value of
					// 1, so the form opens with one genome tab.
					window.btnSetNoGenomes.doClick();
					
					// Program info goes into the console only after the window and its first tab
					// exist.
					GUIHandler.theMainwin.textAreaConsole.append(GUIHandler.programInfo);

				} catch (Exception e) {
					// Any failure while building the window, such as a missing logo image, is
					// printed and the window is not shown.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public Mainwin() {
		// Builds every control but does not show the frame; the caller makes it visible.
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		// The window is one scroll pane around a grid: logo on row 0, project name on row 1, the
		// Input and Parameter tabs on row 4, the genome tabs on row 8, the console on row 9 and
		// the button bar on row 10.
		frmPanGeeAutomated = new JFrame();
		frmPanGeeAutomated.setTitle("PanGee - Alignment based Pangenome calculation");
		frmPanGeeAutomated.setBounds(100, 100, 862, 687);
		frmPanGeeAutomated.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frmPanGeeAutomated.getContentPane().setLayout(new BorderLayout(0, 0));
		frmPanGeeAutomated.setMinimumSize(new Dimension(850, 700));
		
		JScrollPane scrollPane = new JScrollPane();
		frmPanGeeAutomated.getContentPane().add(scrollPane, BorderLayout.CENTER);
		
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		scrollPane.setViewportView(panel);
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[]{0, 0, 0, 0, 0, 0};
		gbl_panel.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		// Column 4 takes all extra width and row 9, the console, all extra height, so a larger
		// window mostly grows the console.
		gbl_panel.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
		gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		panel.setLayout(gbl_panel);
		
		// The logo is loaded as a resource beside this class; if it cannot be found the URL is
		// null and building the ImageIcon throws, which the caller in main catches and prints.
		URL resource = Mainwin.class.getResource("gui_logo_pangee2.png");
		ImageIcon img = new ImageIcon(resource);
		JLabel logo = new JLabel(img);		
		GridBagConstraints gbc_logo = new GridBagConstraints();
		gbc_logo.insets = new Insets(0, 0, 5, 5);
		gbc_logo.gridwidth = 2;
		gbc_logo.anchor = GridBagConstraints.EAST;
		gbc_logo.gridx = 0;
		gbc_logo.gridy = 0;
		panel.add(logo, gbc_logo);
		
		JLabel lblProjectName = new JLabel("Project Name");
		lblProjectName.setToolTipText(ToolTips.projectNameTip);
		GridBagConstraints gbc_lblProjectName = new GridBagConstraints();
		gbc_lblProjectName.insets = new Insets(0, 0, 5, 5);
		gbc_lblProjectName.anchor = GridBagConstraints.EAST;
		gbc_lblProjectName.gridx = 0;
		gbc_lblProjectName.gridy = 1;
		panel.add(lblProjectName, gbc_lblProjectName);
		
		txtProjectName = new JTextField();
		txtProjectName.setToolTipText(ToolTips.projectNameTip);
		GridBagConstraints gbc_txtProjectName = new GridBagConstraints();
		gbc_txtProjectName.gridwidth = 6;
		gbc_txtProjectName.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtProjectName.insets = new Insets(0, 0, 5, 5);
		gbc_txtProjectName.gridx = 1;
		gbc_txtProjectName.gridy = 1;
		panel.add(txtProjectName, gbc_txtProjectName);
		txtProjectName.setColumns(10);
		
		// Input tab: alignment file, output folder, genome count, FASTA and GFF folders, cores and
		// Refresh; it is added to its tab pane further down.
		JPanel panel_files = new JPanel();
		GridBagConstraints gbc_panel_files = new GridBagConstraints();
		gbc_panel_files.insets = new Insets(0, 0, 5, 0);
		gbc_panel_files.gridwidth = 7;
		gbc_panel_files.fill = GridBagConstraints.BOTH;
		gbc_panel_files.gridx = 0;
		gbc_panel_files.gridy = 3;
		GridBagLayout gbl_panel_files = new GridBagLayout();
		gbl_panel_files.columnWidths = new int[]{0, 0, 0, 0, 0, 0};
		gbl_panel_files.rowHeights = new int[]{0, 0, 0};
		gbl_panel_files.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_panel_files.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		panel_files.setLayout(gbl_panel_files);
		
		JLabel lblAlignmentFile = new JLabel("Alignment File");
		lblAlignmentFile.setToolTipText(ToolTips.alignmentfileTip);
		GridBagConstraints gbc_lblAlignmentFile = new GridBagConstraints();
		gbc_lblAlignmentFile.anchor = GridBagConstraints.EAST;
		gbc_lblAlignmentFile.insets = new Insets(0, 0, 5, 5);
		gbc_lblAlignmentFile.gridx = 0;
		gbc_lblAlignmentFile.gridy = 0;
		panel_files.add(lblAlignmentFile, gbc_lblAlignmentFile);
		
		txtXmfaFile = new JTextField();
		txtXmfaFile.setToolTipText(ToolTips.alignmentfileTip);
		GridBagConstraints gbc_txtXmfaFile = new GridBagConstraints();
		gbc_txtXmfaFile.gridwidth = 6;
		gbc_txtXmfaFile.insets = new Insets(0, 0, 5, 5);
		gbc_txtXmfaFile.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtXmfaFile.gridx = 1;
		gbc_txtXmfaFile.gridy = 0;
		panel_files.add(txtXmfaFile, gbc_txtXmfaFile);
		txtXmfaFile.setColumns(10);
		
		btnXmfaFile = new JButton("...");
		GridBagConstraints gbc_btnXmfaFile = new GridBagConstraints();
		gbc_btnXmfaFile.insets = new Insets(0, 0, 5, 0);
		gbc_btnXmfaFile.gridx = 7;
		gbc_btnXmfaFile.gridy = 0;
		panel_files.add(btnXmfaFile, gbc_btnXmfaFile);
		// Besides filling the field, choosing an alignment file reads genome names and IDs from
		// the file's header.
		btnXmfaFile.setAction(new ChooseAlignmentFileAction(txtXmfaFile));
		btnXmfaFile.setToolTipText(ToolTips.alignmentfileTip);
		
		JLabel lblDataPath = new JLabel("Output Data Path");
		lblDataPath.setToolTipText(ToolTips.outputpathTip);
		GridBagConstraints gbc_lblDataPath = new GridBagConstraints();
		gbc_lblDataPath.insets = new Insets(0, 0, 5, 5);
		gbc_lblDataPath.anchor = GridBagConstraints.EAST;
		gbc_lblDataPath.gridx = 0;
		gbc_lblDataPath.gridy = 1;
		panel_files.add(lblDataPath, gbc_lblDataPath);
		
		txtDataPath = new JTextField();
		txtDataPath.setToolTipText(ToolTips.outputpathTip);
		GridBagConstraints gbc_txtDataPath = new GridBagConstraints();
		gbc_txtDataPath.gridwidth = 6;
		gbc_txtDataPath.insets = new Insets(0, 0, 5, 5);
		gbc_txtDataPath.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtDataPath.gridx = 1;
		gbc_txtDataPath.gridy = 1;
		panel_files.add(txtDataPath, gbc_txtDataPath);
		txtDataPath.setColumns(10);
		
		JButton btnSelectDataPath = new JButton("...");
		GridBagConstraints gbc_btnSelectDataPath = new GridBagConstraints();
		gbc_btnSelectDataPath.insets = new Insets(0, 0, 5, 0);
		gbc_btnSelectDataPath.gridx = 7;
		gbc_btnSelectDataPath.gridy = 1;
		panel_files.add(btnSelectDataPath, gbc_btnSelectDataPath);
		// Folder-only chooser; the output path must be a directory.
		btnSelectDataPath.setAction(new ChooseFileAction(txtDataPath, JFileChooser.DIRECTORIES_ONLY));
		btnSelectDataPath.setToolTipText(ToolTips.outputpathTip);
		
		lblNumberOfGenomes = new JLabel("Number of Genomes");
		lblNumberOfGenomes.setToolTipText(ToolTips.numGenomesTip);
		GridBagConstraints gbc_lblNumberOfGenomes = new GridBagConstraints();
		gbc_lblNumberOfGenomes.gridwidth = 1;
		gbc_lblNumberOfGenomes.anchor = GridBagConstraints.WEST;
		gbc_lblNumberOfGenomes.gridx = 0;
		gbc_lblNumberOfGenomes.gridy = 2;
		panel_files.add(lblNumberOfGenomes, gbc_lblNumberOfGenomes);
		
		spinnerGenomes = new JSpinner();
		spinnerGenomes.setToolTipText(ToolTips.numGenomesTip);
		// Genome count from 1 to 100 in steps of 1; changing it does nothing until Set is pressed.
		spinnerGenomes.setModel(new SpinnerNumberModel(1, 1, 100, 1));
		GridBagConstraints gbc_spinnerGenomes = new GridBagConstraints();
		gbc_spinnerGenomes.anchor = GridBagConstraints.WEST;
		gbc_spinnerGenomes.gridx = 1;
		gbc_spinnerGenomes.gridy = 2;
		panel_files.add(spinnerGenomes, gbc_spinnerGenomes);
		
		btnSetNoGenomes = new JButton("Set");
		btnSetNoGenomes.setAction(new GenomesSetAction());
		btnSetNoGenomes.setToolTipText(ToolTips.numGsRepsBtnTip);
	
		GridBagConstraints gbc_btnSetNoGenomes = new GridBagConstraints();
		gbc_btnSetNoGenomes.anchor = GridBagConstraints.WEST;
		gbc_btnSetNoGenomes.gridx = 2;
		gbc_btnSetNoGenomes.gridy = 2;
		panel_files.add(btnSetNoGenomes, gbc_btnSetNoGenomes);
		
		JLabel lblFastaPath = new JLabel("FASTA files Path");
		GridBagConstraints gbc_lblFastaPath = new GridBagConstraints();
		gbc_lblFastaPath.anchor = GridBagConstraints.EAST;
		gbc_lblFastaPath.gridx = 0;
		gbc_lblFastaPath.gridy = 3;
		panel_files.add(lblFastaPath, gbc_lblFastaPath);
		
		// Folder scanned by Refresh for FASTA files whose names contain a genome name.
		txtFastaPath = new JTextField();
		txtFastaPath.setToolTipText(ToolTips.outputpathTip);
		GridBagConstraints gbc_txtFastaPath = new GridBagConstraints();
		gbc_txtFastaPath.gridwidth = 5;
		gbc_txtFastaPath.insets = new Insets(0, 0, 5, 5);
		gbc_txtFastaPath.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtFastaPath.gridx = 1;
		gbc_txtFastaPath.gridy = 3;
		panel_files.add(txtFastaPath, gbc_txtFastaPath);
		txtFastaPath.setColumns(10);
		
		JButton btnSelectFastaPath = new JButton("...");
		GridBagConstraints gbc_btnSelectFastaPath = new GridBagConstraints();
		gbc_btnSelectFastaPath.insets = new Insets(0, 0, 5, 0);
		gbc_btnSelectFastaPath.gridx = 7;
		gbc_btnSelectFastaPath.gridy = 3;
		panel_files.add(btnSelectFastaPath, gbc_btnSelectFastaPath);
		// Folder-only chooser for the FASTA folder.
		btnSelectFastaPath.setAction(new ChooseFileAction(txtFastaPath, JFileChooser.DIRECTORIES_ONLY));
		
		JLabel lblGFFPath = new JLabel("GFF files Path");
		GridBagConstraints gbc_lblGFFPath = new GridBagConstraints();
		gbc_lblGFFPath.insets = new Insets(0, 0, 5, 5);
		gbc_lblGFFPath.anchor = GridBagConstraints.EAST;
		gbc_lblGFFPath.gridx = 0;
		gbc_lblGFFPath.gridy = 4;
		panel_files.add(lblGFFPath, gbc_lblGFFPath);
		
		// Folder scanned by Refresh for annotation files.
		txtGFFPath = new JTextField();
		txtGFFPath.setToolTipText(ToolTips.outputpathTip);
		GridBagConstraints gbc_txtGFFPath = new GridBagConstraints();
		gbc_txtGFFPath.gridwidth = 5;
		gbc_txtGFFPath.insets = new Insets(0, 0, 5, 5);
		gbc_txtGFFPath.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtGFFPath.gridx = 1;
		gbc_txtGFFPath.gridy = 4;
		panel_files.add(txtGFFPath, gbc_txtGFFPath);
		txtGFFPath.setColumns(10);
		
		JButton btnSelectGFFPath = new JButton("...");
		GridBagConstraints gbc_btnSelectGFFPath = new GridBagConstraints();
		gbc_btnSelectGFFPath.insets = new Insets(0, 0, 5, 0);
		gbc_btnSelectGFFPath.gridx = 7;
		gbc_btnSelectGFFPath.gridy = 4;
		panel_files.add(btnSelectGFFPath, gbc_btnSelectGFFPath);
		btnSelectGFFPath.setAction(new ChooseFileAction(txtGFFPath, JFileChooser.DIRECTORIES_ONLY));

		
		lblNumberOfCores = new JLabel("CPU cores to be used");
		GridBagConstraints gbc_lblNumberOfCores = new GridBagConstraints();
		gbc_lblNumberOfCores.gridwidth = 1;
		gbc_lblNumberOfCores.anchor = GridBagConstraints.EAST;
		gbc_lblNumberOfCores.insets = new Insets(0, 0, 5, 5);
		gbc_lblNumberOfCores.gridx = 0;
		gbc_lblNumberOfCores.gridy = 5;
		panel_files.add(lblNumberOfCores, gbc_lblNumberOfCores);

		cores = new JSpinner();
		// Starts at the processor count the JVM reports and accepts values from 1 to 100.
		cores.setModel(new SpinnerNumberModel(Runtime.getRuntime().availableProcessors(), 1, 100, 1));
		GridBagConstraints gbc_cores = new GridBagConstraints();
		gbc_cores.anchor = GridBagConstraints.WEST;
		gbc_cores.gridx = 1;
		gbc_cores.gridy = 5;
		panel_files.add(cores, gbc_cores);
		
		btnSetMaxCores = new JButton("Max");
		// The Max button resets the spinner to the processor count after the user has lowered it.
		btnSetMaxCores.setAction(new MaxCoreSetAction());
		GridBagConstraints gbc_btnSetMaxCores = new GridBagConstraints();
		gbc_btnSetMaxCores.anchor = GridBagConstraints.WEST;
		gbc_btnSetMaxCores.gridx = 2;
		gbc_btnSetMaxCores.gridy = 5;
		panel_files.add(btnSetMaxCores, gbc_btnSetMaxCores);
		
		JLabel applySettigns = new JLabel("Apply Settings");
		GridBagConstraints gbc_applySettigns = new GridBagConstraints();
		gbc_applySettigns.gridwidth = 1;
		gbc_applySettigns.anchor = GridBagConstraints.EAST;
		gbc_applySettigns.insets = new Insets(0, 0, 5, 5);
		gbc_applySettigns.gridx = 0;
		gbc_applySettigns.gridy = 6;
		panel_files.add(applySettigns, gbc_applySettigns);
		
		// Refresh fills each genome tab's FASTA and annotation paths from the two folders above.
		JButton btnRefresh = new JButton("Refresh");
		btnRefresh.setAction(new RefreshAction());
		GridBagConstraints gbc_btnRefresh = new GridBagConstraints();
		gbc_btnRefresh.anchor = GridBagConstraints.WEST;
		gbc_btnRefresh.gridx = 1;
		gbc_btnRefresh.gridy = 6;
		panel_files.add(btnRefresh, gbc_btnRefresh);
		
		// Parameter tab. Columns 5 and 8 get a minimum width of 10 pixels and rows 1, 3, 5 and so
		// on a minimum height of 5; cells holding larger components still grow past these.
		JPanel panel_1 = new JPanel();
		GridBagConstraints gbc_panel_1 = new GridBagConstraints();
		gbc_panel_1.insets = new Insets(0, 0, 5, 0);
		gbc_panel_1.gridwidth = 7;
		gbc_panel_1.fill = GridBagConstraints.BOTH;
		gbc_panel_1.gridx = 0;
		gbc_panel_1.gridy = 6;
		GridBagLayout gbl_panel_1 = new GridBagLayout();
		gbl_panel_1.columnWidths = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		gbl_panel_1.columnWidths[5] = 10;
		gbl_panel_1.columnWidths[8] = 10;
		gbl_panel_1.rowHeights = new int[]{0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 0};
		gbl_panel_1.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_panel_1.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		panel_1.setLayout(gbl_panel_1);
		

		
		lblPresets = new JLabel("parameter preset");
		GridBagConstraints gbc_lblPresets = new GridBagConstraints();
		gbc_lblPresets.anchor = GridBagConstraints.EAST;
		gbc_lblPresets.insets = new Insets(0, 0, 5, 5);
		gbc_lblPresets.gridx = 0;
		gbc_lblPresets.gridy = 0;
		panel_1.add(lblPresets, gbc_lblPresets);
		
		comboBoxPresets = new JComboBox();
		GridBagConstraints gbc_comboBoxPrestets = new GridBagConstraints();
		gbc_comboBoxPrestets.insets = new Insets(0, 0, 5, 5);
		// The combo box starts on ParameterPresets.standard and reports selections to a
		// PresetListener of the shared ParameterPresets instance.
		comboBoxPresets.setModel(new DefaultComboBoxModel(ParameterPresets.presets));
		comboBoxPresets.setSelectedItem(ParameterPresets.standard);
		// The two threshold spinners below report their changes to a SetToCustomListener of the
		// same instance.
		comboBoxPresets.addActionListener(ParameterPresets.instance.new PresetListener());
		gbc_comboBoxPrestets.gridwidth = 2;
		gbc_comboBoxPrestets.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBoxPrestets.gridx = 1;
		gbc_comboBoxPrestets.gridy = 0;
		panel_1.add(comboBoxPresets, gbc_comboBoxPrestets);
		
		panIdPrefix = new JTextField();
		GridBagConstraints gbc_panIdPrefix = new GridBagConstraints();
		gbc_panIdPrefix.gridwidth = 3;
		gbc_panIdPrefix.insets = new Insets(0, 0, 5, 5);
		gbc_panIdPrefix.fill = GridBagConstraints.HORIZONTAL;
		gbc_panIdPrefix.gridx = 8;
		gbc_panIdPrefix.gridy = 0;
		panel_1.add(panIdPrefix, gbc_panIdPrefix);
		panIdPrefix.setColumns(10);
		
		// Separator across the tab between the preset row and the parameter rows.
		separator = new JSeparator();
		GridBagConstraints gbc_separator = new GridBagConstraints();
		gbc_separator.fill = GridBagConstraints.HORIZONTAL;
		gbc_separator.gridwidth = 14;
		gbc_separator.insets = new Insets(0, 0, 5, 0);
		gbc_separator.gridx = 0;
		gbc_separator.gridy = 2;
		panel_1.add(separator, gbc_separator);
		
		JLabel lblOverLap = new JLabel("Gene Overlap Threshold");
		GridBagConstraints gbc_lblOverLap = new GridBagConstraints();
		gbc_lblOverLap.insets = new Insets(0, 0, 5, 5);
		gbc_lblOverLap.anchor = GridBagConstraints.EAST;
		gbc_lblOverLap.gridx = 0;
		gbc_lblOverLap.gridy = 3;
		panel_1.add(lblOverLap, gbc_lblOverLap);

		frmtdtxtfldOverLap = new JSpinner();
		frmtdtxtfldOverLap.setToolTipText(ToolTips.stepHeightTip);
		// Overlap threshold is a Double from 0.0 to 1.0 in steps of 0.05, starting at 0.5;
		// getConfigValues casts the value to Double, so this model must stay Double-based.
		frmtdtxtfldOverLap.setModel(new SpinnerNumberModel(new Double(0.5), new Double(0.0), new Double(1.0), new Double(0.05)));
		frmtdtxtfldOverLap.addChangeListener(ParameterPresets.instance.new SetToCustomListener());
		GridBagConstraints gbc_frmtdtxtfldOverLap = new GridBagConstraints();
		gbc_frmtdtxtfldOverLap.insets = new Insets(0, 0, 5, 5);
		gbc_frmtdtxtfldOverLap.fill = GridBagConstraints.HORIZONTAL;
		gbc_frmtdtxtfldOverLap.gridx = 2;
		gbc_frmtdtxtfldOverLap.gridy = 3;
		panel_1.add(frmtdtxtfldOverLap, gbc_frmtdtxtfldOverLap);
		
		JLabel lblDistanceThres = new JLabel("Gene Distance Threshold");
		GridBagConstraints gbc_lblDistanceThresp = new GridBagConstraints();
		gbc_lblDistanceThresp.insets = new Insets(0, 0, 5, 5);
		gbc_lblDistanceThresp.anchor = GridBagConstraints.EAST;
		gbc_lblDistanceThresp.gridx = 0;
		gbc_lblDistanceThresp.gridy = 4;
		panel_1.add(lblDistanceThres, gbc_lblDistanceThresp);

		frmtdtxtfldDistanceThres = new JSpinner();
		frmtdtxtfldDistanceThres.setToolTipText(ToolTips.stepHeightTip);
		// Same Double range and step as the overlap threshold, for the same reason.
		frmtdtxtfldDistanceThres.setModel(new SpinnerNumberModel(new Double(0.5), new Double(0.0), new Double(1.0), new Double(0.05)));
		frmtdtxtfldDistanceThres.addChangeListener(ParameterPresets.instance.new SetToCustomListener());
		GridBagConstraints gbc_frmtdtxtfldDistanceThres = new GridBagConstraints();
		gbc_frmtdtxtfldDistanceThres.insets = new Insets(0, 0, 5, 5);
		gbc_frmtdtxtfldDistanceThres.fill = GridBagConstraints.HORIZONTAL;
		gbc_frmtdtxtfldDistanceThres.gridx = 2;
		gbc_frmtdtxtfldDistanceThres.gridy = 4;
		panel_1.add(frmtdtxtfldDistanceThres, gbc_frmtdtxtfldDistanceThres);
				
		JLabel lblMaximumGeneSize = new JLabel("Maximum Gene Size");
		GridBagConstraints gbc_lblMaximumGeneSize = new GridBagConstraints();
		gbc_lblMaximumGeneSize.insets = new Insets(0, 0, 5, 5);
		gbc_lblMaximumGeneSize.anchor = GridBagConstraints.EAST;
		gbc_lblMaximumGeneSize.gridx = 7;
		gbc_lblMaximumGeneSize.gridy = 3;
		panel_1.add(lblMaximumGeneSize, gbc_lblMaximumGeneSize);
		
		// Maximum gene size is free text, starting at 20000; it is saved exactly as typed, with no
		// number check here.
		frmtdtxtstrMaximumGeneSize = new JTextField("20000");
		GridBagConstraints gbc_frmtdtxtstrMaximumGeneSize = new GridBagConstraints();
		gbc_frmtdtxtstrMaximumGeneSize.gridwidth = 1;
		gbc_frmtdtxtstrMaximumGeneSize.insets = new Insets(0, 0, 5, 5);
		gbc_frmtdtxtstrMaximumGeneSize.fill = GridBagConstraints.HORIZONTAL;
		gbc_frmtdtxtstrMaximumGeneSize.gridx = 8;
		gbc_frmtdtxtstrMaximumGeneSize.gridy = 3;
		panel_1.add(frmtdtxtstrMaximumGeneSize, gbc_frmtdtxtstrMaximumGeneSize);
		frmtdtxtstrMaximumGeneSize.setColumns(10);

		chchbxPerformeRefinement = new JCheckBox();
		// The checkbox's action switches the BLAST path field, its chooser button and the window
		// spinner on or off together.
		chchbxPerformeRefinement.setAction(new BlastDirectory());
		GridBagConstraints gbc_chckbxPerformeRefinement = new GridBagConstraints();
		gbc_chckbxPerformeRefinement.gridwidth = 1;
		gbc_chckbxPerformeRefinement.anchor = GridBagConstraints.WEST;
		gbc_chckbxPerformeRefinement.insets = new Insets(0, 0, 5, 5);
		gbc_chckbxPerformeRefinement.gridx = 0;
		gbc_chckbxPerformeRefinement.gridy = 5;
		panel_1.add(chchbxPerformeRefinement, gbc_chckbxPerformeRefinement);
		
		JLabel lblBlastPath = new JLabel("Path to Blast");
		GridBagConstraints gbc_lblBlastPath = new GridBagConstraints();
		gbc_lblBlastPath.insets = new Insets(0, 0, 5, 5);
		gbc_lblBlastPath.anchor = GridBagConstraints.EAST;
		gbc_lblBlastPath.gridx = 7;
		gbc_lblBlastPath.gridy = 5;
		panel_1.add(lblBlastPath, gbc_lblBlastPath);
		
		// The BLAST path starts read-only, its button disabled and the window spinner disabled, to
		// match the unchecked refinement box.
		txtBlastPath = new JTextField();
		txtBlastPath.setToolTipText(ToolTips.outputpathTip);
		GridBagConstraints gbc_txtBlastPath = new GridBagConstraints();
		gbc_txtBlastPath.gridwidth = 5;
		gbc_txtBlastPath.insets = new Insets(0, 0, 5, 5);
		gbc_txtBlastPath.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtBlastPath.gridx = 8;
		gbc_txtBlastPath.gridy = 5;
		panel_1.add(txtBlastPath, gbc_txtBlastPath);
		txtBlastPath.setColumns(10);
		txtBlastPath.setEditable(false);
				
		btnBlastFolder = new JButton("...");
		GridBagConstraints gbc_btnBlastFolder = new GridBagConstraints();
		gbc_btnBlastFolder.insets = new Insets(0, 0, 5, 0);
		// GridBagLayout adds columns as needed, so this button lands to the right of the
		// five-column path field even though the layout declares fewer columns.
		gbc_btnBlastFolder.gridx = 20;
		gbc_btnBlastFolder.gridy = 5;
		panel_1.add(btnBlastFolder, gbc_btnBlastFolder);
		btnBlastFolder.setAction(new ChooseBlastFolder(txtBlastPath));
		btnBlastFolder.setEnabled(false);
		
		lblRefinementWindow = new JLabel("Refinement window");
		GridBagConstraints gbc_lblRefinementWindow = new GridBagConstraints();
		gbc_lblRefinementWindow.gridwidth = 1;
		gbc_lblRefinementWindow.anchor = GridBagConstraints.EAST;
		gbc_lblRefinementWindow.insets = new Insets(0, 0, 5, 5);
		gbc_lblRefinementWindow.gridx = 7;
		gbc_lblRefinementWindow.gridy = 6;
		panel_1.add(lblRefinementWindow, gbc_lblRefinementWindow);
		
		refinementWindow = new JSpinner();
		// Refinement window from 10 upward in steps of 25, starting at 100.
		refinementWindow.setModel(new SpinnerNumberModel(100, 10, Integer.MAX_VALUE, 25));
		GridBagConstraints gbc_refinementWindow = new GridBagConstraints();
		gbc_refinementWindow.anchor = GridBagConstraints.WEST;
		gbc_refinementWindow.gridx = 8;
		gbc_refinementWindow.gridy = 6;
		panel_1.add(refinementWindow, gbc_refinementWindow);
		refinementWindow.setEnabled(false);
		
		JTabbedPane inputParameterTab = new JTabbedPane(JTabbedPane.TOP);
		GridBagConstraints gbc_inputParameterTab = new GridBagConstraints();
		gbc_inputParameterTab.insets = new Insets(0, 0, 5, 0);
		gbc_inputParameterTab.gridwidth = 7;
		gbc_inputParameterTab.fill = GridBagConstraints.BOTH;
		gbc_inputParameterTab.gridx = 0;
		gbc_inputParameterTab.gridy = 4;
		panel.add(inputParameterTab, gbc_inputParameterTab);
		
		// Both panels are filled before they are added as tabs; only the label below is added to
		// the Parameter panel afterwards.
		inputParameterTab.addTab("Input", panel_files);
		inputParameterTab.addTab("Parameter", panel_1);
	
		
		// GridBagLayout places components by their grid coordinates, so adding this label after
		// its field still puts it to the field's left.
		JLabel lblPanPrefix = new JLabel("PanID Prefix");
		GridBagConstraints gbc_lblPanPrefix = new GridBagConstraints();
		gbc_lblPanPrefix.insets = new Insets(0, 0, 5, 5);
		gbc_lblPanPrefix.anchor = GridBagConstraints.EAST;
		gbc_lblPanPrefix.gridx = 7;
		gbc_lblPanPrefix.gridy = 0;
		panel_1.add(lblPanPrefix, gbc_lblPanPrefix);
		
		// Holds one GenomeTab per genome; code in this class casts every component of this pane to
		// GenomeTab, so nothing else may be added to it.
		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		GridBagConstraints gbc_tabbedPane = new GridBagConstraints();
		gbc_tabbedPane.insets = new Insets(0, 0, 5, 0);
		gbc_tabbedPane.gridwidth = 7;
		gbc_tabbedPane.fill = GridBagConstraints.BOTH;
		gbc_tabbedPane.gridx = 0;
		gbc_tabbedPane.gridy = 8;
		panel.add(tabbedPane, gbc_tabbedPane);
				
		JScrollPane scrollPane_1 = new JScrollPane();
		GridBagConstraints gbc_scrollPane_1 = new GridBagConstraints();
		gbc_scrollPane_1.gridwidth = 7;
		gbc_scrollPane_1.weighty = 1.0;
		gbc_scrollPane_1.insets = new Insets(0, 0, 5, 0);
		gbc_scrollPane_1.fill = GridBagConstraints.BOTH;
		gbc_scrollPane_1.gridx = 0;
		gbc_scrollPane_1.gridy = 9;
		panel.add(scrollPane_1, gbc_scrollPane_1);
		
		textAreaConsole = new JTextArea();
		textAreaConsole.setRows(5);
		
		// ALWAYS_UPDATE moves the caret on each append, even when the append comes from the run
		// thread, so the console keeps scrolling to the newest output.
		DefaultCaret caret = (DefaultCaret)this.textAreaConsole.getCaret();
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		scrollPane_1.setViewportView(textAreaConsole);
		
		// Button bar: Load and Save on the left, then cancel, RUN and Exit on the right, past the
		// stretching column 2.
		JPanel panel_5 = new JPanel();
		GridBagConstraints gbc_panel_5 = new GridBagConstraints();
		gbc_panel_5.gridwidth = 7;
		gbc_panel_5.fill = GridBagConstraints.BOTH;
		gbc_panel_5.gridx = 0;
		gbc_panel_5.gridy = 10;
		panel.add(panel_5, gbc_panel_5);
		GridBagLayout gbl_panel_5 = new GridBagLayout();
		gbl_panel_5.columnWidths = new int[]{0, 0, 0, 0, 0, 0, 0};
		gbl_panel_5.rowHeights = new int[]{0, 0};
		gbl_panel_5.columnWeights = new double[]{0.0, 0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_panel_5.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		panel_5.setLayout(gbl_panel_5);
		
		JButton btnLoad = new JButton("Load");
		GridBagConstraints gbc_btnLoad = new GridBagConstraints();
		gbc_btnLoad.insets = new Insets(0, 0, 0, 5);
		gbc_btnLoad.gridx = 0;
		gbc_btnLoad.gridy = 0;
		panel_5.add(btnLoad, gbc_btnLoad);
		btnLoad.setAction(new LoadConfigAction());
		
		JButton btnSave = new JButton("Save");
		GridBagConstraints gbc_btnSave = new GridBagConstraints();
		gbc_btnSave.insets = new Insets(0, 0, 0, 5);
		gbc_btnSave.gridx = 1;
		gbc_btnSave.gridy = 0;
		panel_5.add(btnSave, gbc_btnSave);
		btnSave.setAction(new SaveConfigAction());
		
		btnCancel = new JButton("cancel");
		GridBagConstraints gbc_btnCancel = new GridBagConstraints();
		gbc_btnCancel.insets = new Insets(0, 0, 0, 5);
		gbc_btnCancel.gridx = 3;
		gbc_btnCancel.gridy = 0;
		panel_5.add(btnCancel, gbc_btnCancel);
		btnCancel.setAction(new CancelRunAction());
		
		JButton btnRun = new JButton("RUN");
		GridBagConstraints gbc_btnRun = new GridBagConstraints();
		gbc_btnRun.gridx = 4;
		gbc_btnRun.gridy = 0;
		panel_5.add(btnRun, gbc_btnRun);
		btnRun.setAction(new RunFromGuiAction());
		
		JButton btnExit = new JButton("Exit");
		GridBagConstraints gbc_btnExit = new GridBagConstraints();
		gbc_btnExit.gridx = 5;
		gbc_btnExit.gridy = 0;
		panel_5.add(btnExit, gbc_btnExit);
		btnExit.setAction(new ExitAction());

	}
	

			
	/**
	 * Fills each genome tab's FASTA and annotation paths by matching file names in the chosen
	 * folders against the genome names.
	 */
	private class RefreshAction extends AbstractAction {
		private static final long serialVersionUID = -2788766605857798245L;
		

		public RefreshAction() {
			putValue(NAME, "Refresh");
			putValue(SHORT_DESCRIPTION, "Some short description");
		}
		/**
		 * Each folder pass runs only when its folder field is filled and an alignment file is set.
		 * The two passes are independent, so one can run without the other.
		 */
		public void actionPerformed(ActionEvent e) {
			
			// fasta-folder content
			if (!(txtFastaPath.getText().equals("")) && !(txtXmfaFile.getText().equals("")))
			{
				String fasta_folder = txtFastaPath.getText();
				// A trailing slash is cut so the joined path has a single separator; for example
				// "/data/fa/" and "a.fna" give "/data/fa/a.fna".
				if (fasta_folder.endsWith("/")){
					fasta_folder = fasta_folder.substring(0, fasta_folder.length()-1);
				}
				File fasta_dir = new File(fasta_folder);
				
				// Only names ending in .fna, .fa or .fasta are listed.
				String fasta_folder_content[] = fasta_dir.list(new FilenameFilter() {
				    public boolean accept(File dir, String name) {
				        if (name.endsWith(".fna") || name.endsWith(".fa") || name.endsWith(".fasta"))
				        	return true;
				        else
				        	return false;
				    }
				});
				// A folder that does not exist lists nothing.
				if (fasta_folder_content == null)
					fasta_folder_content = new String[0];
			
				// Every component of the genome tab pane is a GenomeTab, so the cast holds.
				for (Component c : GUIHandler.theMainwin.tabbedPane.getComponents()) {
					GenomeTab gt = (GenomeTab) c;
					String gt_name = gt.txtGenomename.getText();
					// A name containing a dot keeps only the text before the first dot, and the
					// shortened name is written back into the tab; "strainA.fna" becomes
					// "strainA".
					if (gt_name.contains(".")){
						gt_name = gt_name.split("\\.")[0];
						gt.txtGenomename.setText(gt_name);
					}
					// Any file whose name contains the genome name sets the path, so with several
					// matches the last one in the listing wins, and File.list promises no order.
					// An empty genome name matches every file.
					for (String fileName: fasta_folder_content){
						if (fileName.contains(gt_name))
							gt.txtGenomefasta.setText(fasta_folder+"/"+fileName);
					}
				}
			}
			
			// annotation-folder content
			if (!(txtGFFPath.getText().equals("")) && !(txtXmfaFile.getText().equals("")))
			{
				final String gff_folder = txtGFFPath.getText();
				File gff_dir = new File(gff_folder);
				
				// Annotation files are those ending in .gff, .gff3, .gb or .gbk.
				String gff_folder_content[] = gff_dir.list(new FilenameFilter() {
				    public boolean accept(File dir, String name) {
				        if (name.endsWith(".gff") || name.endsWith(".gff3") || name.endsWith(".gb") || name.endsWith(".gbk"))
				        	return true;
				        else
				        	return false;
				    }
				});
				// File.list returns null for a folder that does not exist or cannot be read; that
				// case is treated as an empty folder.
				if (gff_folder_content == null)
					gff_folder_content = new String[0];
				
				for (Component c : GUIHandler.theMainwin.tabbedPane.getComponents()) {
					GenomeTab gt = (GenomeTab) c;
					String gt_name = gt.txtGenomename.getText();
					// In this pass the shortened name is used only for matching and is not written
					// back into the tab.
					if (gt_name.contains("."))
						gt_name = gt_name.split("\\.")[0];
					for (String fileName: gff_folder_content){
						if (fileName.contains(gt_name))
							gt.txtGenomeanno.setText(gff_folder+"/"+fileName);
					}
				}
			}
		}
	}		

	
	/**
	 * Makes the number of genome tabs equal the genome spinner's value.
	 */
	private class GenomesSetAction extends AbstractAction {
		private static final long serialVersionUID = -7242823398209492522L;
		public GenomesSetAction() {
			putValue(NAME, "Set");
			putValue(SHORT_DESCRIPTION, "Some short description");
		}
		public void actionPerformed(ActionEvent e) {
			int numGenomes = (Integer)GUIHandler.theMainwin.spinnerGenomes.getValue();	
			// Tabs are removed from the end, so the first tabs keep their entries; going from 5 to
			// 3 drops "Genome 4" and "Genome 5".
			while (GUIHandler.theMainwin.tabbedPane.getComponentCount() > numGenomes) 
				GUIHandler.theMainwin.tabbedPane.remove(GUIHandler.theMainwin.tabbedPane.getComponentCount()-1);			
			if (numGenomes > GUIHandler.theMainwin.tabbedPane.getComponentCount()) {
				// New tabs are numbered after the existing ones, so growing from 2 to 4 adds
				// "Genome 3" and "Genome 4".
				for (int i=GUIHandler.theMainwin.tabbedPane.getComponentCount(); i<numGenomes; i++) 
					GUIHandler.theMainwin.tabbedPane.addTab("Genome "+(i+1), new GenomeTab(GUIHandler.theMainwin, 1));
			}	
			// GUIHandler's cache is cleared after every resize, even one that changes nothing.
			GUIHandler.clearCache();
		}
	}	
	
	/**
	 * Asks for confirmation, then ends the program.
	 */
	private class ExitAction extends AbstractAction {
		private static final long serialVersionUID = -7242823398209492522L;
		public ExitAction() {
			putValue(NAME, "Exit");
		}
		public void actionPerformed(ActionEvent e) {
			int option = JOptionPane.showConfirmDialog(null, "Do you really want to close the program?", "Exit", JOptionPane.YES_NO_OPTION);
			if (option == JOptionPane.YES_OPTION) {
				System.out.println("Bye, bye :-(");
				// System.exit ends the whole JVM, including a run still going on its background
				// thread.
				System.exit(0);
			}
		}
	}
	
	/**
	 * Action of the refinement checkbox; it fires when the user clicks the box, not when
	 * setSelected is called.
	 */
	private class BlastDirectory extends AbstractAction {
		private static final long serialVersionUID = -8498539470128817022L;
		public BlastDirectory() {
			putValue(NAME, "Perform a refinement");
			putValue(SHORT_DESCRIPTION, "Select if the overlapping orthologous groups should be refined");
		}
		public void actionPerformed(ActionEvent e) {
			boolean b = GUIHandler.theMainwin.chchbxPerformeRefinement.isSelected();
			GUIHandler.theMainwin.txtBlastPath.setEditable(b);
			GUIHandler.theMainwin.btnBlastFolder.setEnabled(b);
			GUIHandler.theMainwin.refinementWindow.setEnabled(b);
			// The grey background marks the BLAST path as unused while refinement is off.
			if (b)
				GUIHandler.theMainwin.txtBlastPath.setBackground(Color.WHITE);
			else
				GUIHandler.theMainwin.txtBlastPath.setBackground(Color.lightGray);				
		}
	}	
	
	/**
	 * Opens a chooser and writes the absolute path of the chosen item into its field; subclasses
	 * change only the selection mode.
	 */
	private class ChooseBlastFolder extends AbstractAction {		
		
		private static final long serialVersionUID = 4320672672779152784L;

		/**
		 * Defaults to folders only; ChooseFileAction overwrites it after the constructor has run,
		 * and actionPerformed reads it at click time.
		 */
		private int fileSelMode = JFileChooser.DIRECTORIES_ONLY;
		JTextField myField;
		public ChooseBlastFolder(JTextField myField) {
			putValue(NAME, "...");
			this.myField = myField;
		}
		public void actionPerformed(ActionEvent e) {
			// The dialog opens in lastFilePath; cancelling leaves both the field and lastFilePath
			// unchanged.
			JFileChooser fc = new JFileChooser(lastFilePath);
			fc.setFileSelectionMode(fileSelMode);
			if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
				myField.setText(fc.getSelectedFile().getAbsolutePath());
				// The parent is stored even when a folder was chosen, so the next dialog opens
				// beside that folder rather than inside it.
				lastFilePath = fc.getSelectedFile().getParent();
			}
		}
	}	

	/**
	 * Chooses a file or a folder, as the selection mode says, into the field.
	 */
	class ChooseFileAction extends ChooseBlastFolder {
		private static final long serialVersionUID = -5311386186441871213L;
		public ChooseFileAction(JTextField myField, int fileSelMode) {
			super(myField);
			// Set after the super constructor; since the mode is read only on click, the new value
			// is the one used.
			super.fileSelMode = fileSelMode;
		}
	}

	/**
	 * Chooses the alignment file, then takes the genome names and IDs from its header.
	 */
	private class ChooseAlignmentFileAction extends ChooseFileAction {
		private static final long serialVersionUID = 6093542447911426322L;
		public ChooseAlignmentFileAction(JTextField myField) {
			super(myField, JFileChooser.FILES_ONLY);
		}
		public void actionPerformed(ActionEvent e) {
			// The header is parsed only when the path actually changed; cancelling or choosing the
			// same file again leaves the genome tabs alone.
			String before = myField.getText();
			super.actionPerformed(e);
			if (!myField.getText().equals(before))
				setNamesAndIDsFromXMFA();
		}
	}

	private class LoadConfigAction extends AbstractAction {
		private static final long serialVersionUID = 3342981468727052731L;
		public LoadConfigAction() {
			putValue(NAME, "Load");
			putValue(SHORT_DESCRIPTION, "Load the settings from a config file");
		}
		/**
		 * Loads the form from the chosen file; cancelling does nothing.
		 */
		public void actionPerformed(ActionEvent e) {
			JFileChooser fc = new JFileChooser(lastFilePath);
			if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
				loadConfigValues(fc.getSelectedFile());
				lastFilePath = fc.getSelectedFile().getParent();
			}
		}
	}

	private class SaveConfigAction extends AbstractAction {
		private static final long serialVersionUID = -1290017011592357422L;
		public SaveConfigAction() {
			putValue(NAME, "Save");
			putValue(SHORT_DESCRIPTION, "Save the settings to a config file");
		}
		/**
		 * Writes the form to the chosen file. A write error is reported in a dialog, and
		 * lastFilePath moves to the chosen folder either way.
		 */
		public void actionPerformed(ActionEvent e) {
			JFileChooser fc = new JFileChooser(lastFilePath);
			if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
				try {
					saveConfigValues(fc.getSelectedFile());
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(null, "The config file could not be written:\n"+ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
				lastFilePath = fc.getSelectedFile().getParent();
			}
		}
	}

	/**
	 * Starts the run in its own thread, so that the window stays live, with its output in the
	 * console area.
	 */
	private class RunFromGuiAction extends AbstractAction {
		private static final long serialVersionUID = 8520465014402961513L;
		public RunFromGuiAction() {
			putValue(NAME, "RUN");
			putValue(SHORT_DESCRIPTION, "Start the calculation");
		}
		/**
		 * Nothing happens while a run is alive, or when checkConfig finds a problem; checkConfig
		 * returns true in that case after showing its warnings.
		 */
		public void actionPerformed(ActionEvent e) {
			if ((mainProcess != null && mainProcess.isAlive()) || checkConfig())
				return;
			// Each byte written is appended to the console. The single-byte write turns each byte
			// into a char, which gives the intended text only for single-byte characters; the
			// array write decodes with the platform charset.
			consoleStream = new PrintStream(new OutputStream() {
				public void write(int b) {
					textAreaConsole.append(String.valueOf((char) b));
				}
				public void write(byte[] b, int off, int len) {
					textAreaConsole.append(new String(b, off, len));
				}
			}, true);
			// GUIHandler.out is set before the thread starts, so the run writes to the console
			// from its first line.
			GUIHandler.out = consoleStream;
			mainProcess = new Thread(new Runnable() {
				public void run() {
					try {
						GUIHandler.run();
					} catch (Exception ex) {
						// An exception from the run is printed into the console instead of ending
						// the thread silently.
						ex.printStackTrace(consoleStream);
					}
				}
			});
			mainProcess.start();
		}
	}

	/**
	 * Stops a running calculation from the cancel button.
	 */
	private class CancelRunAction extends AbstractAction {
		private static final long serialVersionUID = -4386259186829386711L;
		public CancelRunAction() {
			putValue(NAME, "cancel");
			putValue(SHORT_DESCRIPTION, "Stop the running calculation");
		}
		/**
		 * The run never checks for an interrupt, so its thread is stopped.
		 */
		@SuppressWarnings("deprecation")
		public void actionPerformed(ActionEvent e) {
			// Without a live run thread the click does nothing.
			if (mainProcess != null && mainProcess.isAlive()) {
				// Thread.stop throws ThreadDeath in the run thread at whatever point it has
				// reached, so the run ends there.
				mainProcess.stop();
				textAreaConsole.append("\nThe run was cancelled.\n");
			}
		}
	}

	/**
	 * Sets the cores spinner to the processor count the JVM reports.
	 */
	private class MaxCoreSetAction extends AbstractAction {
		private static final long serialVersionUID = -3030982665405418362L;
		public MaxCoreSetAction() {
			putValue(NAME, "Max");
			putValue(SHORT_DESCRIPTION, "Some short description");
		}
		public void actionPerformed(ActionEvent e) {
			int maxCores = Runtime.getRuntime().availableProcessors();			
			GUIHandler.theMainwin.cores.setValue(maxCores);
		}
	}	
	
	/**
	 * Shows one warning dialog per problem found and returns true if there was any, false when the
	 * form may run. All checks run before returning, so the user sees every problem at once.
	 */
	public boolean checkConfig() {
		boolean somethingWrong = false;

		// check for non-unique alignment IDs	
		Set<String> stringSet = new HashSet<String>(); 
		boolean someEmpty = false;
		// IDs are trimmed before comparing, so "1" and " 1 " count as the same ID.
		for (Component c: tabbedPane.getComponents()) {
			GenomeTab gt = (GenomeTab) c;
			stringSet.add(gt.txtAlgnId.getText().trim());
			if (gt.txtAlgnId.getText().trim().length()==0) someEmpty = true;			
		}
		// A set smaller than the tab count means at least two IDs are equal; IDs "1", "2", "1"
		// give a set of 2 against 3 tabs. Two empty IDs raise both this message and the empty-ID
		// message.
		if (stringSet.size()!=tabbedPane.getComponents().length) {
			JOptionPane.showMessageDialog(null, "The alignment IDs of the different genomes are not unique.\nMake sure that the alignment ID of each genome matches the one in the alignment file.", "Alignment IDs not unique!", JOptionPane.WARNING_MESSAGE);
			somethingWrong = true;
		}		
		if (someEmpty) {
			JOptionPane.showMessageDialog(null, "One or more alignment IDs are empty.\nMake sure that the alignment ID of each genome matches the one in the alignment file.", "Alignment IDs empty!", JOptionPane.WARNING_MESSAGE);
			somethingWrong = true;					
		}

		// check for non-unique genome names	
		stringSet = new HashSet<String>(); 
		someEmpty = false;
		// Same duplicate and empty checks as for the IDs, applied to the genome names.
		for (Component c: tabbedPane.getComponents()) {
			GenomeTab gt = (GenomeTab) c;
			stringSet.add(gt.txtGenomename.getText().trim());
			if (gt.txtGenomename.getText().trim().length()==0) someEmpty = true;			
		}
		if (stringSet.size()!=tabbedPane.getComponents().length) {
			JOptionPane.showMessageDialog(null, "The names of the different genomes are not unique.", "Genome names not unique!", JOptionPane.WARNING_MESSAGE);
			somethingWrong = true;
		}		
		if (someEmpty) {
			JOptionPane.showMessageDialog(null, "One or more genome names are empty.", "Genome names empty!", JOptionPane.WARNING_MESSAGE);
			somethingWrong = true;					
		}
		
		// check if output data path is given
		if (txtDataPath.getText().equals("")) {
			JOptionPane.showMessageDialog(null, "Please set the Output Directory", "Output Directory is empty!", JOptionPane.WARNING_MESSAGE);
			somethingWrong = true;
		}
		
		// check if there is a blast path (if refinement was selected)
		if (chchbxPerformeRefinement.isSelected() && txtBlastPath.getText().equalsIgnoreCase("")) {
			JOptionPane.showMessageDialog(null, "Refinement was selected, but no path to local BLAST tool is given!", "Path to local BLAST tool is empty!", JOptionPane.WARNING_MESSAGE);
			somethingWrong = true;
		}

		return somethingWrong;
	}

	/**
	 * Gathers the form into key and value strings. The per-genome keys end in that genome's
	 * alignment ID, so ID "2" gives outputPrefix_2, genome_2 and annotation_2; two tabs with the
	 * same ID keep only the later tab's values.
	 */
	public Map<String, String> getConfigValues() {
		Map<String, String> values = new HashMap<String, String>();
		// The project name is stored only when it is not blank, which matches loadConfigValues
		// setting it only when the entry exists.
		if (txtProjectName.getText().trim().length() > 0)
			values.put("projectName", txtProjectName.getText());
		values.put("alignment", txtXmfaFile.getText());
		values.put("output", txtDataPath.getText());
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (Component c: tabbedPane.getComponents()) {
			if (first) {
				sb.append(((GenomeTab)c).txtAlgnId.getText());
				first = false;
			}else
				sb.append(","+((GenomeTab)c).txtAlgnId.getText());
		}
		values.put("prefix", panIdPrefix.getText());
		
		for (Component c: tabbedPane.getComponents())
			values.put("outputPrefix_"+((GenomeTab)c).txtAlgnId.getText(), ((GenomeTab)c).txtGenomename.getText());			
		for (Component c: tabbedPane.getComponents())
			values.put("genome_"+((GenomeTab)c).txtAlgnId.getText(), ((GenomeTab)c).txtGenomefasta.getText());			
		for (Component c: tabbedPane.getComponents())	
			values.put("annotation_"+((GenomeTab)c).txtAlgnId.getText(), ((GenomeTab)c).txtGenomeanno.getText());	
		// These casts need the Double models of the threshold spinners and the Integer model of
		// the cores spinner.
		values.put("overlap_threshold", ((Double)frmtdtxtfldOverLap.getValue()).toString());
		values.put("distance_threshold", ((Double)frmtdtxtfldDistanceThres.getValue()).toString());
		values.put("maximum_gene_size", frmtdtxtstrMaximumGeneSize.getText());
		values.put("prefix", panIdPrefix.getText());
		values.put("threads", ((Integer)cores.getValue()).toString());
		values.put("preferred_genome", "1");
		// The BLAST path and window size are stored only with refinement on, matching
		// loadConfigValues reading them only when refinement is true.
		if (chchbxPerformeRefinement.isSelected()) {
			values.put("refinement", "true");
			values.put("blast", txtBlastPath.getText());
			values.put("refinement_window_size", String.valueOf(refinementWindow.getValue()));
					
		} else
			values.put("refinement", "false");
		return values;
	}

	/**
	 * Reads the file through Config and fills the form: project name, thresholds, prefix, threads
	 * and paths, then one tab per genome sequence file Config reports. Tab i gets alignment ID i
	 * and reads outputPrefix_i, genome_i and annotation_i, whatever IDs the file was saved with.
	 */
	public void loadConfigValues(File configFile) {
		Config.readConfigFile(configFile.getAbsolutePath());
		
		if (Config.entryExists("projectName"))
			txtProjectName.setText(Config.getString("projectName"));
		// This click sizes the tabs to the spinner value as it stands before loading; the resize
		// to the file's genome count comes further down.
		btnSetNoGenomes.doClick();
		
		frmtdtxtfldOverLap.setValue(Config.getDouble("overlap_threshold"));
		frmtdtxtfldDistanceThres.setValue(Config.getDouble("distance_threshold"));
		frmtdtxtstrMaximumGeneSize.setText(Config.getString("maximum_gene_size"));
		
		panIdPrefix.setText(Config.getString("prefix"));
		preferredGenome = Config.getString("preferred_genome");
		cores.setValue(Config.getInt("threads"));
		
		txtXmfaFile.setText(Config.getString("alignment"));
		txtDataPath.setText(Config.getString("output"));		
		
		// The number of genomes comes from Config's list of genome sequence files, and the spinner
		// is set to it before the tabs are resized.
		int ids = Config.getGenomeSequenceFiles().size();
		spinnerGenomes.setValue(ids);
		GenomesSetAction gsa = new GenomesSetAction();
		// The action ignores its event, so calling it directly with null is enough to resize the
		// tabs.
		gsa.actionPerformed(null);				
		
		for (int i=1; i<=ids; i++) {
			String id = String.valueOf(i);
			GenomeTab gt = (GenomeTab)tabbedPane.getComponentAt(i-1);
			gt.txtAlgnId.setText(id);
			gt.txtGenomename.setText(Config.getString("outputPrefix_"+id));
			gt.txtGenomefasta.setText(Config.getString("genome_"+id));
			gt.txtGenomeanno.setText(Config.getString("annotation_"+id));
		}
		// set path for fasta and gff files (based on values set for the genomes)
		GenomeTab gt = (GenomeTab)tabbedPane.getComponentAt(0);
		// Takes the folder as the text before the first occurrence of the first genome's name in
		// its path. For example, "/data/fa/strainA.fna" with name "strainA" gives "/data/fa/". The
		// name is taken literally, not as a regular expression.
		txtFastaPath.setText(gt.txtGenomefasta.getText().split(Pattern.quote(gt.txtGenomename.getText()))[0]);
		// The same split gives the GFF folder; "/data/gff/strainA.gff" with name "strainA" gives
		// "/data/gff/". If the name does not occur in the path, the whole path is taken.
		txtGFFPath.setText(gt.txtGenomeanno.getText().split(Pattern.quote(gt.txtGenomename.getText()))[0]);
		
		// Tab titles become the genome names read from the file.
		for (int i=1; i<=ids; i++)
			tabbedPane.setTitleAt(i-1, Config.getString("outputPrefix_"+String.valueOf(i)));
		
		// The refinement controls follow the file's value. The BLAST folder and the window size
		// are read only when it is true.
		boolean refinement = Config.getBoolean("refinement");
		// setSelected does not fire the checkbox's action, so the dependent controls are set by
		// hand.
		chchbxPerformeRefinement.setSelected(refinement);
		txtBlastPath.setEditable(refinement);
		refinementWindow.setEnabled(refinement);
		btnBlastFolder.setEnabled(refinement);
		if (refinement) {
			// Read only when refinement is on, so a file saved without refinement needs no blast
			// or window entries.
			txtBlastPath.setText(Config.getString("blast"));
			refinementWindow.setValue(Config.getRefinementWindowSize());
		}
		
	}

	/**
	 * Writes the settings in the key=value format that Config.readConfigFile reads.
	 */
	public void saveConfigValues(File configFile) throws IOException {
		// Copying into a TreeMap sorts the keys, so the file lists its entries in key order, for
		// example alignment before annotation_1.
		BufferedWriter bw = new BufferedWriter(new FileWriter(configFile));
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(getConfigValues()).entrySet())
			bw.write(entry.getKey()+"="+entry.getValue()+"\n");
		// Closing flushes the buffer; without it the file could be left incomplete.
		bw.close();
	}

	/**
	 * Reads header lines of the alignment file up to the first line starting with ">". Each
	 * "#SequenceNFile" line, for N = 1, 2 and so on in turn, names genome N after the last path
	 * part of its second tab-separated field; "#Sequence1File" followed by a tab and
	 * "/data/strainA.fna" names genome 1 "strainA.fna". If the count differs from the spinner, the
	 * user is asked before the tabs are resized, and then each tab gets its name and its number as
	 * alignment ID.
	 */
	public void setNamesAndIDsFromXMFA() {
	
		try {
			Map<String,String> nameMap = new HashMap<String,String>();
			@SuppressWarnings("resource")
			BufferedReader br = new BufferedReader(new FileReader(txtXmfaFile.getText()));
			int i = 1;
			for (String line = br.readLine(); line!=null; line = br.readLine()) {
				// Lines are trimmed and blank ones skipped, so indented or padded header lines
				// still match.
				line = line.trim();
				if (line.length()==0)
					continue;
				// A line starting with ">" opens the alignment blocks, so the header ends there.
				if (line.startsWith(">"))
					break;				
				// Only the next expected number matches, so a header line that comes out of order
				// is skipped and never read again.
				if (line.startsWith("#Sequence"+i+"File")) {
					String[] fields = line.split("\t");
					if (fields.length < 2) {
						br.close();
						JOptionPane.showMessageDialog(null, "The header of the alignment file is missing or not in proper format (Mauve xmfa format).\nGenome names and alignment IDs cannot be parsed from the file.\nPlease set them manually.", "Error", JOptionPane.ERROR_MESSAGE);							
						return;
					} else {
						// The path is split on both forward and back slashes, so Unix and Windows
						// paths both yield just the file name.
						fields = fields[1].split("/|\\\\");
						nameMap.put(Integer.toString(i++), fields[fields.length-1]);							
					}
				}
			}
			br.close();
			
			// No header line matched, so nothing in the form is changed.
			if (nameMap.size()==0) {
				JOptionPane.showMessageDialog(null, "The header of the alignment file is missing or not in proper format (Mauve xmfa format).\nGenome names and alignment IDs cannot be parsed from the file.\nPlease set them manually.", "Error", JOptionPane.ERROR_MESSAGE);					
				return;
			}
			
			// Declining the resize leaves the tabs and their contents as they were.
			if (nameMap.size() != (Integer)spinnerGenomes.getValue()) {
				int option = JOptionPane.showConfirmDialog(null, "The number of genomes in the alignment file is "+nameMap.size()+".\nDo you want to set the number of genomes in the study to that value?");
				// showConfirmDialog with its default options returns YES_OPTION, which has the
				// same value as OK_OPTION, so a Yes answer goes on.
				if (option != JOptionPane.OK_OPTION)
					return;
				spinnerGenomes.setValue(nameMap.size());
				btnSetNoGenomes.doClick();
			}
			// After a resize, or when the counts already match, the tab count equals the number of
			// parsed names, so each index here has a tab.
			for (int j=0; j<nameMap.size(); j++) {
				GenomeTab gt = (GenomeTab)tabbedPane.getComponentAt(j);
				gt.txtGenomename.setText(nameMap.get(Integer.toString(j+1)));
				gt.txtAlgnId.setText(Integer.toString(j+1));
			}
			
			
		} catch (Throwable t) {
			// Any failure, such as an unreadable file or a bad tab cast, is shown in a dialog;
			// names already written to the tabs stay.
			JOptionPane.showMessageDialog(null, "An error occured while parsing the alignment file:\n"+t.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			
		}
		
	}
}
