/*
 * Lays out the progress view for one backup, restore or purge run. The type passed to the
 * constructor picks both the bold title and the list of stage names, and a slider with one snapped
 * tick per stage shows the current stage. Below it sit a file tree linked to its own frame, a
 * status line, and a progress bar with an ETA label that start hidden. The slider, progress bar,
 * ETA, tree and label are public so callers can drive them directly.
 */
package com.zenvevia.zipsnap.ng.gui;

import com.zenvevia.zipsnap.ng.gui.util.FileTree;
import com.zenvevia.zipsnap.ng.gui.util.FileTreeFrame;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

public class TaskPanel extends JPanel
{
	private static final long	serialVersionUID	= -6315797711407685194L;
	
	/**
	 * Set first in the constructor, because getTitle and getSliderLabels read it.
	 */
	private type thisType;
	private JLabel lblTitle;
	
	public static enum type {BACKUP, RESTORE, PURGE};
	/**
	 * Slider used as a stage indicator, with one integer position per stage label.
	 */
	public JSlider jobProgress;
	public JProgressBar taskProgress;
	public FileTree fileTree;
	public FileTreeFrame fileTreeFrame;
	public JLabel taskEta;
	public JLabel taskPanelLabel;
	
	public TaskPanel(GUI gui, type type)
    {
		thisType = type;
		setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
		setBounds(33, 272, 928, 382);
		
		lblTitle = new JLabel(getTitle());
		lblTitle.setHorizontalAlignment(SwingConstants.CENTER);
		lblTitle.setFont(new Font("Tahoma", Font.BOLD, 18));
		lblTitle.setBounds(355, 13, 197, 31);
		add(lblTitle);
		
		// Slider
		ArrayList<String> sliderLabels = getSliderLabels();
		
		jobProgress = new JSlider();
		jobProgress.setBounds(12, 50, 904, 81);
		jobProgress.setPaintTicks(true);
		jobProgress.setSnapToTicks(true);
		jobProgress.setPaintLabels(true);
		jobProgress.setValue(0);
		// One tick per stage, so positions run from 0 to size-1: 0 to 9 for backup (10 stages), 0
		// to 8 for restore, and 0 to 5 for purge.
		jobProgress.setMaximum(sliderLabels.size() - 1);
		jobProgress.setMajorTickSpacing(1);
		
		Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
		
		for (int i = 0; i < sliderLabels.size(); i++)
		{
			// Keys match the slider positions, so position i displays the i-th stage name.
			labelTable.put(new Integer(i), new JLabel(sliderLabels.get(i)));
		}
		jobProgress.setLabelTable(labelTable);
		setLayout(null);
		
		add(jobProgress);
		fileTree = new FileTree(gui);
		fileTree.setBounds(51, 164, 851, 187);
		
		fileTreeFrame = new FileTreeFrame(gui);
		// The tree gets its frame here, before it is added to the panel.
		fileTree.fileTreeFrame = fileTreeFrame;
		add(fileTree);
		
		taskPanelLabel = new JLabel("");
		taskPanelLabel.setBounds(51, 353, 851, 24);
		add(taskPanelLabel);
		
		taskProgress = new JProgressBar();
		taskProgress.setBounds(341, 132, 250, 19);
		taskProgress.setStringPainted(true);
		taskProgress.setVisible(false);
		add(taskProgress);
		
		taskEta = new JLabel("");
		taskEta.setBounds(611, 132, 155, 16);
		taskEta.setVisible(false);
		add(taskEta);
	}
	
	private ArrayList<String> getSliderLabels()
	{
		ArrayList<String> sliderLabels = new ArrayList<String>();
		if (thisType == TaskPanel.type.BACKUP)
		{
			// Labels use HTML so that <br> wraps each stage name onto several lines under its
			// tick.
			sliderLabels.add("<html>Loading<br>Job</html>");
			sliderLabels.add("<html>Initializing</html>");
			sliderLabels.add("<html>Assessing<br>Source<br>Directories</html>");
			sliderLabels.add("<html>Calculating<br>Differential<br>Backup</html>");
			sliderLabels.add("<html>Backup<br>Summary</html>");
			sliderLabels.add("<html>Backup<br>in Progress</html>");
			sliderLabels.add("<html>Finalizing</html>");
			sliderLabels.add("<html>Run Custom<br>Command</html>");
			sliderLabels.add("<html>Purge<br>Archives</html>");
			sliderLabels.add("<html>Done</html>");
		}
		else if (thisType == TaskPanel.type.RESTORE)
		{
			sliderLabels.add("<html>Loading<br>Job</html>");
			sliderLabels.add("<html>Initializing</html>");
			sliderLabels.add("<html>Assessing<br>Destination<br>Directories</html>");
			sliderLabels.add("<html>Calculating<br>Differential<br>Restore</html>");
			sliderLabels.add("<html>Restore<br>Summary</html>");
			sliderLabels.add("<html>Restore<br>in Progress</html>");
			sliderLabels.add("<html>Finalizing</html>");
			sliderLabels.add("<html>Verifying<br>Restore</html>");
			sliderLabels.add("<html>Done</html>");
		}
		else if (thisType == TaskPanel.type.PURGE)
		{
			sliderLabels.add("<html>Loading<br>Job</html>");
			sliderLabels.add("<html>Initializing</html>");
			sliderLabels.add("<html>Purge<br>Summary</html>");
			sliderLabels.add("<html>Purge<br>in Progress</html>");
			sliderLabels.add("<html>Finalizing</html>");
			sliderLabels.add("<html>Done</html>");
		}
		
		return sliderLabels;
	}
	
	private String getTitle()
	{
		if (thisType == TaskPanel.type.BACKUP) return "Backup";
		else if (thisType == TaskPanel.type.RESTORE) return "Restore";
		else if (thisType == TaskPanel.type.PURGE) return "Purge";
		// Reached only when the type matches none of the three constants, for example null.
		return "";
	}
}
