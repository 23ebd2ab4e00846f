/*
 * Shows a settings window whose three tabs of check boxes, combo boxes and text fields mirror
 * values kept on the static Main.settings object. The constructor only builds the controls. load()
 * fills them from the Main.settings.properties string values and then shows the window through
 * gui.windowsManager. Restore defaults overwrites the controls with fixed values without storing
 * anything. Save checks every numeric text field, lists all failures in one error dialog, and only
 * when every field passes does it copy the controls into typed Main.settings fields, call
 * Main.settings.save() and hide the window.
 */
package com.zenvevia.zipsnap.ng.gui;

import com.zenvevia.zipsnap.ng.Main;
import com.zenvevia.zipsnap.ng.gui.util.DialogFrame;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * One frame instance keeps its controls between openings, because Cancel and Save only hide it.
 * Each call to load() resets every control from the stored values, so edits left by a cancelled
 * session do not survive the next opening.
 */
public class SettingsFrame extends JFrame {
	
	private static final long serialVersionUID = 6613112575241723983L;
	
	private GUI gui;
	
	/**
	 * The frame is kept in a field so the anonymous listeners below can hide it; inside those
	 * listener classes, "this" refers to the listener and not to the frame.
	 */
	private JFrame thisFrame;
	private JPanel contentPane;
	private JTextField summaryMaxFiles;
	private JTextField timeTolerance;
	private JTextField progressBarStep;
	private JTextField bufferSize;
	private JTextField sliceSize;
	private JCheckBox deepFileAnalysis;
	private JCheckBox confirmExit;
	private JCheckBox restoreOpenedTabs;
	private JCheckBox guiDebug;
	/**
	 * The item order of this combo is part of the stored format: applyConfig stores the selected
	 * index, and load() maps the names no, yes, verbose and all back to indexes 0 to 3.
	 */
	private JComboBox debug;
	private JCheckBox memoryStats;
	private JCheckBox pauseOnWarning;
	/**
	 * This combo and deleteExisting are stored and reloaded as the selected item's text, so a
	 * stored value must match one of the item strings exactly to be selected.
	 */
	private JComboBox overwriteExisting;
	private JComboBox deleteExisting;
	private JCheckBox purgeOldCatalogFiles;
	private JCheckBox purgeAfterBackup;
	private JCheckBox logDebugAlways;
	private JCheckBox logFlushAlways;
	private JCheckBox verifyAfterRestore;
	private JCheckBox listFilesOnSummary;
	private JCheckBox deleteAfterRestore;
	private JCheckBox hideProgressDuringBatch;
	private JCheckBox catalogDeepCheck;
	private JCheckBox printWarningsSummary;
	private JCheckBox infoAfterBackup;
	private JCheckBox outputActionWhenBackupEmpty;
	private JCheckBox removeInvalidSlicesAfterBackup;
	private JPanel buttonPanel;
	private JTextField fileTreeMaxItems;
	private JTextField textAreaMaxItems;
	private JTextField maxSlicesPerVolume;
	private JTextField maxVolumeSize;
	private JLabel lblMaxVolumeSizeMb;
	private JLabel lblMaxVolumeSize;
	
	public SettingsFrame(GUI gui) {
		// Every panel below uses a null layout with fixed pixel bounds, so a resizable window
		// would only show empty margins or clip components.
		this.setResizable(false);
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(SettingsFrame.class.getResource("/com/sun/java/swing/plaf/windows/icons/File.gif")));
		thisFrame = this;
		this.gui = gui;
		this.setBounds(0, 0, 769, 602);
		this.setTitle("Settings");
		this.contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		this.setContentPane(contentPane);
		contentPane.setLayout(null);
		
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		// The tabbed pane ends at y=521 and the button panel starts at y=513, so the two bands
		// share only a few pixels at the bottom of the content pane.
		tabbedPane.setBounds(5, 5, 741, 516);
		contentPane.add(tabbedPane);
		
		JPanel guiTab = new JPanel();
		tabbedPane.addTab("GUI Settings", null, guiTab, null);
		guiTab.setLayout(null);
		
