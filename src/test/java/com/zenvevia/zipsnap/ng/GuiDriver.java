package com.zenvevia.zipsnap.ng;

import com.zenvevia.zipsnap.ng.gui.Tab;
import com.zenvevia.zipsnap.ng.gui.util.DialogFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Drives the program's windows as a user does: menus, buttons, dialogs and file choosers.
 */
class GuiDriver {

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Clicks later on the event thread, since a click may open a modal file chooser. */
	static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	static <T extends Component> List<T> all(Component root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) found.add(type.cast(root));
		Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root instanceof Container ? ((Container) root).getComponents() : new Component[0];
		for (Component c : children) found.addAll(all(c, type));
		return found;
	}

	static <T extends Component> T first(Component root, Class<T> type, Predicate<T> p) {
		for (T c : all(root, type)) if (p.test(c)) return c;
		throw new AssertionError("No " + type.getSimpleName() + " found");
	}

	static AbstractButton button(Component root, String text) {
		return first(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	static JPopupMenu shownPopup() {
		for (Window w : Window.getWindows()) for (JPopupMenu p : all(w, JPopupMenu.class)) if (p.isShowing()) return p;
		return null;
	}

	static JFrame mainWindow() throws Exception {
		waitFor("the main window", () -> window(JFrame.class, f -> f.getTitle().equals(Main.programTitle)) != null);
		return window(JFrame.class, f -> f.getTitle().equals(Main.programTitle));
	}

	static <T extends Window> T window(Class<T> type, Predicate<T> p) {
		for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing() && p.test(type.cast(w))) return type.cast(w);
		return null;
	}

	/** The item of a menu, after the pointer has passed over the Job menu, which updates what is enabled. */
	static JMenuItem menu(JFrame main, String menu, String item) throws Exception {
		JMenu job = first(main.getJMenuBar(), JMenu.class, m -> m.getText().equals("Job"));
		onEdt(() -> job.dispatchEvent(new MouseEvent(job, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 1, 1, 0, false)));
		JMenu m = first(main.getJMenuBar(), JMenu.class, x -> x.getText().equals(menu));
		return (JMenuItem) button(m, item);
	}

	static DialogFrame dialog(String text) throws Exception {
		Predicate<DialogFrame> p = d -> first(d, JTextArea.class, a -> true).getText().contains(text);
		waitFor("a dialog saying " + text, () -> window(DialogFrame.class, p) != null);
		return window(DialogFrame.class, p);
	}

	/** Clicks a button of the dialog once whoever opened it listens to it (a job adds its listener just after). */
	static void answer(String text, String button) throws Exception {
		DialogFrame d = dialog(text);
		for (int i = 0; i < 50 && d.getPropertyChangeListeners().length == 0; i++) Thread.sleep(20);
		click(button(d, button));
	}

	/** Picks a file in the file chooser that is open. */
	static void choose(File file) throws Exception {
		waitFor("a file chooser", () -> window(JDialog.class, d -> !all(d, JFileChooser.class).isEmpty()) != null);
		JDialog d = window(JDialog.class, x -> !all(x, JFileChooser.class).isEmpty());
		JFileChooser chooser = all(d, JFileChooser.class).get(0);
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		waitFor("the file chooser to close", () -> !d.isShowing());
	}

	static JTabbedPane tabs(JFrame main) {
		return first(main, JTabbedPane.class, t -> true);
	}

	static Tab selectedTab(JFrame main) {
		return (Tab) tabs(main).getSelectedComponent();
	}

	/**
	 * Waits for the job the tab runs: after the events queued so far, its job thread ends. Then it
	 * lets the second pass, since log names carry the second a job starts in.
	 */
	static void waitJob(Tab tab) throws Exception {
		onEdt(() -> {});
		tab.jobEngine.thread.join(60000);
		if (tab.jobEngine.thread.isAlive()) throw new AssertionError("The job did not end");
		onEdt(() -> {});
		CliJobsTest.nextSecond(System.currentTimeMillis());
	}

	static void closeDialogs() throws Exception {
		onEdt(() -> {
			for (Frame f : Frame.getFrames()) if (f instanceof DialogFrame) f.dispose();
		});
	}
}
