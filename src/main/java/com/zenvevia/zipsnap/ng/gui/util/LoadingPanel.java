/*
 * Fixed 1014 by 660 panel, with absolute positioning, showing a "Loading..." label above an
 * indeterminate progress bar.
 */
package com.zenvevia.zipsnap.ng.gui.util;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class LoadingPanel extends JPanel {

	private static final long serialVersionUID = -5083321400434236431L;

	public LoadingPanel() {
		setLayout(null);
		setBounds(0, 0, 1014, 660);

		JLabel lblLoading = new JLabel("Loading...");
		lblLoading.setFont(new Font("Tahoma", Font.PLAIN, 18));
		lblLoading.setBounds(490, 236, 121, 34);
		add(lblLoading);

		JProgressBar progressBar = new JProgressBar();
		progressBar.setMaximum(10);
		// In indeterminate mode the bar animates without using its maximum.
		progressBar.setIndeterminate(true);
		progressBar.setBounds(326, 271, 404, 25);
		add(progressBar);
	}
}