		confirmExit = new JCheckBox("Ask confirmation before exiting");
		confirmExit.setBounds(8, 9, 233, 25);
		guiTab.add(confirmExit);
		
		restoreOpenedTabs = new JCheckBox("Restore previously opened tabs");
		restoreOpenedTabs.setBounds(8, 39, 347, 25);
		guiTab.add(restoreOpenedTabs);
		
		guiDebug = new JCheckBox("Enable GUI debug");
		guiDebug.setBounds(8, 69, 200, 25);
		guiTab.add(guiDebug);
		
		// Like every other numeric text field here, this field takes free text; digits are
		// enforced only when Save is pressed.
		fileTreeMaxItems = new JTextField();
		fileTreeMaxItems.setBounds(12, 103, 72, 22);
		guiTab.add(fileTreeMaxItems);
		fileTreeMaxItems.setColumns(10);
		
		textAreaMaxItems = new JTextField();
		textAreaMaxItems.setColumns(10);
		textAreaMaxItems.setBounds(12, 139, 72, 22);
		guiTab.add(textAreaMaxItems);
		
		JLabel lblFileTreeMaxItems = new JLabel("Maximum number of items to show into a File Tree");
		lblFileTreeMaxItems.setBounds(96, 106, 502, 16);
		guiTab.add(lblFileTreeMaxItems);
		
		JLabel lblTextAreaMaxItems = new JLabel("Maximum number of items to show into a Text Area");
		lblTextAreaMaxItems.setBounds(96, 142, 415, 16);
		guiTab.add(lblTextAreaMaxItems);
		
		JPanel cliTab = new JPanel();
		tabbedPane.addTab("CLI Settings", null, cliTab, null);
		cliTab.setLayout(null);
		
		// The combo is built from "no", "yes", "verbose" and "all" in that order. The first item
		// added becomes the initial selection, so it shows "no" until load() or Restore defaults
		// runs.
		debug = new JComboBox();
		debug.addItem("no");
		debug.addItem("yes");
		debug.addItem("verbose");
		debug.addItem("all");
		debug.setBounds(12, 13, 98, 22);
		cliTab.add(debug);
		
		JLabel lblEnableCliDebug = new JLabel("Enable CLI Debug");
		lblEnableCliDebug.setBounds(125, 16, 176, 16);
		cliTab.add(lblEnableCliDebug);
		
		memoryStats = new JCheckBox("Calculate and print memory usage statistics. Requires Classmexer java agent to be loaded");
		memoryStats.setBounds(12, 44, 685, 25);
		cliTab.add(memoryStats);
		
		// The value is a whole number of seconds; the "s" label is placed just to the right of the
		// field further down.
		timeTolerance = new JTextField();

		timeTolerance.setBounds(12, 78, 58, 22);
		cliTab.add(timeTolerance);
		timeTolerance.setColumns(10);
		
		JLabel lblTimeTolerance = new JLabel("Time between the current time and the file timestamp to determine if has been changed");
		lblTimeTolerance.setBounds(109, 81, 610, 16);
		cliTab.add(lblTimeTolerance);
		
		pauseOnWarning = new JCheckBox("Pause on each warning");
		pauseOnWarning.setBounds(12, 109, 455, 25);
		cliTab.add(pauseOnWarning);
		
		overwriteExisting = new JComboBox();
		overwriteExisting.addItem("no");
		overwriteExisting.addItem("prompt");
		overwriteExisting.addItem("yes");
		overwriteExisting.setBounds(12, 143, 98, 22);
		cliTab.add(overwriteExisting);
		
		deleteExisting = new JComboBox();
		deleteExisting.addItem("no");
		deleteExisting.addItem("prompt");
		deleteExisting.addItem("yes");
		deleteExisting.setBounds(12, 178, 98, 22);
		cliTab.add(deleteExisting);
		
		JLabel lblOverwriteExisting = new JLabel("Overwrite existing files/directories when restoring a snapshot");
		lblOverwriteExisting.setBounds(125, 146, 594, 16);
		cliTab.add(lblOverwriteExisting);
		
		JLabel lblDeleteExisting = new JLabel("Delete unmatched existing files/directories when restoring a snapshot");
		lblDeleteExisting.setBounds(125, 181, 594, 16);
		cliTab.add(lblDeleteExisting);
		
