/*
 * Builds and drives the main application window: a fixed-size frame with a menu bar, a settings
 * frame, a dialog manager and a tabbed pane of job tabs. show() builds the window on the Swing
 * event thread, then either reopens the job files listed in the settings or shows an introductory
 * message. addTab asks for a job file through a chooser when creating or loading, adds a Tab and
 * tells it to create or load its job. Closing the window goes through exit(), which may ask for
 * confirmation. It then reaches closeAllTabs, which writes the open file paths and the selected
 * index into the settings before the process ends.
 */
package com.zenvevia.zipsnap.ng.gui;

import com.zenvevia.zipsnap.ng.Main;
import com.zenvevia.zipsnap.ng.gui.util.DialogFrame;
import com.zenvevia.zipsnap.ng.gui.util.FileChooser;
import com.zenvevia.zipsnap.ng.gui.util.WindowsManager;
import com.zenvevia.zipsnap.ng.job.util.FileIO;
import com.javamex.classmexer.MemoryUtil;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

// This class is utilized and instantiated even in non-GUI environments. In that case, isInGUI shall be set to false by the caller.

public class GUI {
	/**
	 * When false, the constructor returns before creating any Swing component, so every component
	 * field below stays null.
	 */
	public boolean isInGUI;
	public JFrame mainWindow;

	public JTabbedPane tabbedPanel;
	public MenuBar menuBar;
	public WindowsManager windowsManager;

	public SettingsFrame settingsFrame;

