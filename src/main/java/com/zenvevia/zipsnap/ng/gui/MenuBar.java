/*
 * Builds the window's menu bar: a blank first menu, then File, Job and Help menus whose items
 * forward clicks to the shared GUI, to the selected Tab or to the selected tab's panel. The
 * job-related items are kept as fields so that setStatus can switch them on and off as a group for
 * three states: nothing loaded (INIT), a job selected and idle (READY), and a job running
 * (RUNNING). The constructor ends in INIT, and the Job menu refreshes the state from the selected
 * tab's engine each time the pointer enters it, so enabled flags are only as current as the last
 * hover or explicit setStatus call.
 */
package com.zenvevia.zipsnap.ng.gui;

import com.zenvevia.zipsnap.ng.Main;
import com.zenvevia.zipsnap.ng.gui.util.DialogFrame;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 * Menu bar whose item enablement follows the selected job's state; it reads the GUI's tabs and
 * engine but owns no job data itself.
 */
public class MenuBar extends JMenuBar
{
	private static final long	serialVersionUID	= -3630845563078531407L;
	
	/**
	 * Shared GUI that every listener calls into; the menu only reads its tabbed pane and selected
	 * tab.
	 */
	private GUI gui;
	private JMenuItem jobNew;
	private JMenuItem jobOpen;
	private JMenuItem jobClose;
	private JMenuItem jobReload;
	private JMenuItem jobEdit;
	private JMenuItem runBackup;
	private JMenuItem runRestore;
	private JMenuItem runListFiles;
	private JMenuItem runPurge;
	private JMenuItem runStop;
	
	/**
	 * States accepted by setStatus; each one fixes the enabled flag of all ten job-related items.
	 */
	public static enum status {RUNNING, READY, INIT};
	
