/*
 * Read-only monospaced text window that hides when closed, keeping its text. The Edit menu copies
 * the selection or selects all. append adds messages and clears everything once the count reaches
 * textAreaMaxItems; reset clears the text at any time.
 */
package com.zenvevia.zipsnap.ng.gui.util;

import com.zenvevia.zipsnap.ng.Main;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/*
 * Frame that contains the TextArea widget which prints out the log
 * and other information.
 */
public class TextFrame extends JFrame {

	private static final long serialVersionUID = 3158694072526628506L;
	public JPanel contentPane;
	public JTextArea textArea;
	private JScrollPane scrollPane;
	private JMenuBar menuBar;
	private JMenu mnEdit;
	private JMenuItem mntmCopy;
	private JMenuItem mntmSelectAll;
	/**
	 * Number of append calls since the last clear; it counts messages, not lines.
	 */
	private int count = 0;

	public TextFrame(String title) {
		setIconImage(Toolkit.getDefaultToolkit().getImage(TextFrame.class.getResource("/com/sun/java/swing/plaf/windows/icons/ListView.gif")));
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setBounds(0, 0, 670, 535);
		setTitle(title);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));
		
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		mnEdit = new JMenu("Edit");
		menuBar.add(mnEdit);
		
		mntmCopy = new JMenuItem("Copy");
		mntmCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Copies the current selection to the system clipboard; with no selection nothing
				// is copied.
				textArea.copy();
			}
		});
		mnEdit.add(mntmCopy);
		
		mntmSelectAll = new JMenuItem("Select All");
		mntmSelectAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				textArea.selectAll();
			}
		});
		mnEdit.add(mntmSelectAll);

		scrollPane = new JScrollPane();
		contentPane.add(scrollPane);
		
		textArea = new JTextArea();
		textArea.setFont(new Font("Monospaced", Font.PLAIN, 15));
		scrollPane.setViewportView(textArea);
		textArea.setEditable(false);
	}
	
	/**
	 * With a limit of 3, the first three calls append; the fourth clears all text, appends, and
	 * leaves count at 1. A limit of 0 or less clears before every message.
	 */
	public void append(String msg) {
		if (count >= Main.settings.textAreaMaxItems) {
			textArea.setText("");
			count = 0;
		}
		textArea.append(msg);
		count++;
	}

	/**
	 * Also resets the count, so the next clear comes after a full textAreaMaxItems messages.
	 */
	public void reset() {
		textArea.setText("");
		count = 0;
		
	}
}
