package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import main.GUIHandler;

/**
 * Named settings of the overlap and distance thresholds, offered in the preset combo box of the
 * main window.
 */
public class ParameterPresets {

	public static String standard = "standard";
	public static String custom = "custom";
	public static String[] presets = { standard, custom };

	public static ParameterPresets instance = new ParameterPresets();

	/**
	 * Set while a preset changes the spinners, so that the change does not count as one by hand.
	 */
	private boolean settingPreset = false;

	/**
	 * Sets the threshold spinners to the values of the preset chosen.
	 */
	public class PresetListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Mainwin win = GUIHandler.theMainwin;
			if (!standard.equals(win.comboBoxPresets.getSelectedItem()))
				return;
			settingPreset = true;
			win.frmtdtxtfldOverLap.setValue(0.5);
			win.frmtdtxtfldDistanceThres.setValue(0.5);
			settingPreset = false;
		}
	}

	/**
	 * A threshold changed by hand shows "custom" in the combo box.
	 */
	public class SetToCustomListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			if (!settingPreset)
				GUIHandler.theMainwin.comboBoxPresets.setSelectedItem(custom);
		}
	}
}