	public void show() {
		// The work runs inside invokeLater, so all Swing components are created on the event
		// dispatch thread; any exception is printed, not rethrown.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					GUI gui = new GUI(isInGUI);

					gui.mainWindow.setVisible(true);
					
					// Saved paths are replayed only when restoring is enabled and the list is
					// non-empty; RESTORE makes addTab skip the file chooser.
					if (Main.settings.restoreOpenedTabs && Main.settings.openedTabs.size() > 0) {
						for (String file : Main.settings.openedTabs) {
							GUI.print("Restoring tab " + file);
							gui.addTab(new File(file), Tab.action.RESTORE);
						}
					} else {
						gui.windowsManager.show(new DialogFrame(DialogFrame.type.INFO, "Create a new backup job or load an existing one from the File menu to begin"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public GUI(boolean isInGUI) {
		this.isInGUI = isInGUI;
		
		// Skip GUI init if we're in a console environment for example
		if (isInGUI == false) return;
		
		mainWindow = new JFrame();
		mainWindow.setIconImage(Toolkit.getDefaultToolkit().getImage(GUI.class.getResource("/com/sun/java/swing/plaf/windows/icons/Computer.gif")));
		mainWindow.setResizable(false); 
		mainWindow.setTitle(Main.programTitle);
		mainWindow.setBounds(100, 100, 1024, 768);
		// Closing is left to the listener below, so the window stays open unless exit() reaches
		// doClose().
		mainWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		mainWindow.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				exit();
			}
		});

		//Starts the window that shows messages and information
		windowsManager = new WindowsManager(this);

		settingsFrame = new SettingsFrame(this);
		
		menuBar = new MenuBar(this);
		mainWindow.setJMenuBar(menuBar);
		
		JPanel body = new JPanel();
		// With a null layout each component is placed by its explicit bounds: the tabbed pane
		// starts 5 pixels in and is 1008 wide inside the 1024-pixel frame.
		body.setLayout(null);
		
		tabbedPanel = new JTabbedPane(JTabbedPane.TOP);
		tabbedPanel.setBounds(5, 0, 1008, 768);
		body.add(tabbedPanel);

		mainWindow.getContentPane().add(body);
	}

	public Tab getSelectedTab() {
		// The cast relies on every component of the pane being a Tab; with no tab selected this
		// returns null, so getSelectedTabPanel needs at least one tab.
		return (Tab) tabbedPanel.getSelectedComponent();
	}

	public JobPanel getSelectedTabPanel() {
		return getSelectedTab().jobPanel;
	}

	public static void print(String message) {
		if (Main.settings.guiDebug) {
			System.out.println(message);
		}
	}

	@SuppressWarnings("deprecation")
	public static void memoryUsage(String name, Object o) {
		if (Main.settings.memoryStats) {
			// Deep size covers all objects reachable from o; the line appears only when both
			// memoryStats and guiDebug are on, since it goes through print.
			print("(MEMORY-STATS) " + name + ": " + FileIO.getSize(MemoryUtil.deepMemoryUsageOf(o, MemoryUtil.VisibilityFilter.ALL)));
		}
	}

	public void addTab(File configFile, Tab.action action) {
		// An empty string from the chooser leaves configFile as passed, so a null argument then
		// adds no tab. Choosing "backup" under CREATE yields the file "backup.job".
		if (action == Tab.action.CREATE) {
			String filename = FileChooser.open(mainWindow, "Create a new config file", FileChooser.action.SAVE, FileChooser.filter.JOBS);
			if (!filename.equals("")) configFile = new File(filename + ".job");
		}
		if (action == Tab.action.LOAD) {
			String filename = FileChooser.open(mainWindow, "Select an existing config file", FileChooser.action.OPEN, FileChooser.filter.JOBS);
			if (!filename.equals("")) configFile = new File(filename); // In this case, no default filename suffix is applied
		}

		if (configFile != null) {
			Tab jobTab = new Tab(this, configFile);
			tabbedPanel.add(jobTab);

			//Restore the previously selected tab, but only if it exists (for example if it has been deleted there might be one tab less)
			if (action == Tab.action.RESTORE && Main.settings.restoreOpenedTabs && Main.settings.openedTabsSelectedIndex < tabbedPanel.getTabCount()) {
				tabbedPanel.setSelectedIndex(Main.settings.openedTabsSelectedIndex);
			} else {
				tabbedPanel.setSelectedComponent(jobTab);
			}

			if (action == Tab.action.CREATE) jobTab.actionCreateJob();
			if (action == Tab.action.LOAD) jobTab.actionLoadJob();
			// RESTORE loads the existing job exactly as LOAD does.
			if (action == Tab.action.RESTORE) jobTab.actionLoadJob();
		}
	}

	public void closeTab(final Tab tab) {
		// A null argument means the selected tab. The method only offers to stop a running job;
		// taking the tab out of the pane is done by removeTab.
		final Tab selectedTab = tab == null ? (Tab) tabbedPanel.getSelectedComponent() : tab;

		if (selectedTab.jobEngine.isRunning) {
			DialogFrame question = (DialogFrame) windowsManager.show(new DialogFrame(DialogFrame.type.YES_NO, "A job is still running, do you want to stop it before closing the tab?"));
			question.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					// Only a YES answer stops the job; any other answer leaves it running.
					if (event.getNewValue() == DialogFrame.action.YES) {
						selectedTab.jobPanel.actionStop();
					}
				}
			});
		}
	}

	public void removeTab(final Tab tab) {
		Tab selectedTab = (tab == null) ? (Tab) tabbedPanel.getSelectedComponent() : tab;
		
		tabbedPanel.remove(selectedTab);
		
		if (tabbedPanel.getTabCount() == 0) {
			menuBar.setStatus(MenuBar.status.INIT);
		}
	}
	
	public void closeAllTabs() {
		// The list is rebuilt from the tabs open now, and the contains check below skips duplicate
		// paths.
		Main.settings.openedTabs.clear();

		// Stored as a string; it is -1 when no tab is selected.
		Main.settings.set("openedTabsSelectedIndex", tabbedPanel.getSelectedIndex() + "");

		for (int i = 0; i < tabbedPanel.getTabCount(); i++) {
			Tab tab = (Tab) tabbedPanel.getComponent(i);

			if (!Main.settings.openedTabs.contains(tab.configFile.getAbsolutePath())) {
				Main.settings.openedTabs.add(tab.configFile.getAbsolutePath());
			}

			GUI.memoryUsage("Tab " + tab.getName(), tab);
			this.closeTab(tab);
		}

        tabbedPanel.removeAll();
        
		if (Main.settings.restoreOpenedTabs) {
			// Paths are joined with ";" and no trailing separator, so two tabs give "a.job;b.job".
			// This is saved only when restoring is enabled.
			String openedTabsString = "";
			for (int i = 0; i < Main.settings.openedTabs.size(); i++) {
				openedTabsString += Main.settings.openedTabs.get(i);
				if (i != Main.settings.openedTabs.size() - 1) openedTabsString += ";"; // Do not append if last item
			}

			Main.settings.set("openedTabs", openedTabsString);
			Main.settings.save();
		}
	}

	public void exit() {
		if (Main.settings.confirmExit) {
			DialogFrame question = (DialogFrame)windowsManager.show(new DialogFrame(DialogFrame.type.YES_NO, "Do you really want to exit?"));
			question.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					// confirmExit is checked again when the answer arrives, not only when the
					// dialog opens.
					if (Main.settings.confirmExit && event.getNewValue() == DialogFrame.action.YES) {
						doClose();
					}
				}
			});
		} else {
			doClose();
		}
	}

	/**
	 * Should only be triggered in exit()
	 */
	private void doClose() {
		// Tabs are recorded before the window is disposed; then the JVM exits with status 0.
		closeAllTabs();
		mainWindow.dispose();
		System.exit(0);
	}
}