		progressBarStep = new JTextField();
		progressBarStep.setBounds(12, 213, 58, 22);
		cliTab.add(progressBarStep);
		progressBarStep.setColumns(10);
		
		JLabel lblProgressBarStep = new JLabel("Show the progress bar every %");
		lblProgressBarStep.setBounds(109, 216, 278, 16);
		cliTab.add(lblProgressBarStep);
		
		// The buffer size is typed in Kb, and applyConfig scales it by Main.settings.Kb before
		// storing it.
		bufferSize = new JTextField();

		bufferSize.setBounds(12, 245, 40, 22);
		cliTab.add(bufferSize);
		bufferSize.setColumns(10);
		
		// The slice size is typed in Mb, and applyConfig scales it by Main.settings.Mb before
		// storing it.
		sliceSize = new JTextField();

		sliceSize.setBounds(12, 280, 40, 22);
		cliTab.add(sliceSize);
		sliceSize.setColumns(10);
		
		JLabel lblKb = new JLabel("Kb");
		lblKb.setBounds(53, 248, 21, 16);
		cliTab.add(lblKb);
		
		JLabel lblMb = new JLabel("Mb");
		lblMb.setBounds(53, 283, 56, 16);
		cliTab.add(lblMb);
		
		JLabel lblBufferSize = new JLabel("Size of the buffer for read/write operations");
		lblBufferSize.setBounds(109, 248, 380, 16);
		cliTab.add(lblBufferSize);
		
		JLabel lblSliceSize = new JLabel("Size of a data slice (WARNING: changing this value would require a new full backup)");
		lblSliceSize.setBounds(109, 283, 588, 16);
		cliTab.add(lblSliceSize);
		
		JLabel lblS = new JLabel("s");
		lblS.setBounds(73, 81, 56, 16);
		cliTab.add(lblS);
		
		// This row sits at y=350, below the volume size row at y=315, even though it is created
		// first.
		maxSlicesPerVolume = new JTextField();
		maxSlicesPerVolume.setBounds(12, 350, 73, 22);
		cliTab.add(maxSlicesPerVolume);
		maxSlicesPerVolume.setColumns(10);
		
		JLabel lblMaxSlicesPerVolume = new JLabel("Maximum number of data slices for each backup volume. \"0\" for unlimited");
		lblMaxSlicesPerVolume.setBounds(109, 353, 631, 16);
		cliTab.add(lblMaxSlicesPerVolume);
		
		// The volume size is typed in Mb and scaled to a long value in applyConfig. Its two labels
		// are kept in fields, unlike most other labels, which are locals.
		maxVolumeSize = new JTextField();
		maxVolumeSize.setBounds(12, 315, 65, 22);
		cliTab.add(maxVolumeSize);
		maxVolumeSize.setColumns(10);
		
		lblMaxVolumeSizeMb = new JLabel("Mb");
		lblMaxVolumeSizeMb.setBounds(80, 318, 56, 16);
		cliTab.add(lblMaxVolumeSizeMb);
		
		lblMaxVolumeSize = new JLabel("Maximum size of each backup volume. \"0\" for unlimited");
		lblMaxVolumeSize.setBounds(109, 315, 631, 16);
		cliTab.add(lblMaxVolumeSize);
		
		JPanel advancedTab = new JPanel();
		tabbedPane.addTab("Advanced Features", null, advancedTab, null);
		advancedTab.setLayout(null);
		
		purgeOldCatalogFiles = new JCheckBox("Old catalog files will be deleted upon an archive purge");
		purgeOldCatalogFiles.setBounds(8, 9, 517, 25);
		advancedTab.add(purgeOldCatalogFiles);
		
		purgeAfterBackup = new JCheckBox("The archive will be purged once the backup is finished");
		purgeAfterBackup.setBounds(8, 39, 488, 25);
		advancedTab.add(purgeAfterBackup);
		
		logDebugAlways = new JCheckBox("Log file contains always debug information");
		logDebugAlways.setBounds(8, 69, 517, 25);
		advancedTab.add(logDebugAlways);
		