	public MenuBar(final GUI gui)
    {
		this.gui = gui;
		
		// Blank menu
		JMenu mnBlankMenu = new JMenu(" ");
		add(mnBlankMenu);
		
		// File menu
		JMenu file = new JMenu("File");
		add(file);

		// New Job
		jobNew = new JMenuItem("New Job");
		jobNew.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				DialogFrame question = (DialogFrame)gui.windowsManager.show(new DialogFrame(DialogFrame.type.INFO, "Select the location when you want to store your backup configuration file, give it a friendly name and then chose the appropriate options"));
				// Any property change on the dialog opens a CREATE tab, because the listener does
				// not check the property name, so the new tab only appears after the info dialog
				// reports a change.
				question.addPropertyChangeListener(new PropertyChangeListener()
				{
					public void propertyChange(PropertyChangeEvent evt)
					{
						gui.addTab(null, Tab.action.CREATE);
					}
				});
			}
		});
		file.add(jobNew);

		// Open Job
		jobOpen = new JMenuItem("Open Job");
		jobOpen.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				gui.addTab(null, Tab.action.LOAD);
			}
		});
		file.add(jobOpen);

		// Reload Job
		jobReload = new JMenuItem("Reload Job");
		jobReload.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Re-runs the selected tab's load, which issues the "info" command for its config
				// file.
				gui.getSelectedTab().actionLoadJob();
			}
		});
		file.add(jobReload);
		
		// Close Job
		jobClose = new JMenuItem("Close Job");
		jobClose.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Calls closeTab and then removeTab, each with null, in that order.
				gui.closeTab(null);
				gui.removeTab(null);
			}
		});
		file.add(jobClose);

		// --------------------
		file.add(new JSeparator());

		// Settings
		JMenuItem settings = new JMenuItem("Settings");
		settings.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				gui.settingsFrame.load();
			}
		});
		file.add(settings);

		// --------------------
		file.add(new JSeparator());

		// Exit
		JMenuItem exit = new JMenuItem("Exit");
		exit.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				gui.exit();
			}
		});
		file.add(exit);

		// --------------------
		// Job menu
		JMenu job = new JMenu("Job");
		// Refreshes the enabled items when the pointer enters the Job menu, so the entries match
		// the selected tab's engine before the menu is opened.
		job.addMouseListener(new MouseAdapter()
		{
			public void mouseEntered(MouseEvent e)
			{
				updateStatus();
			}
		});
		add(job);

		// Edit
		jobEdit = new JMenuItem("Edit");
		jobEdit.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Passing false makes the tab reload its config into the frame before showing it,
				// unlike the create path.
				gui.getSelectedTab().actionEditJobConfig(false);
			}
		});
		job.add(jobEdit);

		// --------------------
		job.add(new JSeparator());

		// Run backup
		runBackup = new JMenuItem("Run backup");
		runBackup.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				gui.getSelectedTabPanel().actionBackup();
			}
		});
		job.add(runBackup);

		// Run restore
		runRestore = new JMenuItem("Run restore");
		runRestore.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				gui.getSelectedTabPanel().actionRestore();
			}
		});
		job.add(runRestore);

		// Run purge
		runPurge = new JMenuItem("Run purge");
		runPurge.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				gui.getSelectedTabPanel().actionPurge();
			}
		});
		job.add(runPurge);

		// List Files
		runListFiles = new JMenuItem("List Files");
		runListFiles.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				gui.getSelectedTabPanel().actionListFiles();
			}
		});
		job.add(runListFiles);

		// --------------------
		job.add(new JSeparator());

		// Kill running job
		runStop = new JMenuItem("Kill job");
		runStop.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				gui.getSelectedTabPanel().actionStop();
			}
		});
		job.add(runStop);
		
		// ---------------------
		// Help
		JMenu help = new JMenu("Help");
		
		// Manual
		JMenuItem manual = new JMenuItem("Online Manual");
		manual.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The browser opens only when the platform offers Desktop and its BROWSE action;
				// otherwise the click does nothing.
				Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
				if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE))
				{
					try
					{
						// A malformed Main.website or a failed browse is caught and ignored,
						// leaving no visible result.
						desktop.browse(new URL(Main.website).toURI());
					}
					catch (Exception ex)
					{
					}
				}
			}
		});
		help.add(manual);
		
		// separator
		JSeparator separator = new JSeparator();
		help.add(separator);
		
		// About
		JMenuItem about = new JMenuItem("About");
		about.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				gui.windowsManager.show(new DialogFrame(DialogFrame.type.INFO, Main.programTitle+"\n==================================\n\nSimple multi-platform backup tool with advanced features"));
			}
		});
		help.add(about);
		add(help);
		
		// Set initial status
		setStatus(MenuBar.status.INIT);
	}
	
	/**
	 * Picks RUNNING or READY from the selected tab's engine flag; with zero tabs it changes
	 * nothing, so the menu keeps whatever state it had, for example INIT at startup.
	 */
	private void updateStatus()
	{
		if (gui.tabbedPanel.getTabCount() > 0)
		{
			if (gui.getSelectedTab().jobEngine.isRunning)
			{
				this.setStatus(MenuBar.status.RUNNING); // A selected job is running
			}
			else
			{
				this.setStatus(MenuBar.status.READY); // No job is running and there is a job selected
			}
		}
	}
	
	/**
	 * READY enables everything except Kill job; RUNNING leaves New, Open, Close and Kill usable
	 * and blocks Reload, Edit and all run items, so a second command cannot start on a busy tab.
	 */
	public void setStatus(status what)
	{
		if (what == MenuBar.status.INIT)
		{
			jobNew.setEnabled(true);
			jobOpen.setEnabled(true);
			jobClose.setEnabled(false);
			jobReload.setEnabled(false);
			jobEdit.setEnabled(false);
			runBackup.setEnabled(false);
			runRestore.setEnabled(false);
			runPurge.setEnabled(false);
			runListFiles.setEnabled(false);
			runStop.setEnabled(false);
		}
		else if (what == MenuBar.status.READY)
		{
			jobNew.setEnabled(true);
			jobOpen.setEnabled(true);
			jobClose.setEnabled(true);
			jobReload.setEnabled(true);
			jobEdit.setEnabled(true);
			runBackup.setEnabled(true);
			runRestore.setEnabled(true);
			runPurge.setEnabled(true);
			runListFiles.setEnabled(true);
			runStop.setEnabled(false);
		}
		else if (what == MenuBar.status.RUNNING)
		{
			jobNew.setEnabled(true);
			jobOpen.setEnabled(true);
			jobClose.setEnabled(true);
			jobReload.setEnabled(false);
			jobEdit.setEnabled(false);
			runBackup.setEnabled(false);
			runRestore.setEnabled(false);
			runPurge.setEnabled(false);
			runListFiles.setEnabled(false);
			runStop.setEnabled(true);
		}
	}
}
