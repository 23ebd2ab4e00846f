package com.zenvevia.zipsnap.ng.gui.util;

import com.zenvevia.zipsnap.ng.gui.GUI;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JFrame;

/*
 * This class is taking care of the windows (JFrame) opened in the gui
 * for example the logs, options, file tree and dialogs. It is in charge 
 * of displaying them not one over the other. When the frame is opened 
 * it checks if there are others open in that position and shifts
 * this one a bit, so there isn't a complete overlap.
 */
public class WindowsManager extends JDialog {

	private static final long serialVersionUID = 7507476642964639287L;
	private GUI gui;
	private ArrayList<JFrame> openedWindows = new ArrayList<JFrame>();

	public WindowsManager(GUI gui) {
		this.gui = gui;
	}
	
	public JFrame show(final JFrame window) {
		int X = 0;
		int Y = 0;
		// Dialogs start at the middle of the main window. Other frames start 50 px right of and
		// below the main window's corner.
		if (window.getClass().toString().contains("DialogFrame")) {
			X = gui.mainWindow.getX()+gui.mainWindow.getWidth()/2;
			Y = gui.mainWindow.getY()+gui.mainWindow.getHeight()/2;
		}
		else {
			X = gui.mainWindow.getX()+50;
			Y = gui.mainWindow.getY()+50;
		}
		// Shifts 50 px diagonally until no tracked window has exactly this top-left corner. Only
		// exact matches count as busy.
		while(isPositionBusy(X, Y)) {
			X += 50;
			Y += 50;
		}
		window.setBounds(X, Y, window.getWidth(),window.getHeight());
		window.setVisible(true);
		openedWindows.add(window);
		
		// remove the window if it is closed
		final WindowAdapter closedListener = new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				closeWindow(window);
			}
		};
		window.addWindowListener(closedListener);
		
		// remove the window when it is hidden, with both listeners: the next show adds its own
		window.addComponentListener(new ComponentAdapter() {
			 public void componentHidden(ComponentEvent e) {
			   closeWindow(window);
			   window.removeWindowListener(closedListener);
			   window.removeComponentListener(this);
			 }
		});
		
		return window;
	}
	
	private boolean isPositionBusy(int x, int y) {
		for (JFrame window : openedWindows) {
			if (window.getX() == x && window.getY() == y)
				return true;
		}
		return false;
	}

	private void closeWindow(JFrame window) {
		// remove drops only the first occurrence of the window.
		if (openedWindows.contains(window))
			openedWindows.remove(window);
	}
	
	public void closeAll() {
		// Disposing leads to closeWindow removing entries, so the loop walks a copy rather than
		// the live list.
		for (JFrame window : (ArrayList<JFrame>) openedWindows.clone()) {
			window.dispose();			
		}
	}

}
