/*
 * Shows one backup job in a Swing panel and starts its commands. It lists the job's settings in
 * combo boxes and its snapshots in a table. Each action builds an argument array of the config
 * file path, a command word and sometimes a snapshot number, then passes it to tab.runJob. While
 * the job runs, setter methods update the current TaskPanel, which every backup, restore or purge
 * action replaces. Answers to the job's confirmation dialogs are written as one-letter lines to
 * the job engine's piped input stream.
 */
package com.zenvevia.zipsnap.ng.gui;

import com.zenvevia.zipsnap.ng.gui.util.DialogFrame;
import com.zenvevia.zipsnap.ng.gui.util.FileTree;
import com.zenvevia.zipsnap.ng.gui.util.FileTreeFrame;
import com.zenvevia.zipsnap.ng.gui.util.WideComboBox;
import com.zenvevia.zipsnap.ng.job.Config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Lays out its children by absolute pixel position. The setters below are the GUI end of the job's
 * progress and result reports.
 */
public class JobPanel extends JPanel {
	
	private static final long serialVersionUID = 1610962327883679241L;
	/**
	 * Used by setStatus: RUNNING disables Backup and Restore, READY enables them again.
	 */
	public enum status {RUNNING, READY};

	private GUI gui;
	private Tab tab;
	
	/**
	 * Its absolute path is always the first element of every command array sent to tab.runJob.
	 */
	private File configFile;

	private WideComboBox backupDirectory;
	private WideComboBox directoriesToBackup;
	private WideComboBox restoreInto;
	private JTable snapshotsTable;	
	/**
	 * Null until the first backup, restore or purge. The progress and file setters dereference it,
	 * so they need one of those actions to have run first.
	 */
	private TaskPanel jobTaskPanel;
	private JButton btnBackup;
	private JButton btnRestore;
	private JLabel archiveInfo;
	/**
	 * Created once and reused by every list-files run; it receives rows through setSnapshotFile
	 * and its finished state through setSnapshotFileReady.
	 */
	private FileTreeFrame snapshotFileFrame;
	private WideComboBox filter;
	
