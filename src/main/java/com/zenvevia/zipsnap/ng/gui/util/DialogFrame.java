/*
 * Builds a fixed-size, non-resizable message window and shows it at once, with icon, title and
 * buttons all chosen by the type given at construction. The message sits in a read-only,
 * word-wrapped text area inside a scroll pane, with the buttons in a right-aligned strip below.
 * Each button fires a property change named "action" carrying the matching action value and then
 * disposes the frame, so a caller learns the answer through a PropertyChangeListener. The
 * title-bar close button does nothing, so a button click is what closes it.
 */
package com.zenvevia.zipsnap.ng.gui.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/* 
 * This class takes care of creating the dialog frames
 * you can select whether it is an info, warning or a yes/no confirmation.
 * After the user has answered to the yes/no it keeps a trace of what
 * the user answered.
 */
public class DialogFrame extends JFrame {

	private static final long serialVersionUID = 6288955679578311353L;
	private final JPanel contentPanel = new JPanel();
	/**
	 * Assigned once in the constructor; the icon, title and button helpers all branch on it.
	 */
	private type thisType;
	
	/**
	 * Sent as the new value of the "action" property change, with null as the old value, so
	 * firePropertyChange always delivers it, since it skips only equal non-null pairs.
	 */
	public enum action {OK, YES, NO, ALWAYS, NEVER};
	/**
	 * INFO, WARNING, ERROR and OK each get one button, YES_NO gets two and YES_NO_ALWAYS_NEVER
	 * four.
	 */
	public enum type {INFO, WARNING, ERROR, YES_NO, YES_NO_ALWAYS_NEVER, OK};
	
	/**
	 * Create the dialog.
	 */
	public DialogFrame(type thisType, String msg) {
		setResizable(false);
		// Must be set before the next lines, because getDialogIcon, getDialogTitle and getButtons
		// read it.
		this.thisType = thisType;
		setBounds(0, 0, 438, 199);
		// The icon path is an absolute classpath resource, resolved through the class loader of
		// the named class.
		setIconImage(Toolkit.getDefaultToolkit().getImage(WindowsManager.class.getResource(getDialogIcon())));
		setTitle(getDialogTitle());
		// Ignoring the window close means the only answer a listener receives comes from a button.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(null);
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With no layout manager, the scroll pane is placed by absolute bounds sized to fit inside
		// the 438-pixel-wide frame.
		contentPanel.setLayout(null);
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(10, 13, 398, 93);
		contentPanel.add(scrollPane);
		JTextArea textArea = new JTextArea(msg);
		// Matching the button background makes the read-only text look like a label instead of an
		// input field.
		textArea.setBackground(UIManager.getColor("Button.background"));
		textArea.setWrapStyleWord(true);
		// Wrapping at word boundaries keeps long messages to vertical scrolling only.
		textArea.setLineWrap(true);
		textArea.setEditable(false);
		scrollPane.setViewportView(textArea);

		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				// Also sets the root pane's default button, so pressing Enter acts as OK or Yes.
				getButtons(buttonPane);
			}
		}

		// The frame becomes visible before the constructor returns; listeners added afterwards
		// still get the answer, since events fire only on a later click.
		setVisible(true);
	}
	
	/* Give the right icon by the type of the dialog frame */
	private String getDialogIcon() {
		if (thisType == type.INFO) 
			return "/javax/swing/plaf/metal/icons/Inform.gif";
		else if (thisType == type.WARNING) 
			return "/javax/swing/plaf/metal/icons/Warn.gif";
		else if (thisType == type.ERROR) 
			return "/javax/swing/plaf/metal/icons/Error.gif";
		else if (thisType == type.YES_NO)
			return "/javax/swing/plaf/metal/icons/Question.gif";
		else if (thisType == type.YES_NO_ALWAYS_NEVER)
			return "/javax/swing/plaf/metal/icons/Question.gif";
		else if (thisType == type.OK)
			return "/javax/swing/plaf/metal/icons/Inform.gif";
		else 
			return "/javax/swing/plaf/metal/icons/Inform.gif";
	}
	
	/* Give the right title by the dialog frame type */
	private String getDialogTitle() {
		if (thisType == type.INFO) 
			return "Info";
		else if (thisType == type.WARNING) 
			return "Warning";
		else if (thisType == type.ERROR) 
			return "Error";
		else if (thisType == type.YES_NO)
			return "Confirm";
		else if (thisType == type.YES_NO_ALWAYS_NEVER)
			return "Confirm";
		else if (thisType == type.OK)
			return "Info";
		else 
			return "/javax/swing/plaf/metal/icons/Inform.gif";
	}
	
	/**
	 * Adds the buttons for the current type and wires each one to fire its action and then
	 * dispose; firing first lets listeners run while the frame still exists.
	 */
	private void getButtons(JPanel buttonPane) {
		if (thisType == type.INFO || thisType == type.WARNING || thisType == type.ERROR) {
			JButton okButton = new JButton("OK");
			buttonPane.add(okButton);
			getRootPane().setDefaultButton(okButton);
			okButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					firePropertyChange("action", null, action.OK);
					dispose();
				}
				
			});
		}
		else if (thisType == type.YES_NO) {

			JButton yesButton = new JButton("Yes");
			JButton noButton = new JButton("No");

			buttonPane.add(yesButton);
			buttonPane.add(noButton);
			getRootPane().setDefaultButton(yesButton);

			yesButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					firePropertyChange("action", null, action.YES);
					dispose();
				}
				
			});
			noButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					firePropertyChange("action", null, action.NO);
					dispose();
				}
			});	
		}
		else if (thisType == type.OK) {

			JButton okButton = new JButton("Ok");
			buttonPane.add(okButton);
			getRootPane().setDefaultButton(okButton);

			okButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					firePropertyChange("action", null, action.OK);
					dispose();
				}
				
			});
		}
		else if (thisType == type.YES_NO_ALWAYS_NEVER) {

			JButton yesButton = new JButton("Yes");
			JButton noButton = new JButton("No");
			JButton alwaysButton = new JButton("Always");
			JButton neverButton = new JButton("Never");

			buttonPane.add(yesButton);
			// On screen the order is Yes, Always, No, Never, not the order the buttons were
			// created in.
			buttonPane.add(alwaysButton);
			buttonPane.add(noButton);
			buttonPane.add(neverButton);
			getRootPane().setDefaultButton(yesButton);

			yesButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					firePropertyChange("action", null, action.YES);
					dispose();
				}
				
			});
			noButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					firePropertyChange("action", null, action.NO);
					dispose();
				}
			});	
			alwaysButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					firePropertyChange("action", null, action.ALWAYS);
					dispose();
				}
				
			});
			neverButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					firePropertyChange("action", null, action.NEVER);
					dispose();
				}
			});	
		
		}
	}
}
