/*
 * Shows a fresh JFileChooser as a modal open or save dialog, starting beside the last path kept in
 * the shared settings, and returns the chosen absolute path, or an empty string when nothing is
 * approved.
 */
package com.zenvevia.zipsnap.ng.gui.util;

import com.zenvevia.zipsnap.ng.Main;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FileChooser extends JFileChooser {

	private static final long serialVersionUID = -6775904886304356760L;

	public enum action {OPEN, SAVE};
	public enum filter {NONE, DIRECTORIES, JOBS};
	
	public static String open(Component window, String dialogTitle, action selectedAction, filter selectedFilter) {				
		int rc = 0;
		JFileChooser c = new JFileChooser();
		c.setDialogTitle(dialogTitle);
		// With no stored path the chooser keeps its default start directory.
		if (Main.settings.lastOpenedPath != null) {
			// Opens in the parent of the last path, ignoring one trailing separator: "/a/b/c/" and
			// "/a/b/c" both give "/a/b". A root such as "/" has no parent and opens itself.
			File lastDir = new File(Main.settings.lastOpenedPath).getParentFile();
			c.setCurrentDirectory((lastDir != null) ? lastDir : new File(Main.settings.lastOpenedPath));
		}
		if (selectedFilter == filter.DIRECTORIES) {
			c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			// Removing the accept-all filter leaves only directories selectable.
			c.setAcceptAllFileFilterUsed(false);
		}
		if (selectedFilter == filter.JOBS) {
			FileNameExtensionFilter filterType = new FileNameExtensionFilter("ZipSnapNG Jobs (*.job)", "job");
			// The accept-all filter stays available, so the user can still switch to all files.
			c.setFileFilter(filterType);
		}
		if (selectedAction == action.OPEN)
			rc = c.showOpenDialog(window);
		else
			rc = c.showSaveDialog(window);
		if (rc == JFileChooser.APPROVE_OPTION) {
			String path = c.getSelectedFile().getAbsolutePath(); 
			// Stored so the next call starts beside this choice.
			Main.settings.lastOpenedPath = path;
			return path;
		}
		// Cancel and error both come back as an empty string, never null.
		return "";
	}
}
