/*
 * Edits one backup job's settings in a fixed-size Swing form. loadConfig copies the Config held by
 * the tab into the fields and then calls restoreModeLoader, which builds the restore section from
 * the stored mode. saveConfig checks the form and, only when it passes, hides the frame and asks
 * the tab to update the job. applyConfig writes the fields back into the same Config as strings.
 * Lists are stored as ";"-joined strings, and merge mappings are shown as "source => destination"
 * but stored as "source->destination". The listeners turn the plus and minus buttons on and off to
 * match what each combo currently holds.
 */
package com.zenvevia.zipsnap.ng.gui;

import com.zenvevia.zipsnap.ng.gui.util.DialogFrame;
import com.zenvevia.zipsnap.ng.gui.util.FileChooser;
import com.zenvevia.zipsnap.ng.gui.util.WideComboBox;
import com.zenvevia.zipsnap.ng.job.Config;
import com.zenvevia.zipsnap.ng.job.unit.FileUnit;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class JobConfigFrame extends JFrame{
	private static final long serialVersionUID = 744909374337255630L;
	
	private Tab tab;
	private GUI gui;
	/**
	 * Shown between a merge source and its destination in restoreInto, and also used as a regular
	 * expression by split and replaceAll. It matches literally there because it holds no regex
	 * metacharacters, so any new value must keep to that.
	 */
	public  static String mergeDirectorySeparator = " => ";
	
	/**
	 * Refers to the frame from inside the anonymous listeners, where this would mean the listener
	 * itself.
	 */
	private JobConfigFrame thisFrame;
	private WideComboBox directoriesToBackup;
	private JButton backupDirectoryAdd;
	private JButton backupDirectoryRemove;
	private WideComboBox backupDirectory;
	private JButton directoriesToBackupAdd;
	private JButton directoriesToBackupRemove;
	private JPasswordField password;
	private JTextField runAfterBackup;
	private JTextField purgeAfterDays;
	private JComboBox restoreMode;
	private WideComboBox restoreInto;
	private JButton restoreIntoAdd;
	private JButton restoreIntoRemove;
	private JTextField filter;
	/**
	 * The job's interactive setting as last loaded, which the form does not show; null for a new
	 * job.
	 */
	private String interactive = null;

	/**
	 * Create the frame.
	 */
	public JobConfigFrame(GUI gui, Tab tab, String tabName) {
		setIconImage(Toolkit.getDefaultToolkit().getImage(JobConfigFrame.class.getResource("/com/sun/java/swing/plaf/windows/icons/File.gif")));
		this.gui = gui;
		this.tab = tab;
		thisFrame = this;
		
		// The layout is null, so every component is placed by the absolute bounds given below.
		// HIDE_ON_CLOSE keeps the frame and its fields for the next load.
		setBounds(0, 0, 770, 322);
		setResizable(false);
		getContentPane().setLayout(null);
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setTitle("Job " + tabName);
		
		JLabel directoriesToBackupLabel = new JLabel("Directories to backup: *");
		directoriesToBackupLabel.setBounds(21, 15, 138, 16);
		getContentPane().add(directoriesToBackupLabel);
		
		directoriesToBackup = new WideComboBox();
		directoriesToBackup.setToolTipText("Location on the filesystem to be included in the backup");
		directoriesToBackup.setBounds(183, 12, 471, 22);
		getContentPane().add(directoriesToBackup);
		
		directoriesToBackupAdd = new JButton("+");
		directoriesToBackupAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				String filename = FileChooser.open(thisFrame, 
								"Select a source directory", 
								FileChooser.action.OPEN, 
								FileChooser.filter.DIRECTORIES);
				// An empty result from the chooser is treated as no choice. Otherwise the path is
				// added only when no equal entry is listed yet, so the same source is not listed
				// twice.
				if (!filename.equals("")) {
					boolean found = false;
					for(int i = 0; i < directoriesToBackup.getItemCount(); i++)
						if (directoriesToBackup.getItemAt(i).equals(filename)) {
							found = true;
							break;
						}
					if (!found) {
						directoriesToBackup.addItem(filename);
						directoriesToBackupRemove.setEnabled(true);
					}
				}
			}
		});
		directoriesToBackupAdd.setBounds(666, 12, 44, 25);
		directoriesToBackupAdd.setEnabled(true);
		getContentPane().add(directoriesToBackupAdd);
		
		directoriesToBackupRemove = new JButton("-");
		directoriesToBackupRemove.setEnabled(false);
		directoriesToBackupRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Removes the selected entry and turns minus off once the list is empty, so it
				// stays off while there is nothing to remove.
				directoriesToBackup.removeItemAt(directoriesToBackup.getSelectedIndex());
				if (directoriesToBackup.getItemCount() == 0)
					directoriesToBackupRemove.setEnabled(false);
			}
		});
		directoriesToBackupRemove.setBounds(714, 12, 44, 25);
		getContentPane().add(directoriesToBackupRemove);
		
		JLabel archiveDirectoryLabel = new JLabel("Backup Directory: *");
		archiveDirectoryLabel.setBounds(45, 46, 126, 16);
		getContentPane().add(archiveDirectoryLabel);
		
		backupDirectory = new WideComboBox();
		backupDirectory.setToolTipText("Location on the filesystem where the backup will be stored");
		backupDirectory.setBounds(183, 43, 471, 22);
		getContentPane().add(backupDirectory);
		
		backupDirectoryAdd = new JButton("+");
		backupDirectoryAdd.setEnabled(true);
		backupDirectoryAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				String filename = FileChooser.open(thisFrame, 
						"Select a destination directory", 
						FileChooser.action.OPEN, 
						FileChooser.filter.DIRECTORIES);
        		// The backup directory holds at most one entry, so plus is turned off after a
        		// choice until that entry is removed.
        		if (!filename.equals("")) {
        			backupDirectory.addItem(filename);
    				backupDirectoryAdd.setEnabled(false);
    				backupDirectoryRemove.setEnabled(true);
        		}
			}
		});
		backupDirectoryAdd.setBounds(666, 42, 44, 25);
		getContentPane().add(backupDirectoryAdd);
		
		backupDirectoryRemove = new JButton("-");
		backupDirectoryRemove.setEnabled(false);
		backupDirectoryRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				backupDirectory.removeItemAt(backupDirectory.getSelectedIndex());
				backupDirectoryAdd.setEnabled(true);
				backupDirectoryRemove.setEnabled(false);
			}
		});
		backupDirectoryRemove.setBounds(714, 42, 44, 25);
		getContentPane().add(backupDirectoryRemove);
		
		JLabel lblPassword = new JLabel("Password:");
		lblPassword.setHorizontalAlignment(SwingConstants.RIGHT);
		lblPassword.setBounds(71, 81, 88, 16);
		getContentPane().add(lblPassword);
		
		password = new JPasswordField();
		password.setColumns(10);
		password.setToolTipText("Password for securing the archive (default: empty)");
		password.setBounds(183, 78, 144, 22);
		getContentPane().add(password);
		
		JLabel lblRunAfterBackup = new JLabel("Run After Backup:");
		lblRunAfterBackup.setHorizontalAlignment(SwingConstants.RIGHT);
		lblRunAfterBackup.setBounds(12, 116, 150, 16);
		getContentPane().add(lblRunAfterBackup);
		
		runAfterBackup = new JTextField();
		runAfterBackup.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent arg0) {
				// Pressing the mouse in the field opens the chooser. A cancelled choice keeps the
				// current text, and the field can still be typed into.
				String filename = FileChooser.open(thisFrame, 
						"Select a script to execute", 
						FileChooser.action.OPEN, 
						FileChooser.filter.NONE);
				if (!filename.equals(""))
					runAfterBackup.setText(filename);
			}
		});
		runAfterBackup.setToolTipText("Command to run after the backup. The backup directory will passed as first parameter, the backup file as second parameter (default: empty)");
		runAfterBackup.setColumns(10);
		runAfterBackup.setBounds(183, 113, 569, 22);
		getContentPane().add(runAfterBackup);
		
		JLabel lblPurgeAfter = new JLabel("Purge after:");
		lblPurgeAfter.setHorizontalAlignment(SwingConstants.RIGHT);
		lblPurgeAfter.setBounds(398, 81, 97, 16);
		getContentPane().add(lblPurgeAfter);
		
		purgeAfterDays = new JTextField();
		purgeAfterDays.setToolTipText("Number of days after which snapshots older than the threshold will be deleted (default: empty)");
		purgeAfterDays.setBounds(499, 78, 102, 22);
		getContentPane().add(purgeAfterDays);
		
		JLabel lblDays = new JLabel("days");
		lblDays.setBounds(611, 81, 56, 16);
		getContentPane().add(lblDays);
		
		JLabel lblRestoreInto = new JLabel("Restore Into:");
		lblRestoreInto.setHorizontalAlignment(SwingConstants.RIGHT);
		lblRestoreInto.setBounds(52, 150, 107, 16);
		getContentPane().add(lblRestoreInto);
		
		// The item order matters because the listeners, restoreModeLoader and saveConfig test
		// these indexes directly. Index 0 is the original location, 1 is one extract directory and
		// 2 is the merge mapping.
		restoreMode = new JComboBox<String>();
		restoreMode.setToolTipText("Instruct how to restore the snapshot");
		restoreMode.addItem("the original location");
		restoreMode.addItem("a different directory");
		restoreMode.addItem("a different set of directories");
		restoreMode.setBounds(183, 147, 546, 22);
		getContentPane().add(restoreMode);
		
		restoreInto = new WideComboBox();
		restoreInto.setVisible(false);
		restoreInto.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Runs when the selection changes, including when adding or removing items changes
				// it, and re-derives the buttons. In mode 1 the single directory allows adding
				// when the list is empty and removing when it has one.
				if (restoreMode.getSelectedIndex() == 1)
					if (restoreInto.getItemCount() > 0) {
						restoreIntoAdd.setEnabled(false);
						restoreIntoRemove.setEnabled(true);
					}
					else {
						restoreIntoAdd.setEnabled(true);
						restoreIntoRemove.setEnabled(false);
					}
				// In mode 2 the buttons follow the selected mapping. An entry still ending with
				// the separator has no destination yet, so only plus is on. A complete entry can
				// only be cleared with minus.
				if (restoreMode.getSelectedIndex() == 2)
					// Removing the last item first selects nothing while it is still counted.
					if (restoreInto.getSelectedItem() != null) {
						if (((String)restoreInto.getSelectedItem()).endsWith(mergeDirectorySeparator)) {
							restoreIntoAdd.setEnabled(true);
							restoreIntoRemove.setEnabled(false);
						}
						else {
							restoreIntoRemove.setEnabled(true);
							restoreIntoAdd.setEnabled(false);
						}
					}
			}
		});
		// A mode change rebuilds restoreInto from the form, not from the stored setting, so the
		// entries of the previous mode are dropped.
		restoreMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				restoreModeLoader(true);
			}
		});
		restoreInto.setBounds(183, 182, 471, 22);
		getContentPane().add(restoreInto);
		
		restoreIntoAdd = new JButton("+");
		restoreIntoAdd.setVisible(false);
		restoreIntoAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// In mode 1 the chosen directory becomes the single entry and is selected, and
				// plus stays off until it is removed.
				if (restoreMode.getSelectedIndex() == 1) {
					String filename = FileChooser.open(thisFrame, 
							"Select a directory to extract the backup into", 
							FileChooser.action.OPEN, 
							FileChooser.filter.DIRECTORIES);
					if (!filename.equals("")) {
						restoreInto.addItem(filename);
						restoreInto.setSelectedItem(filename);
	    				restoreIntoAdd.setEnabled(false);
	    				restoreIntoRemove.setEnabled(true);
					}
				}
				if (restoreMode.getSelectedIndex() == 2) {
					// Splitting the selected mapping gives its source. For an entry "/data  => "
					// built by restoreModeLoader, split drops the trailing empty part, so
					// mergeItem[0] is "/data " with its trailing space.
					String mergeItem[] = ((String)restoreInto.getSelectedItem()).split(mergeDirectorySeparator);
					String filename = FileChooser.open(thisFrame, 
							"Select where to merge " + mergeItem[0], 
							FileChooser.action.OPEN, 
							FileChooser.filter.DIRECTORIES);
					if (!filename.equals("")) {
						// The incomplete entry is replaced by a complete one, which is then
						// selected. For example, "/data " plus "/restore" gives "/data  =>
						// /restore"; applyConfig removes the extra space again.
						restoreInto.removeItem(restoreInto.getSelectedItem());
						String item = mergeItem[0] + mergeDirectorySeparator + filename;
						restoreInto.addItem(item);
						restoreInto.setSelectedItem(item);
	    				restoreIntoAdd.setEnabled(false);
	    				restoreIntoRemove.setEnabled(true);
					}					
				}
			}
		});		
		restoreIntoAdd.setEnabled(false);
		restoreIntoAdd.setBounds(666, 181, 44, 25);
		getContentPane().add(restoreIntoAdd);
		
		restoreIntoRemove = new JButton("-");
		restoreIntoRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (restoreMode.getSelectedIndex() == 1) {
					restoreInto.removeItemAt(restoreInto.getSelectedIndex());
					restoreIntoAdd.setEnabled(true);
					restoreIntoRemove.setEnabled(false);
				}
				if (restoreMode.getSelectedIndex() == 2) {
					// Minus keeps the source and drops the destination, so "/data => /restore"
					// becomes "/data => ". The source stays listed, and saveConfig reports it
					// until a new destination is chosen.
					String mergeItem[] = ((String)restoreInto.getSelectedItem()).split(mergeDirectorySeparator);
					restoreInto.removeItem(restoreInto.getSelectedItem());
					String item = mergeItem[0] + mergeDirectorySeparator;
					restoreInto.addItem(item);
					restoreInto.setSelectedItem(item);
					restoreIntoAdd.setEnabled(true);
					restoreIntoRemove.setEnabled(false);
				}
			}
		});
		restoreIntoRemove.setEnabled(false);
		restoreIntoRemove.setVisible(false);
		restoreIntoRemove.setBounds(714, 182, 44, 25);
		getContentPane().add(restoreIntoRemove);
		
		JLabel lblFilter = new JLabel("Filter:");
		lblFilter.setHorizontalAlignment(SwingConstants.RIGHT);
		lblFilter.setBounds(103, 222, 56, 16);
		getContentPane().add(lblFilter);
		
		filter = new JTextField();
		filter.setToolTipText("Regular Expression filter to be applied for all the commands (default: empty)");
		filter.setColumns(10);
		filter.setBounds(183, 219, 569, 22);
		getContentPane().add(filter);
		
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel only hides the frame; the edits stay in the fields until loadConfig
				// refills them from the Config.
				thisFrame.setVisible(false);
			}
		});
		btnCancel.setBounds(654, 254, 97, 25);
		getContentPane().add(btnCancel);
		
		JButton btnSave = new JButton("Save");
		btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				saveConfig();
			}
		});
		btnSave.setIcon(new ImageIcon(JobConfigFrame.class.getResource("/javax/swing/plaf/metal/icons/ocean/floppy.gif")));
		btnSave.setBounds(545, 254, 97, 25);
		getContentPane().add(btnSave);
		
		JLabel lblMandatorySetting = new JLabel("*: mandatory field");
		lblMandatorySetting.setBounds(21, 258, 328, 16);
		getContentPane().add(lblMandatorySetting);

		setVisible(false);
	}
	
	/**
	 * Rebuilds the restore section for one mode. With changed true, the mode is the one selected
	 * in the combo and entries come from the form; with changed false, both come from tab.config,
	 * as loadConfig needs. Clearing the list and turning off both buttons first lets each branch
	 * turn on only what its mode needs.
	 */
	private void restoreModeLoader(boolean changed) {
		restoreInto.removeAllItems();
		restoreIntoAdd.setEnabled(false);
		restoreIntoRemove.setEnabled(false);
		
		// Mode 0 needs no target, so the whole restoreInto row is hidden.
		if ((changed && restoreMode.getSelectedIndex() == 0) || (!changed && tab.config.restoreMode == Config.restoreType.origin)) {
			restoreMode.setSelectedIndex(0);
			restoreInto.setVisible(false);
			restoreIntoAdd.setVisible(false);
			restoreIntoRemove.setVisible(false);
		}

		if ((changed && restoreMode.getSelectedIndex() == 1) || (!changed && tab.config.restoreMode == Config.restoreType.extractInto)) {
			restoreMode.setSelectedIndex(1);
			restoreInto.setToolTipText("The files will be extracted here with the origin location converted into a sub-folder "
										+ "(e.g. c:\\dir\\subdir\\file.txt -> c:\\restoreInto\\c-dir-subdir\\file.txt)");
			restoreInto.setVisible(true);
			restoreIntoAdd.setVisible(true);
			restoreIntoRemove.setVisible(true);
			// Only a load brings back the stored directory. A mode change starts with an empty
			// list, which leaves plus enabled.
			if (!changed)
				restoreInto.addItem(tab.config.setting2string("restoreInto"));
			if (restoreInto.getItemCount() > 0)
				restoreIntoRemove.setEnabled(true);
			else
				restoreIntoAdd.setEnabled(true);
		}

		if ((changed && restoreMode.getSelectedIndex() == 2) || (!changed && tab.config.restoreMode == Config.restoreType.mergeDirectory)) {
			restoreMode.setSelectedIndex(2);
			restoreInto.setToolTipText("The files will be restored by merging the original and destination directories configured in the mapping");
			restoreInto.setVisible(true);
			restoreIntoAdd.setVisible(true);
			restoreIntoRemove.setVisible(true);
			restoreInto.removeAllItems();
			if (changed) {
				// The directories of the form come first, so sources added before a backup are
				// listed too, then those of the catalog not already listed.
				for(int i = 0; i < directoriesToBackup.getItemCount(); i++)
					restoreInto.addItem(directoriesToBackup.getItemAt(i) + " " + mergeDirectorySeparator);
				// Entries are built as source, a space and the separator, e.g. "/data  => ". The
				// duplicate check looks for exactly that text, so a catalog directory already
				// taken from the form is not added twice.
				for(FileUnit u: tab.config.directories)
					if (((DefaultComboBoxModel<String>) restoreInto.getModel()).getIndexOf(u.nativeName + " " + mergeDirectorySeparator) == -1)
						restoreInto.addItem(u.nativeName + " " + mergeDirectorySeparator);
			}
			else {
				// The stored value is ";"-joined "source->destination" pairs, and a value without
				// ";" is one pair. For example, "/a->/x;/b->/y" lists "/a => /x" and "/b => /y".
				List<String> pairs = new ArrayList<String>();
				if (tab.config.setting2string("restoreInto").contains(";"))
					pairs = Arrays.asList(tab.config.setting2string("restoreInto").split(";"));
				else
					pairs.add(tab.config.setting2string("restoreInto"));
				for(String pair: pairs) {
					String match[] = pair.split("->");
					String source = match[0];
					// a pair without destination yields a single element
					String destination = match.length > 1 ? match[1] : "";
					// Pairs missing either side are left out, including the single empty pair
					// produced by an empty setting.
					if (!source.equals("") && !destination.equals(""))
						restoreInto.addItem(source + mergeDirectorySeparator + destination);
				}
			}
		}	
	}
	
	public void loadConfig() {
		// Clearing first keeps reopening the frame from adding the stored directories a second
		// time.
		directoriesToBackup.removeAllItems();
        // The ";"-separated list is the same format that applyConfig writes.
        // An empty list leaves the combo empty rather than holding one empty entry.
        for (String directory: tab.config.setting2string("directoriesToBackup").split("\\;"))
        	if (!directory.equals(""))
        		directoriesToBackup.addItem(directory);
        // Minus is turned on when something was loaded. Plus stays usable because any number of
        // sources may be added.
        if (directoriesToBackup.getItemCount() > 0)
        	directoriesToBackupRemove.setEnabled(true);
        directoriesToBackupAdd.setEnabled(true);
        
        backupDirectory.removeAllItems();
		// An empty stored backup directory leaves the combo empty, which turns plus on and minus
		// off below.
		if (!tab.config.setting2string("backupDirectory").equals(""))
			backupDirectory.addItem(tab.config.setting2string("backupDirectory"));
		if (backupDirectory.getItemCount() > 0) {
			backupDirectoryAdd.setEnabled(false);
			backupDirectoryRemove.setEnabled(true);
		}
		else {
			backupDirectoryAdd.setEnabled(true);
			backupDirectoryRemove.setEnabled(false);
		}
		
        password.setText(tab.config.setting2string("password"));
		runAfterBackup.setText(tab.config.setting2string("runAfterBackup"));
		purgeAfterDays.setText(tab.config.setting2string("purgeAfterDays"));
		filter.setText(tab.config.setting2string("filter"));
		interactive = tab.config.setting2string("interactive");
		// With changed false, the stored mode and restoreInto setting decide the restore section,
		// not the combo's current choice.
		restoreModeLoader(false);
	}
	
	public void saveConfig() {
		// Every problem is collected before reporting, so all of them appear together in one
		// dialog.
		ArrayList<String> errors = new ArrayList<String>();
		if (directoriesToBackup.getItemCount() == 0)
			errors.add("There should be at least one directory to backup");
		if (backupDirectory.getItemCount() == 0)
			errors.add("The archive directory is missing");
		// Purge days may be empty; otherwise only digits pass, so "30" is accepted while "-5" or
		// "3.5" are rejected.
		if (!purgeAfterDays.getText().equals(""))
			if (!purgeAfterDays.getText().matches("[0-9]+"))
				errors.add("Purge after days must be a number");
		if (restoreMode.getSelectedIndex() == 1)
			if (restoreInto.getItemCount() == 0)
				errors.add("The restore directory is missing");
		// A mapping still ending with the separator has no destination, and one such entry is
		// enough to report the error once.
		if (restoreMode.getSelectedIndex() == 2) {
			for(int i = 0; i < restoreInto.getItemCount(); i++)
				if (restoreInto.getItemAt(i).endsWith(mergeDirectorySeparator)) {
					errors.add("At least one restore directory is missing");
					break;
				}
		}
		// The filter is checked by compiling it as a pattern; an empty filter compiles and passes.
		try {
			Pattern.compile(filter.getText());
		} catch (Exception e) {
			errors.add("Invalid filter pattern provided");
		}
		
		// Errors are shown one per line and the frame stays open for corrections. A form without
		// errors is hidden and handed to the tab.
		if (errors.size() != 0) {
			String errorString = "";
			for(String s: errors)
				errorString = errorString + s + "\n";
			gui.windowsManager.show(new DialogFrame(DialogFrame.type.ERROR, errorString));				
		}
		else {
			thisFrame.setVisible(false);
			tab.actionUpdateJob();
		}
	}
	
	public void applyConfig() {
		// Sources are joined with ";" and no trailing separator, so "/a" and "/b" give "/a;/b",
		// the format loadConfig splits again.
		String directoriesToBackupString = "";
		for(int i = 0; i < directoriesToBackup.getItemCount(); i++) {
			directoriesToBackupString = directoriesToBackupString + directoriesToBackup.getItemAt(i);
			if (i != (directoriesToBackup.getItemCount() - 1))
				directoriesToBackupString = directoriesToBackupString + ";";
		}
		tab.config.string2setting("directoriesToBackup", directoriesToBackupString);
		// The selected item is the one backup directory entry the combo can hold.
		tab.config.string2setting("backupDirectory", (String) backupDirectory.getSelectedItem());
		tab.config.string2setting("password", new String(password.getPassword()));
		tab.config.string2setting("runAfterBackup", runAfterBackup.getText());
		tab.config.string2setting("purgeAfterDays", purgeAfterDays.getText());
		tab.config.string2setting("filter", filter.getText());
		// Kept as loaded, so saving a batch job does not make it interactive.
		if (interactive != null)
			tab.config.string2setting("interactive", interactive);
		String restoreIntoString = "";
		for(int i = 0; i < restoreInto.getItemCount(); i++) {
			restoreIntoString = restoreIntoString + restoreInto.getItemAt(i);
			if (i != (restoreInto.getItemCount() - 1))
				restoreIntoString = restoreIntoString + ";";
		}
		// Spaces around the separator collapse into "->", so "/data  => /restore" becomes
		// "/data->/restore" and a pending "/data  => " becomes "/data->". A mode 1 directory has
		// no separator and is stored as it is.
		restoreIntoString = restoreIntoString.replaceAll("\\s*" + mergeDirectorySeparator + "\\s*", "->");
		tab.config.string2setting("restoreInto", restoreIntoString);
	}
}
