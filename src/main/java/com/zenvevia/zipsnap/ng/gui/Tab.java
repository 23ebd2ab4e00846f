/*
 * Holds one open job as a tab, tied to a single config file. The tab stacks a job panel, a loading
 * panel and a status bar, and registers as observer of its JobWrapper. Each action method sends
 * the engine an argument pair of the config path and a command name, and update swaps the loading
 * and job panels as the engine starts and stops.
 */
package com.zenvevia.zipsnap.ng.gui;

import com.zenvevia.zipsnap.ng.gui.util.LoadingPanel;
import com.zenvevia.zipsnap.ng.job.Config;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;

public class Tab extends JPanel implements Observer
{
	private static final long serialVersionUID = 8015442143585888415L;
	
	private LoadingPanel loadingPanel;
	private GUI gui;
	public File configFile;
	public JobPanel jobPanel;
	public StatusBar statusBar;
	public Config config;
	public JobWrapper jobEngine;
	public JobConfigFrame configFrame;
	
	public static enum action {LOAD, CREATE, RESTORE};
	
	/**
	 * configFile must be assigned before GUI.print, because getName reads it.
	 */
	public Tab(GUI gui, File configFile)
	{
		this.configFile = configFile;
		this.gui = gui;
		
		GUI.print("New tab: "+getName()+" from config file "+configFile.getPath());
		
		setLayout(null);
		setBounds(0, 0, 1014, 710);
		
		jobPanel = new JobPanel(gui, this, configFile);
		jobPanel.setVisible(false);
		add(jobPanel);
		
		loadingPanel = new LoadingPanel();
		loadingPanel.setBounds(0, 0, 1014, 650);
		loadingPanel.setVisible(false);
		add(loadingPanel);
		
		statusBar = new StatusBar(gui);
		add(statusBar);
		
		jobEngine = new JobWrapper(gui, this);
		jobEngine.addObserver(this);
		
		configFrame = new JobConfigFrame(this.gui, this, this.getName());
	}
	
	@Override
	public String getName()
	{
		// Drops the last extension only when a dot appears after the first character:
		// "daily.job.xml" gives "daily.job", while ".hidden" stays unchanged.
		String name = configFile.getName();
		if (name.indexOf(".") > 0) name = name.substring(0, name.lastIndexOf("."));
		return name;
	}
	
	public void actionLoadJob()
	{
		statusLoading();
		String[] cmd = {configFile.getAbsolutePath(), "info"};
		runJob(cmd);
	}
	
	public void actionUpdateJob()
	{
		statusLoading();
		String[] cmd = {configFile.getAbsolutePath(), "updateConfig"};
		runJob(cmd);
		actionLoadJob();
	}
	
	public void actionCreateJob()
	{
		statusLoading();
		String[] cmd = {configFile.getAbsolutePath(), "config"};
		runJob(cmd);
		actionEditJobConfig(true);
	}
	
	public void actionEditJobConfig(boolean createJob)
	{
		if (!createJob) configFrame.loadConfig();
		gui.windowsManager.show(configFrame);
	}
	
	private void statusLoading()
	{
		jobPanel.reset();
		jobPanel.setVisible(false);
		loadingPanel.setVisible(true);
	}
	
	private void statusReady()
	{
		loadingPanel.setVisible(false);
		jobPanel.setVisible(true);
	}
	
	public void runJob(String[] args)
	{
		// Counters and message frames are cleared before every command, so the status bar shows
		// only that run's messages.
		statusBar.reset();
		jobEngine.run(args);
	}
	
	@Override
	public void update(Observable classObj, Object arg)
	{
		// Backup, restore, purge and infoSnapshot keep the job panel visible while running; any
		// other running command shows the loading panel instead.
		if (classObj == jobEngine && jobEngine.isRunning && !jobEngine.command.equals("backup") && !jobEngine.command.equals("restore") && !jobEngine.command.equals("purge") && !jobEngine.command.equals("infoSnapshot"))
		{
			statusLoading();
		}
		
		if (classObj == jobEngine && !jobEngine.isRunning)
		{
			statusReady();
		}
	}
}
