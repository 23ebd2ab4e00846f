package com.zenvevia.zipsnap.ng.gui.util;

import com.zenvevia.zipsnap.ng.gui.GUI;

import java.awt.BorderLayout;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/*
 * Frame inside which the FileTree widget is loaded
 */
public class FileTreeFrame extends JFrame {

	private static final long serialVersionUID = -2989202528481413181L;
	private JPanel contentPane;
	private GUI gui;
	
	public FileTree fileTree;
	
	/**
	 * Create the frame.
	 */
	public FileTreeFrame(GUI gui) {
		this.gui = gui;
		setTitle("List of files and directories");
		setIconImage(Toolkit.getDefaultToolkit().getImage(FileTreeFrame.class.getResource("/com/sun/java/swing/plaf/windows/icons/DetailsView.gif")));
		// Hiding instead of disposing keeps the tree and its contents for the next time the frame
		// is shown.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setBounds(100, 100, 929, 500);		
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);		
		fileTree = new FileTree(gui);
		contentPane.add(fileTree);
	}

	/**
	 * Replaces the tree, in the field and in the content pane that shows it.
	 */
	public void init() {
		contentPane.remove(fileTree);
		fileTree = new FileTree(gui);
		contentPane.add(fileTree);
	}
}