	public JobPanel(final GUI gui, final Tab tab, File configFile) {
		this.configFile = configFile;
		this.gui = gui;
		this.tab = tab;
		
		final JLabel lblArchiveDirectory;
		final JLabel lblDirectoriesToBackup;
		final JLabel lblRestoreInto;
		
		// With no layout manager, each component below shows only where its setBounds places it
		// inside the 1014x660 area.
		setLayout(null);			
		this.setBounds(0, 0, 1014, 660);
		
		
		snapshotFileFrame = new FileTreeFrame(gui);		

		lblArchiveDirectory = new JLabel("Archive directory:");
		lblArchiveDirectory.setBounds(57, 46, 126, 16);
		add(lblArchiveDirectory);
		
		backupDirectory = new WideComboBox();
		backupDirectory.setBounds(183, 43, 778, 22);
		add(backupDirectory);

		lblDirectoriesToBackup = new JLabel("Directories to backup:");
		lblDirectoriesToBackup.setBounds(33, 16, 126, 16);
		add(lblDirectoriesToBackup);
		
		directoriesToBackup = new WideComboBox();
		directoriesToBackup.setBounds(183, 12, 778, 25);
		add(directoriesToBackup);
		
		lblRestoreInto = new JLabel("Restore Into:");
		lblRestoreInto.setBounds(85, 74, 98, 16);
		add(lblRestoreInto);
		
		restoreInto = new WideComboBox();
		restoreInto.setBounds(183, 71, 576, 22);
		add(restoreInto);
		
		JLabel lblFilter = new JLabel("Filter:");
		lblFilter.setBounds(771, 74, 43, 16);
		add(lblFilter);
		
		filter = new WideComboBox();
		filter.setBounds(819, 71, 142, 22);
		add(filter);
		
		JScrollPane scrollPane1 = new JScrollPane();
		scrollPane1.setBounds(33, 107, 930, 133);
		add(scrollPane1);
		
		snapshotsTable = new JTable();
		snapshotsTable.setFillsViewportHeight(true);
		// Column 0 holds the snapshot number that restore and list-files read back. The two
		// Boolean columns use JTable's default check-box renderer.
		snapshotsTable.setModel(new DefaultTableModel(
			new Object[][] {				
			},
			new String[] {"#", "Computer", "Encrypted", "Deleted", "Date", "Snapshot Files (compressed)", "Total Files (uncompressed)"}
		) {
			private static final long serialVersionUID = -3104538783887101743L;
			Class[] columnTypes = new Class[] {
				String.class, String.class, Boolean.class, Boolean.class, String.class, String.class, String.class,
			};
			public Class getColumnClass(int columnIndex) {
				return columnTypes[columnIndex];
			}
			// makes all fields not editable
			boolean[] columnEditables = new boolean[] {
				false, false, false, false, false, false, false
			};
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		});
		// Widths are set by column index, so they must stay in step with the header array above.
		snapshotsTable.getColumnModel().getColumn(0).setMinWidth(50);
		snapshotsTable.getColumnModel().getColumn(0).setPreferredWidth(50);		
		snapshotsTable.getColumnModel().getColumn(1).setPreferredWidth(140);
		snapshotsTable.getColumnModel().getColumn(1).setMinWidth(140);
		snapshotsTable.getColumnModel().getColumn(2).setPreferredWidth(50);
		snapshotsTable.getColumnModel().getColumn(2).setMinWidth(50);
		snapshotsTable.getColumnModel().getColumn(3).setPreferredWidth(50);
		snapshotsTable.getColumnModel().getColumn(3).setMinWidth(50);
		snapshotsTable.getColumnModel().getColumn(4).setMinWidth(200);
		snapshotsTable.getColumnModel().getColumn(4).setPreferredWidth(200);
		snapshotsTable.getColumnModel().getColumn(5).setPreferredWidth(220);
		snapshotsTable.getColumnModel().getColumn(5).setMinWidth(220);
		snapshotsTable.getColumnModel().getColumn(6).setPreferredWidth(220);
		snapshotsTable.getColumnModel().getColumn(6).setMinWidth(220);			
		// Registered for String.class only, so text columns are centred while the Boolean columns
		// keep their check boxes.
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment( SwingConstants.CENTER );
		snapshotsTable.setDefaultRenderer(String.class, renderer ); 
		scrollPane1.setViewportView(snapshotsTable);				
		
		archiveInfo = new JLabel("");
		archiveInfo.setHorizontalAlignment(SwingConstants.CENTER);
		archiveInfo.setBounds(334, 246, 321, 21);
		add(archiveInfo);
		
		btnBackup = new JButton("Backup");
		btnBackup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {									
				actionBackup();
			}		
		});
		btnBackup.setIcon(new ImageIcon(JobPanel.class.getResource("/javax/swing/plaf/metal/icons/ocean/iconify-pressed.gif")));
		btnBackup.setBounds(179, 242, 130, 25);
		add(btnBackup);
		
		btnRestore = new JButton("Restore");
		btnRestore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionRestore();
			}
		});
		btnRestore.setIcon(new ImageIcon(JobPanel.class.getResource("/javax/swing/plaf/metal/icons/ocean/maximize-pressed.gif")));
		btnRestore.setBounds(692, 242, 130, 25);
		add(btnRestore);
	}
	
	/**
	 * Removing the old TaskPanel first keeps a single one on the panel. The command is, for
	 * example, {"/jobs/a.cfg", "backup"}.
	 */
	public void actionBackup() {		
		if (jobTaskPanel != null) {
			remove(jobTaskPanel);
		}
		jobTaskPanel = new TaskPanel(gui, TaskPanel.type.BACKUP);
		add(jobTaskPanel);
		jobTaskPanel.repaint();					
		String[] cmd = new String[] { configFile.getAbsolutePath(), "backup" };
		tab.runJob(cmd);
	}
	
	public void actionRestore() {
		// With no selection the first row is used. setSnapshot inserts at row 0, so that is the
		// last snapshot reported. With no snapshot at all there is nothing to restore.
		if (snapshotsTable.getRowCount() == 0) return;
		// Concatenating with "" turns the cell value into a String; a null cell would become the
		// text "null".
		int selectedRow = snapshotsTable.getSelectedRow();
		String selectedSnapshot;
		if (selectedRow == -1) {
			selectedSnapshot = "" + snapshotsTable.getValueAt(0, 0); // no selection, use first one from table
		} else {
			selectedSnapshot = "" + snapshotsTable.getValueAt(selectedRow, 0);
		}
		
		
		// The dialog does not block: the method returns at once, and the job starts only when the
		// listener below sees YES. Any other answer starts nothing.
		DialogFrame question = (DialogFrame)gui.windowsManager.show(new DialogFrame(DialogFrame.type.YES_NO, "Do you want to proceed with restoring snapshot #" + selectedSnapshot + "?"));
		question.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getNewValue() == DialogFrame.action.YES) {

					if (jobTaskPanel != null) {
						remove(jobTaskPanel);
					}
					
					jobTaskPanel = new TaskPanel(gui, TaskPanel.type.RESTORE);
					add(jobTaskPanel);
					jobTaskPanel.repaint();					
					// For a selected row whose number is 3 this is {path, "restore", "3"}.
					String[] cmd = new String[] { configFile.getAbsolutePath(), "restore", selectedSnapshot };
					tab.runJob(cmd);
				}
			}
		});		
	}
	
	/**
	 * Same steps as actionBackup, with the PURGE task type and the "purge" command.
	 */
	public void actionPurge() {		
		if (jobTaskPanel != null) {
			remove(jobTaskPanel);
		}
		jobTaskPanel = new TaskPanel(gui, TaskPanel.type.PURGE);
		add(jobTaskPanel);
		jobTaskPanel.repaint();					
		String[] cmd = new String[] { configFile.getAbsolutePath(), "purge" };
		tab.runJob(cmd);
	}	
	
	/**
	 * Picks the snapshot by the same rule as actionRestore. The tree is set to RUNNING before the
	 * frame is shown, and the job's snapshot-file reports fill it later.
	 */
	public void actionListFiles() {
		if (snapshotsTable.getRowCount() == 0) return;
		int selectedRow = snapshotsTable.getSelectedRow();
		String selectedSnapshot;
		if (selectedRow == -1) {
			selectedSnapshot = "" + snapshotsTable.getValueAt(0, 0); // no selection, use first one from table
		} else {
			selectedSnapshot = "" + snapshotsTable.getValueAt(selectedRow, 0);
		}		
					
		snapshotFileFrame.fileTree.setStatus(FileTree.status.RUNNING);
		gui.windowsManager.show(snapshotFileFrame);						
		// The wrapper rewrites "infoSnapshot" to "info" before the job sees it, and suppresses the
		// completion dialog for this command.
		String[] cmd = new String[] { configFile.getAbsolutePath(), "infoSnapshot", selectedSnapshot };
		tab.runJob(cmd);
	}
	
	/**
	 * Stops the running job, closes every managed window, then shows a single warning.
	 */
	public void actionStop() {
		tab.jobEngine.stop();
		gui.windowsManager.closeAll();
		gui.windowsManager.show(new DialogFrame(DialogFrame.type.WARNING, "The job has been interrupted"));
	}	
	
	/**
	 * status.RUNNING goes through the parameter to the static enum constant, so the comparison
	 * still checks the enum value.
	 */
	public void setStatus(status status) {
		if (status == status.RUNNING) {			
			btnBackup.setEnabled(false);
			btnRestore.setEnabled(false);
			// Clears the status bar at each job start, so the message counts read at FINISHED
			// cover only the current job.
			tab.statusBar.reset();
		} else if (status == status.READY) {
			btnBackup.setEnabled(true);
			btnRestore.setEnabled(true);
		}
	}
	
	/**
	 * Inserting at row 0 puts the most recently reported snapshot at the top. The row's values
	 * must follow the seven-column order of the model.
	 */
	public void setSnapshot(Object[] row) {
		((DefaultTableModel)snapshotsTable.getModel()).insertRow(0, row);
	}
	
	public void setJobProgress(String str) {	
		// The job bar moves up one step per call. The task bar and ETA are hidden until the next
		// setTaskProgress or setTaskEta shows them again.
		jobTaskPanel.jobProgress.setValue(jobTaskPanel.jobProgress.getValue() + 1);
		jobTaskPanel.taskProgress.setVisible(false);
		jobTaskPanel.taskEta.setVisible(false);		
		jobTaskPanel.jobProgress.repaint();
	}
	
	public void setTaskProgress(int progress) {
		jobTaskPanel.taskProgress.setVisible(true);
		jobTaskPanel.taskProgress.setValue(progress);
	}	
	
	public void setTaskEta(String eta) {
		jobTaskPanel.taskEta.setVisible(true);
		jobTaskPanel.taskEta.setText(eta);
	}
	
	/**
	 * Adds the item to both the inline tree and the tree in the TaskPanel's frame, so the two
	 * views hold the same entries.
	 */
	public void setTaskFile(String[] item) {
		jobTaskPanel.fileTree.add(item);
		jobTaskPanel.fileTreeFrame.fileTree.add(item);		
	}
	
	public void setSnapshotFile(String[] file) {
		snapshotFileFrame.fileTree.add(file);
	}
	
	public void setSnapshotFileReady() {
		snapshotFileFrame.fileTree.setStatus(FileTree.status.READY);
	}
	
	/**
	 * Marks both trees EMPTY when the job reports there is nothing to process.
	 */
	public void setNoFile() {
		jobTaskPanel.fileTree.setStatus(FileTree.status.EMPTY);
		jobTaskPanel.fileTreeFrame.fileTree.setStatus(FileTree.status.EMPTY);
	}
	
	public void setSummaryReady() {
		jobTaskPanel.fileTree.setStatus(FileTree.status.READY);
		jobTaskPanel.fileTreeFrame.fileTree.setStatus(FileTree.status.READY);		
	}
	
	public void setTaskPanelLabel(String label) {
		jobTaskPanel.taskPanelLabel.setText(label);					
	}
	
	public void setArchiveInfo(String info) {
		archiveInfo.setText(info);
	}
	
	/**
	 * Clears each combo box and refills it. directoriesToBackup and restoreInto read tab.config,
	 * not the parameter, so tab.config must already be set.
	 */
	public void loadConfig(Config config) {		

		backupDirectory.removeAllItems();
		backupDirectory.addItem(config.setting2string("backupDirectory"));

		directoriesToBackup.removeAllItems();
		// "/home;/etc" gives two items. An empty setting gives one empty item, because splitting
		// "" returns [""].
		for (String directory: tab.config.setting2string("directoriesToBackup").split("\\;")) {
			directoriesToBackup.addItem(directory);
		}

		restoreInto.removeAllItems();
		if (config.restoreMode == Config.restoreType.origin) {
			restoreInto.addItem("the original location");
		} else if (config.restoreMode == Config.restoreType.extractInto) {
			restoreInto.addItem(tab.config.setting2string("restoreInto"));
		} else if (config.restoreMode == Config.restoreType.mergeDirectory) {
			// "/a->/b;/c" shows "/a <separator> /b" and drops "/c", which has no destination.
			for (String pair: tab.config.setting2string("restoreInto").split("\\;")) {
				String[] match = pair.split("->");
				String source = match[0];
				// a pair without destination yields a single element
				String destination = match.length > 1 ? match[1] : "";
				if (!source.equals("") && !destination.equals("")) {
					restoreInto.addItem(source + " " + JobConfigFrame.mergeDirectorySeparator + " " + destination);
				}
			}
		}
		// Guarded because setSelectedIndex(0) on an empty JComboBox throws
		// IllegalArgumentException.
		if (restoreInto.getItemCount() > 0) {
			restoreInto.setSelectedIndex(0);
		}
		
		// The filter box gets the pattern text only when the config defines a filter.
		if (config.filter != null) {
			filter.addItem(config.filter.pattern());
		}
		
	}
	
	/**
	 * Empties the table and all four combo boxes.
	 */
	public void reset() {
		clearSnapshotTable();
		backupDirectory.removeAllItems();
		directoriesToBackup.removeAllItems();
		restoreInto.removeAllItems();
		filter.removeAllItems();
	}
	
	public void clearSnapshotTable() {		
	    DefaultTableModel dm = (DefaultTableModel) snapshotsTable.getModel();
	    int rowCount = dm.getRowCount();	    
	    // Removes from the last row down, so the indices of rows not yet removed never shift
	    // inside the loop.
	    for (int i = rowCount - 1; i >= 0; i--) {
	        dm.removeRow(i);
	    }		
	}
	
	/**
	 * Maps the answer to the line the job reads from its input: YES gives "Y", NO and NEVER both
	 * give "N", ALWAYS gives "A". Any other new value writes nothing, and a failed write is only
	 * printed.
	 */
	public void setConfirmOverwriteDelete(DialogFrame question) {
		question.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getNewValue() == DialogFrame.action.YES) {
					try {
						tab.jobEngine.inwriter.write("Y\n".getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}					
				} else if (evt.getNewValue() == DialogFrame.action.NO) {
					try {
						tab.jobEngine.inwriter.write("N\n".getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}					
				} else if (evt.getNewValue() == DialogFrame.action.ALWAYS) {
					try {
						tab.jobEngine.inwriter.write("A\n".getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}					
				} else if (evt.getNewValue() == DialogFrame.action.NEVER) {
					try {
						tab.jobEngine.inwriter.write("N\n".getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}					
				} 
			}
		});		
	}
	
	/**
	 * Answers a summary confirmation with "Y" or "N" on the job's input. Other values write
	 * nothing.
	 */
	public void setConfirmSummary(DialogFrame question) {
		question.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getNewValue() == DialogFrame.action.YES) {
					try {
						tab.jobEngine.inwriter.write("Y\n".getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}					
				} else if (evt.getNewValue() == DialogFrame.action.NO) {
					try {
						tab.jobEngine.inwriter.write("N\n".getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}					
				} 
			}
		});	
	}
	
	/**
	 * Only the OK answer writes "O\n". A failed write is only printed.
	 */
	public void setConfirmWarning(DialogFrame question) {
		question.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getNewValue() == DialogFrame.action.OK) {
					try {
						tab.jobEngine.inwriter.write("O\n".getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});		
	}	
	
}