		logFlushAlways = new JCheckBox("Do not buffer log entries but flush to file immediately");
		logFlushAlways.setBounds(8, 99, 621, 25);
		advancedTab.add(logFlushAlways);
		
		verifyAfterRestore = new JCheckBox("Verify the restored files after the extraction");
		verifyAfterRestore.setBounds(8, 129, 598, 25);
		advancedTab.add(verifyAfterRestore);
		
		listFilesOnSummary = new JCheckBox("Show the full list of files during backup/restore in the summary");
		listFilesOnSummary.setBounds(8, 159, 621, 25);
		advancedTab.add(listFilesOnSummary);
		
		// The field is indented to x=111 so it lines up under the check box that lists the files
		// in the summary.
		summaryMaxFiles = new JTextField();
		summaryMaxFiles.setBounds(111, 193, 56, 22);
		advancedTab.add(summaryMaxFiles);
		summaryMaxFiles.setColumns(10);
		
		JLabel lblSummaryMaxFiles = new JLabel("Maximum number of files to show in the summary. \"0\" for all");
		lblSummaryMaxFiles.setBounds(179, 193, 460, 16);
		advancedTab.add(lblSummaryMaxFiles);
		
		deleteAfterRestore = new JCheckBox("After restoring, delete from the destination directory the files not contained in the snapshots");
		deleteAfterRestore.setBounds(8, 224, 675, 25);
		advancedTab.add(deleteAfterRestore);
		
		hideProgressDuringBatch = new JCheckBox("Hide the progress bar when running as a batch job");
		hideProgressDuringBatch.setBounds(8, 254, 647, 25);
		advancedTab.add(hideProgressDuringBatch);
		
		catalogDeepCheck = new JCheckBox("Perform an in-depth integrity check by verifying that each data slice is in the ZIP archive");
		catalogDeepCheck.setBounds(8, 284, 633, 25);
		advancedTab.add(catalogDeepCheck);
		
		printWarningsSummary = new JCheckBox("Print a summary of all the warnings at the end of the job");
		printWarningsSummary.setBounds(8, 314, 422, 25);
		advancedTab.add(printWarningsSummary);
		
		infoAfterBackup = new JCheckBox("Run an archive info when the backup process is finished");
		infoAfterBackup.setBounds(8, 344, 439, 25);
		advancedTab.add(infoAfterBackup);
		
		outputActionWhenBackupEmpty = new JCheckBox("Run the configured custom command even if the snapshot does not contain any file");
		outputActionWhenBackupEmpty.setBounds(8, 374, 633, 25);
		advancedTab.add(outputActionWhenBackupEmpty);
		
		removeInvalidSlicesAfterBackup = new JCheckBox("Remove from the ZIP archives slices marked as invalid");
		removeInvalidSlicesAfterBackup.setBounds(8, 404, 675, 25);
		advancedTab.add(removeInvalidSlicesAfterBackup);
		
		deepFileAnalysis = new JCheckBox("Use the checksum to verify if a file has been changed");
		deepFileAnalysis.setBounds(8, 434, 675, 25);
		advancedTab.add(deepFileAnalysis);
		
		buttonPanel = new JPanel();
		buttonPanel.setBounds(5, 513, 741, 44);
		contentPane.add(buttonPanel);
		buttonPanel.setLayout(null);
		
