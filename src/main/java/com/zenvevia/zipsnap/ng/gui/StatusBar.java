/*
 * Draws the status strip at the bottom of a tab: a main text label on the left and three clickable
 * counters for error, warning and info messages on the right. Each counter keeps its count as the
 * label's own text, and setMessage parses that text, adds one, writes it back and appends the
 * message to a matching TextFrame that opens when the counter is clicked. reset zeroes the
 * counters and clears the frames, and setStatus swaps the main label between the program title and
 * "Running...".
 */
package com.zenvevia.zipsnap.ng.gui;

import com.zenvevia.zipsnap.ng.Main;
import com.zenvevia.zipsnap.ng.gui.util.DialogFrame;
import com.zenvevia.zipsnap.ng.gui.util.TextFrame;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

/**
 * Status strip with per-kind message counters; the count lives only in each label's text.
 */
public class StatusBar extends JPanel
{
	private static final long	serialVersionUID	= -6684865718649370198L;
	
	private JLabel warningLabel;
	private JLabel errorLabel;
	private JLabel infoLabel;
	/**
	 * Frames collect the full text of every message of their kind and are shown by clicking the
	 * matching counter.
	 */
	private TextFrame warningFrame;
	private TextFrame errorFrame;
	private TextFrame infoFrame;
	private GUI gui;
	
	public static enum status {RUNNING, READY};
	
	private String defaultLabel = Main.programTitle;
	
	private JLabel label;
	
	public StatusBar(GUI gui)
	{
		super();
		
		this.gui = gui;
		
		setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		// All children use absolute bounds (null layout): the label panel spans x 0 to 761 and the
		// messages panel x 760 to 1006 of the 31-pixel-high strip.
		setBounds(0, 659, 1006, 31);
		setLayout(null);
		
		JPanel labelPanel = new JPanel();
		labelPanel.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		labelPanel.setBounds(0, 0, 761, 31);
		add(labelPanel);
		labelPanel.setLayout(null);
		
		label = new JLabel(defaultLabel);
		label.setBounds(12, 0, 612, 29);
		labelPanel.add(label);
		
		warningFrame = new TextFrame("Warning Messages");
		errorFrame = new TextFrame("Error Messages");
		infoFrame = new TextFrame("Info Messages");
		
		JPanel messagesPanel = new JPanel();
		messagesPanel.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		messagesPanel.setBounds(760, 0, 246, 31);
		messagesPanel.setLayout(null);
		add(messagesPanel);
		
		warningLabel = new JLabel("0");
		warningLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent arg0)
			{
				gui.windowsManager.show(warningFrame);
			};
		});
		// The icon is loaded from the Metal look-and-feel resources on the classpath and scaled to
		// 16×16 so it fits the 29-pixel-high label.
		ImageIcon warningIcon = new ImageIcon(StatusBar.class.getResource("/javax/swing/plaf/metal/icons/Warn.gif"));
		warningLabel.setIcon(new ImageIcon(warningIcon.getImage().getScaledInstance(16, 16, java.awt.Image.SCALE_SMOOTH)));
		warningLabel.setHorizontalAlignment(SwingConstants.LEFT);
		warningLabel.setBounds(70, 0, 54, 29);
		messagesPanel.add(warningLabel);
		
		errorLabel = new JLabel("0");
		errorLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent arg0)
			{
				gui.windowsManager.show(errorFrame);
			};
		});
		ImageIcon errorIcon = new ImageIcon(StatusBar.class.getResource("/javax/swing/plaf/metal/icons/Error.gif"));
		errorLabel.setIcon(new ImageIcon(errorIcon.getImage().getScaledInstance(16, 16, java.awt.Image.SCALE_SMOOTH)));
		errorLabel.setHorizontalAlignment(SwingConstants.LEFT);
		// At x 12 the error counter sits leftmost, followed by warning at 70 and info at 129.
		errorLabel.setBounds(12, 0, 54, 29);
		messagesPanel.add(errorLabel);
		
		infoLabel = new JLabel("0");
		infoLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent arg0)
			{
				gui.windowsManager.show(infoFrame);
			};
		});
		ImageIcon infoIcon = new ImageIcon(StatusBar.class.getResource("/javax/swing/plaf/metal/icons/Inform.gif"));
		infoLabel.setIcon(new ImageIcon(infoIcon.getImage().getScaledInstance(16, 16, java.awt.Image.SCALE_SMOOTH)));
		infoLabel.setHorizontalAlignment(SwingConstants.LEFT);
		infoLabel.setBounds(129, 0, 89, 29);
		messagesPanel.add(infoLabel);
		
		setStatus(StatusBar.status.READY);
	}
	
	public void reset()
	{
		warningLabel.setText("0");
		errorLabel.setText("0");
		infoLabel.setText("0");
		warningFrame.reset();
		errorFrame.reset();
		infoFrame.reset();
	}
	
	public void setLabel(String msg)
	{
		label.setText(msg);
	}
	
	/**
	 * Kind strings are "warning", "error" and "info"; an error also pops up a separate error
	 * dialog immediately.
	 */
	public void setMessage(String what, String msg)
	{
		TextFrame frame = null;
		JLabel label = null;
		
		if ("warning".equals(what))
		{
			frame = warningFrame;
			label = warningLabel;
		}
		else if ("error".equals(what))
		{
			frame = errorFrame;
			label = errorLabel;
			gui.windowsManager.show(new DialogFrame(DialogFrame.type.ERROR, msg));
		}
		else if ("info".equals(what))
		{
			frame = infoFrame;
			label = infoLabel;
		}
		
		int count = 0;
		try
		{
			// If the text does not parse, count stays 0 and becomes 1 below; for example "3"
			// becomes "4".
			count = Integer.parseInt(label.getText());
		}
		catch (Exception e)
		{
		}
		
		count++;
		label.setText(""+count);
		
		// The tooltip shows only messages longer than two characters with no '%', '[' or ']', so
		// it keeps the most recent such message of that kind.
		if (msg.length() > 2 && !msg.contains("%") && !msg.contains("[") && !msg.contains("]"))
		{
			label.setToolTipText(msg);
		}
		
		frame.append(msg);
		
	}
	
	/**
	 * An unmatched kind leaves label null; the resulting exception is caught, so the method
	 * returns 0.
	 */
	public int getMessageCount(String what)
	{
		JLabel label = null;
		
		if ("warning".equals(what))
		{
			label = warningLabel;
		}
		if ("error".equals(what))
		{
			label = errorLabel;
		}
		if ("info".equals(what))
		{
			label = infoLabel;
		}
		
		int count = 0;
		try
		{
			count = Integer.parseInt(label.getText());
		}
		catch (Exception e)
		{
		}
		
		return count;
	}
	
	public void setStatus(status what)
	{
		if (what == StatusBar.status.READY)
		{
			label.setText(defaultLabel);
		}
		else if (what == StatusBar.status.RUNNING)
		{
			label.setText("Running...");
		}
	}
}
