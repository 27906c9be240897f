package gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * The tab of one genome: its sequence number in the alignment, its name, its FASTA file and its
 * annotation file (GFF3 or GenBank, may stay empty).
 */
public class GenomeTab extends JPanel {
	private static final long serialVersionUID = 2203950381297394161L;

	JTextField txtAlgnId;
	JTextField txtGenomename;
	JTextField txtGenomefasta;
	JTextField txtGenomeanno;

	/**
	 * The second argument is not used by this tab.
	 */
	public GenomeTab(Mainwin window, int unused) {
		setBorder(new EmptyBorder(5, 5, 5, 5));
		GridBagLayout gbl = new GridBagLayout();
		gbl.columnWeights = new double[]{0.0, 1.0, 0.0};
		setLayout(gbl);

		txtAlgnId = addRow("Alignment ID", 0);
		txtGenomename = addRow("Genome Name", 1);
		txtGenomefasta = addRow("FASTA File", 2);
		txtGenomeanno = addRow("Annotation File", 3);
		addFileButton(window, txtGenomefasta, 2);
		addFileButton(window, txtGenomeanno, 3);
	}

	private JTextField addRow(String label, int row) {
		GridBagConstraints gbc_label = constraints(0, row);
		gbc_label.anchor = GridBagConstraints.EAST;
		add(new JLabel(label), gbc_label);
		JTextField field = new JTextField();
		field.setColumns(10);
		GridBagConstraints gbc_field = constraints(1, row);
		gbc_field.fill = GridBagConstraints.HORIZONTAL;
		add(field, gbc_field);
		return field;
	}

	/**
	 * A "..." button that chooses a file into the field.
	 */
	private void addFileButton(Mainwin window, JTextField field, int row) {
		JButton btn = new JButton("...");
		btn.setAction(window.new ChooseFileAction(field, JFileChooser.FILES_ONLY));
		add(btn, constraints(2, row));
	}

	private GridBagConstraints constraints(int x, int y) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.gridx = x;
		gbc.gridy = y;
		return gbc;
	}
}