		JButton btnCancel = new JButton("Cancel");
		// Cancel hides the frame without touching Main.settings; any edits stay in the controls
		// until the next load() replaces them.
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				thisFrame.setVisible(false);
			}
		});
		btnCancel.setBounds(532, 13, 97, 25);
		buttonPanel.add(btnCancel);
		
		JButton btnSave = new JButton("Save");
		// Save can leave the frame open: saveConfig hides it only after every numeric field passes
		// its check.
		btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				saveConfig();
			}
		});
		btnSave.setIcon(new ImageIcon(SettingsFrame.class.getResource("/com/sun/java/swing/plaf/windows/icons/FloppyDrive.gif")));
		btnSave.setBounds(644, 13, 97, 25);
		buttonPanel.add(btnSave);
		
		JButton btnRestoreDefaults = new JButton("Restore defaults");
		// Restore defaults changes only what the controls show; nothing is stored until Save
		// succeeds.
		btnRestoreDefaults.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				loadDefaults();
			}
		});
		btnRestoreDefaults.setBounds(0, 13, 163, 25);
		buttonPanel.add(btnRestoreDefaults);
	}
	
	/**
	 * Reads each key as a string. Check boxes compare the value with "true", combos select by
	 * name, and numeric fields go through Integer parsing. That parsing normalises the text, so
	 * "010" shows as "10", and text that is not an int throws NumberFormatException before the
	 * window is shown.
	 */
	public void load() {
		// Each box shows the stored value: ticked for "true", cleared for anything else.
		confirmExit.setSelected(Main.settings.properties.get("confirmExit").equals("true"));
		restoreOpenedTabs.setSelected(Main.settings.properties.get("restoreOpenedTabs").equals("true"));
		guiDebug.setSelected(Main.settings.properties.get("guiDebug").equals("true"));
		fileTreeMaxItems.setText(""+(new Integer((String) Main.settings.properties.get("fileTreeMaxItems")).intValue()));
		textAreaMaxItems.setText(""+(new Integer((String) Main.settings.properties.get("textAreaMaxItems")).intValue()));
		
		// The four separate checks leave the index at 0 ("no") when the stored name matches none
		// of them; for example, "verbose" gives index 2 and "off" gives 0.
		int debugIndex = 0;
		if(Main.settings.properties.get("debug").equals("no")) {
			debugIndex = 0;
		}
		if(Main.settings.properties.get("debug").equals("yes")) {
			debugIndex = 1;
		}
		if(Main.settings.properties.get("debug").equals("verbose")) {
			debugIndex = 2;
		}
		if(Main.settings.properties.get("debug").equals("all")) {
			debugIndex = 3;
		}
		debug.setSelectedIndex(debugIndex);
		memoryStats.setSelected(Main.settings.properties.get("memoryStats").equals("true"));
		timeTolerance.setText(""+(new Integer((String) Main.settings.properties.get("timeTolerance")).intValue()));
		pauseOnWarning.setSelected(Main.settings.properties.get("pauseOnWarning").equals("true"));
		// On these non-editable combos, setSelectedItem with a value missing from the item list
		// leaves the current selection unchanged instead of adding the value.
		overwriteExisting.setSelectedItem(Main.settings.properties.get("overwriteExisting"));
		deleteExisting.setSelectedItem(Main.settings.properties.get("deleteExisting"));
		progressBarStep.setText(""+(new Integer((String) Main.settings.properties.get("progressBarStep")).intValue()));
		bufferSize.setText(""+(new Integer((String) Main.settings.properties.get("bufferSize")).intValue()));
		sliceSize.setText(""+(new Integer((String) Main.settings.properties.get("sliceSize")).intValue()));
		maxVolumeSize.setText(""+(new Integer((String) Main.settings.properties.get("maxVolumeSize")).intValue()));
		maxSlicesPerVolume.setText(""+(new Integer((String) Main.settings.properties.get("maxSlicesPerVolume")).intValue()));
		
		purgeOldCatalogFiles.setSelected(Main.settings.properties.get("purgeOldCatalogFiles").equals("true"));
		purgeAfterBackup.setSelected(Main.settings.properties.get("purgeAfterBackup").equals("true"));
		logDebugAlways.setSelected(Main.settings.properties.get("logDebugAlways").equals("true"));
		logFlushAlways.setSelected(Main.settings.properties.get("logFlushAlways").equals("true"));
		verifyAfterRestore.setSelected(Main.settings.properties.get("verifyAfterRestore").equals("true"));
		listFilesOnSummary.setSelected(Main.settings.properties.get("listFilesOnSummary").equals("true"));
		summaryMaxFiles.setText(""+(new Integer((String) Main.settings.properties.get("summaryMaxFiles")).intValue()));
		deleteAfterRestore.setSelected(Main.settings.properties.get("deleteAfterRestore").equals("true"));
		hideProgressDuringBatch.setSelected(Main.settings.properties.get("hideProgressDuringBatch").equals("true"));
		catalogDeepCheck.setSelected(Main.settings.properties.get("catalogDeepCheck").equals("true"));
		printWarningsSummary.setSelected(Main.settings.properties.get("printWarningsSummary").equals("true"));
		infoAfterBackup.setSelected(Main.settings.properties.get("infoAfterBackup").equals("true"));
		outputActionWhenBackupEmpty.setSelected(Main.settings.properties.get("outputActionWhenBackupEmpty").equals("true"));
		removeInvalidSlicesAfterBackup.setSelected(Main.settings.properties.get("removeInvalidSlicesAfterBackup").equals("true"));
		deepFileAnalysis.setSelected(Main.settings.properties.get("deepFileAnalysis").equals("true"));
		
		// The window is shown only after every control has been filled, so it never appears with
		// stale or empty values.
		gui.windowsManager.show(thisFrame);
	}
	
	/**
	 * Sets each control to its built-in default in the units the fields use: 10 s tolerance, 64 Kb
	 * buffer, 1 Mb slices, 1024 Mb volumes, 25000 slices per volume and 0 summary files.
	 */
	private void loadDefaults() {
		confirmExit.setSelected(true);
		restoreOpenedTabs.setSelected(true);
		guiDebug.setSelected(false);
		fileTreeMaxItems.setText("10000");
		textAreaMaxItems.setText("10000");
		// Index 0 is "no" in the debug combo, so debug output defaults to off.
		debug.setSelectedIndex(0);
		memoryStats.setSelected(false);
		timeTolerance.setText("10");
		pauseOnWarning.setSelected(false);
		overwriteExisting.setSelectedItem("prompt");
		deleteExisting.setSelectedItem("prompt");
		progressBarStep.setText("10");
		bufferSize.setText("64");
		sliceSize.setText("1");
		maxVolumeSize.setText("1024");
		maxSlicesPerVolume.setText("25000");
		purgeOldCatalogFiles.setSelected(false);
		purgeAfterBackup.setSelected(true);
		logDebugAlways.setSelected(true);
		logFlushAlways.setSelected(true);
		verifyAfterRestore.setSelected(true);
		listFilesOnSummary.setSelected(true);
		summaryMaxFiles.setText("0");
		deleteAfterRestore.setSelected(true);
		hideProgressDuringBatch.setSelected(false);
		catalogDeepCheck.setSelected(true);
		printWarningsSummary.setSelected(true);
		infoAfterBackup.setSelected(true);
		outputActionWhenBackupEmpty.setSelected(true);
		removeInvalidSlicesAfterBackup.setSelected(true);
		deepFileAnalysis.setSelected(false);
	}
	
	private void saveConfig() {
		// Every failed check is collected instead of stopping at the first one, so a single dialog
		// names all the bad fields at once. Only the nine text fields are checked, since check
		// boxes and combos can only hold values from their own choices.
		ArrayList<String> errors = new ArrayList<String>();
		
		// "[0-9]{1,9}" must match the whole text, so an empty field, a sign, spaces, a decimal point
		// or a number too large for an int all fail.
		if(!timeTolerance.getText().matches("[0-9]{1,9}")) {
			errors.add("Time tolerance must be a number");
		}
		
		if(!progressBarStep.getText().matches("[0-9]{1,9}")) {
			errors.add("The progress bar step must be a number");
		}
		
		if(!bufferSize.getText().matches("[0-9]{1,9}")) {
			errors.add("The buffer size must be a number");
		}
		
		if(!sliceSize.getText().matches("[0-9]{1,9}")) {
			errors.add("The slice size must be a number");
		}
		
		if(!maxVolumeSize.getText().matches("[0-9]{1,9}")) {
			errors.add("The maximum volume size must be a number");
		}
		
		if(!maxSlicesPerVolume.getText().matches("[0-9]{1,9}")) {
			errors.add("The maximum number of data slices for each volume must be a number");
		}
		
		if(!summaryMaxFiles.getText().matches("[0-9]{1,9}")) {
			errors.add("The maximum number of files in the summary must be a number");
		}
		
		if(!fileTreeMaxItems.getText().matches("[0-9]{1,9}")) {
			errors.add("The maximum number of items for a file tree must be a number");
		}
		
		if(!textAreaMaxItems.getText().matches("[0-9]{1,9}")) {
			errors.add("The maximum number of items for a text area must be a number");
		}
		
		//If check is not passed
		if(errors.size() != 0) {
			// Builds one message with a newline after each entry. For example, failures in the
			// tolerance and buffer fields give "Time tolerance must be a number\nThe buffer size
			// must be a number\n".
			String errorString = "";
			for(String s : errors) {
				errorString=errorString+s+"\n";
			}
			gui.windowsManager.show(new DialogFrame(DialogFrame.type.ERROR, errorString));
			// Returning here skips applyConfig, so nothing is stored and the frame stays open with
			// the user's text, ready to be corrected.
			return;
		}
		
		//If check is passed, apply config
		applyConfig();
		thisFrame.setVisible(false);
	}
	
	//Set the config and save (no input check)
	private void applyConfig() {
		Main.settings.confirmExit = confirmExit.isSelected();
		Main.settings.restoreOpenedTabs = restoreOpenedTabs.isSelected();
		Main.settings.guiDebug = guiDebug.isSelected();
		Main.settings.fileTreeMaxItems = new Integer(fileTreeMaxItems.getText()).intValue();
		Main.settings.textAreaMaxItems = new Integer(textAreaMaxItems.getText()).intValue();
		// The debug level is stored as the combo index, 0 to 3, following the item order set up in
		// the constructor.
		Main.settings.debug = debug.getSelectedIndex();
		Main.settings.memoryStats = memoryStats.isSelected();
		Main.settings.timeTolerance = new Integer(timeTolerance.getText()).intValue();
		Main.settings.pauseOnWarning = pauseOnWarning.isSelected();
		Main.settings.overwriteExisting = (String) overwriteExisting.getSelectedItem();
		Main.settings.deleteExisting = (String) deleteExisting.getSelectedItem();
		Main.settings.progressBarStep = new Integer(progressBarStep.getText()).intValue();
		// The Kb count is turned into a stored size by multiplying by Main.settings.Kb. The field
		// in the window stays in Kb, so the user never sees the scaled number.
		Main.settings.bufferSize = new Integer(bufferSize.getText()).intValue()*Main.settings.Kb;
		Main.settings.sliceSize = new Integer(sliceSize.getText()).intValue()*Main.settings.Mb;
		// The cast to long makes the multiplication itself run in 64-bit arithmetic, so the volume
		// size product is computed as a long before it is stored.
		Main.settings.maxVolumeSize = new Integer(maxVolumeSize.getText()).intValue()*(long)Main.settings.Mb;
		Main.settings.maxSlicesPerVolume = new Integer(maxSlicesPerVolume.getText()).intValue();
		Main.settings.purgeOldCatalogFiles = purgeOldCatalogFiles.isSelected();
		Main.settings.purgeAfterBackup = purgeAfterBackup.isSelected();
		Main.settings.logDebugAlways = logDebugAlways.isSelected();
		Main.settings.logFlushAlways = logFlushAlways.isSelected();
		Main.settings.verifyAfterRestore = verifyAfterRestore.isSelected();
		Main.settings.listFilesOnSummary = listFilesOnSummary.isSelected();
		Main.settings.summaryMaxFiles = new Integer(summaryMaxFiles.getText()).intValue();
		Main.settings.deleteAfterRestore = deleteAfterRestore.isSelected();
		Main.settings.hideProgressDuringBatch = hideProgressDuringBatch.isSelected();
		Main.settings.catalogDeepCheck = catalogDeepCheck.isSelected();
		Main.settings.printWarningsSummary = printWarningsSummary.isSelected();
		Main.settings.infoAfterBackup = infoAfterBackup.isSelected();
		Main.settings.outputActionWhenBackupEmpty = outputActionWhenBackupEmpty.isSelected();
		Main.settings.removeInvalidSlicesAfterBackup = removeInvalidSlicesAfterBackup.isSelected();
		Main.settings.deepFileAnalysis = deepFileAnalysis.isSelected();
		// Called last, so save() sees every field already updated from the controls.
		Main.settings.save();
	}
}
