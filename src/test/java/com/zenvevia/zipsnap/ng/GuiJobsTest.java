/*
 * Drives the windowed program inside the test JVM. startWithASavedTab creates a source tree and an
 * archive with one command-line backup, writes a properties file that names the job as an open
 * tab, points the propertiesFile system property at it and starts Main with "gui". The tests then
 * act through GuiDriver on the shared main frame, and each relies on what the earlier ones left:
 * tab indices, snapshots, files changed in src and global settings. Before asserting, a test waits
 * for the selected tab's job with waitJob, and @After disposes any dialog still open.
 */
package com.zenvevia.zipsnap.ng;

import static com.zenvevia.zipsnap.ng.CliJobsTest.assertSameTree;
import static com.zenvevia.zipsnap.ng.CliJobsTest.write;
import static com.zenvevia.zipsnap.ng.GuiDriver.all;
import static com.zenvevia.zipsnap.ng.GuiDriver.answer;
import static com.zenvevia.zipsnap.ng.GuiDriver.button;
import static com.zenvevia.zipsnap.ng.GuiDriver.choose;
import static com.zenvevia.zipsnap.ng.GuiDriver.click;
import static com.zenvevia.zipsnap.ng.GuiDriver.dialog;
import static com.zenvevia.zipsnap.ng.GuiDriver.first;
import static com.zenvevia.zipsnap.ng.GuiDriver.menu;
import static com.zenvevia.zipsnap.ng.GuiDriver.onEdt;
import static com.zenvevia.zipsnap.ng.GuiDriver.selectedTab;
import static com.zenvevia.zipsnap.ng.GuiDriver.waitFor;
import static com.zenvevia.zipsnap.ng.GuiDriver.waitJob;
import static com.zenvevia.zipsnap.ng.GuiDriver.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvevia.zipsnap.ng.gui.JobConfigFrame;
import com.zenvevia.zipsnap.ng.gui.SettingsFrame;
import com.zenvevia.zipsnap.ng.gui.Tab;
import com.zenvevia.zipsnap.ng.gui.util.FileTreeFrame;
import com.zenvevia.zipsnap.ng.gui.util.TextFrame;
import com.zenvevia.zipsnap.ng.gui.util.WideComboBox;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The window's jobs, in one program started as Main starts it, on a job and archive made here.
 * The tests run in the order of their names and each goes on from where the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuiJobsTest {

	/**
	 * One folder for the whole class, since all tests share the job, the archive and the window.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Static because JUnit makes a new instance for each test; snapshot2 is filled by job14 and
	 * read by job15.
	 */
	static File src, arc, job, props, snapshot2;
	static JFrame main;

	@BeforeClass
	public static void startWithASavedTab() throws Exception {
		src = tmp.newFolder("src");
		arc = tmp.newFolder("arc");
		CliJobsTest.makeTree(src);
		job = new File(tmp.getRoot(), "job.job");
		write(job, "directoriesToBackup = " + src + "\nbackupDirectory = " + arc + "\nrestoreInto = \ninteractive = yes\n");
		// The job file is interactive, so the command-line backup needs the Y answer to write
		// snapshot 1.
		assertEquals(0, CliJobsTest.run("Y\n", Arrays.<String>asList(), job.getPath(), "backup").code);
		props = new File(tmp.getRoot(), "gui.properties");
		write(props, "openedTabs=" + job + "\n");
		// Set before Main.main, so the program reads this file and reopens the job as a tab.
		System.setProperty("propertiesFile", props.getPath());
		Main.main(new String[] { "gui" });
		main = GuiDriver.mainWindow();
		// The saved tab is loaded asynchronously, so the test polls until it is there.
		waitFor("the saved tab", () -> all(main, Tab.class).size() == 1);
		// the tab is selected in the same event that adds it
		onEdt(() -> {});
		// Lets the tab's first job finish before any test runs.
		waitJob(selectedTab(main));
	}

	@After
	public void closeDialogs() throws Exception {
		// Disposes dialogs left open, even by a failing test, since a stale one with the same text
		// would be found by dialog and answer in the next test.
		GuiDriver.closeDialogs();
	}

	static JTable table() {
		// The tab's snapshot table; the tests show the newest snapshot in row 0.
		return first(selectedTab(main), JTable.class, t -> true);
	}

	static JLabel archiveLine() {
		// The status label whose text starts with "File revisions" sums up the archive.
		return first(selectedTab(main), JLabel.class, l -> l.getText().startsWith("File revisions"));
	}

	/** The "+" buttons of the job editor: directories to back up, backup directory, restore into. */
	static AbstractButton plus(JobConfigFrame editor, int index) {
		// Relies on the order in which the editor holds its buttons: index 0, 1 and 2 in the order
		// the comment above gives.
		List<AbstractButton> buttons = all(editor, AbstractButton.class);
		buttons.removeIf(b -> !"+".equals(b.getText()));
		return buttons.get(index);
	}

	static JTextField field(Container panel, int index) {
		// Index 2 is the purge-days field and 3 the filter field, going by how the tests use them.
		return all(panel, JTextField.class).get(index);
	}

	@Test
	public void job10SavedTabsReopenAtStart() throws Exception {
		// The tab takes its title from the job file's name, job.job.
		assertEquals("job", GuiDriver.tabs(main).getTitleAt(0));
		assertEquals(1, table().getRowCount());
		assertEquals("1", table().getValueAt(0, 0));
		assertEquals("File revisions: 6 - Size: 2.4 MB", archiveLine().getText());
	}

	@Test
	public void job11NewJobIsWrittenFromTheEditor() throws Exception {
		click(menu(main, "File", "New Job"));
		answer("Select the location when you want to store your backup configuration file", "OK");
		File created = new File(tmp.getRoot(), "created");
		// The chosen name has no extension; the program writes created.job.
		choose(created);
		waitFor("the job editor", () -> window(JobConfigFrame.class, f -> true) != null);
		JobConfigFrame editor = window(JobConfigFrame.class, f -> true);
		waitJob(selectedTab(main));
		assertTrue(new File(tmp.getRoot(), "created.job").exists());

		// loaded from the new job, the editor holds no directory to back up
		click(menu(main, "Job", "Edit"));
		// Saving an empty job shows both problems in a single dialog.
		click(button(editor, "Save"));
		answer("There should be at least one directory to backup\nThe archive directory is missing", "OK");
		File arc2 = tmp.newFolder("arc2");
		// after a root was chosen, the next chooser still opens
		click(plus(editor, 0));
		choose(new File("/"));
		click(button(editor, "-"));
		click(plus(editor, 0));
		choose(src);
		click(plus(editor, 1));
		choose(arc2);
		// Field values are set on the event thread, as Swing requires.
		JTextField purge = field(editor.getContentPane(), 2);
		JTextField filter = field(editor.getContentPane(), 3);
		onEdt(() -> {
			purge.setText("x");
			filter.setText("(");
		});
		click(button(editor, "Save"));
		// A non-numeric purge value and an unbalanced "(" in the filter are both reported before
		// anything is saved.
		answer("Purge after days must be a number\nInvalid filter pattern provided", "OK");
		onEdt(() -> {
			purge.setText("5");
			filter.setText(".*");
		});
		// merging: the source just added waits for its destination
		onEdt(() -> first(editor, JComboBox.class, c -> !(c instanceof WideComboBox)).setSelectedIndex(2));
		// Saving fails until the merge pair gets a destination.
		click(button(editor, "Save"));
		answer("At least one restore directory is missing", "OK");
		File merged = tmp.newFolder("merged");
		click(plus(editor, 2));
		choose(merged);
		click(button(editor, "Save"));
		waitFor("the editor to close", () -> !editor.isShowing());
		waitJob(selectedTab(main));
		String text = CliJobsTest.read(new File(tmp.getRoot(), "created.job"));
		assertTrue(text, text.contains("directoriesToBackup = " + src.getCanonicalPath() + "\n"));
		assertTrue(text, text.contains("backupDirectory = " + arc2.getCanonicalPath() + "\n"));
		// The expected text has two spaces after the equals sign, matching the form the editor
		// writes.
		assertTrue(text, text.contains("purgeAfterDays =  5\n"));
		assertTrue(text, text.contains("filter = .*\n"));
		assertTrue(text, text.contains("restoreInto = " + src.getCanonicalPath() + "->" + merged.getCanonicalPath() + "\n"));
		// The new job opened as a second tab.
		assertEquals("created", GuiDriver.tabs(main).getTitleAt(1));
	}

	@Test
	public void job12OpenAndReloadAJob() throws Exception {
		// the same job, but with a merge pair that has no destination
		File pending = new File(tmp.newFolder("pending"), "job.job");
		write(pending, CliJobsTest.read(job).replace("restoreInto = \n", "restoreInto = " + src + "->\n"));
		click(menu(main, "File", "Open Job"));
		choose(pending);
		// Opening the job adds a third tab, which becomes the selected one.
		waitFor("a third tab", () -> all(main, Tab.class).size() == 3);
		onEdt(() -> {});
		waitJob(selectedTab(main));
		// A merge pair without a destination still loads the archive's single snapshot, both when
		// opened and after Reload.
		assertEquals(1, table().getRowCount());
		click(menu(main, "File", "Reload Job"));
		waitJob(selectedTab(main));
		assertEquals(1, table().getRowCount());
		assertEquals("File revisions: 6 - Size: 2.4 MB", archiveLine().getText());
	}

	@Test
	public void job13EditRewritesTheJobFile() throws Exception {
		// Switch back to the first job before editing it.
		onEdt(() -> GuiDriver.tabs(main).setSelectedIndex(0));
		// a batch job stays one
		write(job, CliJobsTest.read(job).replace("interactive = yes", "interactive = no"));
		click(menu(main, "File", "Reload Job"));
		waitJob(selectedTab(main));
		click(menu(main, "Job", "Edit"));
		waitFor("the job editor", () -> window(JobConfigFrame.class, f -> true) != null);
		JobConfigFrame editor = window(JobConfigFrame.class, f -> true);
		// The editor shows the canonical source path as the first directory to back up.
		assertEquals(src.getCanonicalPath(), all(editor, WideComboBox.class).get(0).getItemAt(0));
		onEdt(() -> field(editor.getContentPane(), 2).setText("30"));
		click(button(editor, "Save"));
		waitFor("the editor to close", () -> !editor.isShowing());
		waitJob(selectedTab(main));
		String text = CliJobsTest.read(job);
		assertTrue(text, text.contains("purgeAfterDays =  30\n"));
		assertTrue(text, text.contains("directoriesToBackup = " + src.getCanonicalPath() + "\n"));
		assertTrue(text, text.contains("interactive = no\n"));
		write(job, text.replace("interactive = no", "interactive = yes"));
		// loading a batch job turns the restore prompts off for the whole program; the next tests answer them
		Main.settings.overwriteExisting = "prompt";
		Main.settings.deleteExisting = "prompt";
	}

	@Test
	public void job14BackupRunsOnlyWhenConfirmed() throws Exception {
		// Changing big.bin gives the next backup an update to store.
		CliJobsTest.overwrite(new File(src, "big.bin"), 1100000, "XXXX");
		click(button(selectedTab(main), "Backup"));
		answer("do you want to proceed with the backup?", "No");
		waitJob(selectedTab(main));
		// Removes the declined job's dialog, so the second run's prompt, which has the same text,
		// is the one answered.
		GuiDriver.closeDialogs();
		// Answering No wrote nothing: the archive still has one volume.
		assertEquals(1, CliJobsTest.archiveFiles(arc, "archive").length);

		click(button(selectedTab(main), "Backup"));
		answer("do you want to proceed with the backup?", "Yes");
		waitJob(selectedTab(main));
		dialog("Job completed");
		assertEquals(2, CliJobsTest.archiveFiles(arc, "archive").length);
		assertEquals(2, table().getRowCount());
		JTree tree = first(selectedTab(main), JTree.class, t -> true);
		// The summary tree of the new backup starts with the updated items.
		assertEquals("The following UPDATED items will be added to the snapshot:", tree.getModel().getChild(tree.getModel().getRoot(), 0).toString());
		snapshot2 = tmp.newFolder("snapshot2");
		// Copies src as snapshot 2 holds it, to serve as the expected tree for job15.
		for (String name : new String[] { "a.txt", "big.bin", "sub/b.txt", "sub/copy.txt" }) {
			new File(snapshot2, name).getParentFile().mkdirs();
			Files.copy(new File(src, name).toPath(), new File(snapshot2, name).toPath());
		}
	}

	@Test
	public void job15RestoreOverwritesWhenToldAlways() throws Exception {
		CliJobsTest.overwrite(new File(src, "big.bin"), 10, "changed");
		new File(src, "big.bin").setLastModified(0);
		write(new File(src, "sub/extra.txt"), "not in the snapshot");
		// Row 0 is the newest snapshot, #2.
		onEdt(() -> table().setRowSelectionInterval(0, 0));
		click(button(selectedTab(main), "Restore"));
		answer("Do you want to proceed with restoring snapshot #2?", "Yes");
		answer("do you want to proceed with the restore?", "Yes");
		// "Always" answers every later overwrite prompt of this restore, and the next line does
		// the same for deletions.
		answer("Do you want to overwrite", "Always");
		answer("Do you want to delete", "Always");
		waitJob(selectedTab(main));
		// big.bin got its old bytes back and sub/extra.txt was removed.
		assertSameTree(snapshot2, src);
	}

	@Test
	public void job16PurgeAndListFiles() throws Exception {
		onEdt(() -> table().setRowSelectionInterval(0, 0));
		click(menu(main, "Job", "List Files"));
		waitJob(selectedTab(main));
		FileTreeFrame list = window(FileTreeFrame.class, f -> true);
		JTree tree = first(list, JTree.class, t -> true);
		Object snapshot = tree.getModel().getChild(tree.getModel().getRoot(), 0);
		// The listed snapshot is #2, the one selected in row 0.
		assertEquals("Snapshot #2", snapshot.toString());
		onEdt(() -> list.setVisible(false));

		File old = CliJobsTest.archiveFiles(arc, "archive")[0];
		// Backdates snapshot 1 the same way CliJobsTest does, in both the catalog and the volume's
		// name.
		String time = old.getName().split("\\.")[3];
		CliJobsTest.editCatalog(arc, ";" + time + ";", ";20200101-000000;");
		assertTrue(old.renameTo(new File(arc, old.getName().replace(time, "20200101-000000"))));
		click(menu(main, "Job", "Run purge"));
		answer("Do you want to proceed by deleting the snapshots below?", "Yes");
		waitJob(selectedTab(main));
		// Column 3 flags deleted snapshots: row 1, snapshot 1, is purged, while row 0 remains.
		assertEquals(Boolean.TRUE, table().getValueAt(1, 3));
		assertEquals(Boolean.FALSE, table().getValueAt(0, 3));
	}

	@Test
	public void job17KillAWaitingJob() throws Exception {
		// A new file gives the backup something to ask about, so it waits at its prompt.
		write(new File(src, "new.txt"), "new");
		click(button(selectedTab(main), "Backup"));
		dialog("do you want to proceed with the backup?");
		click(menu(main, "Job", "Kill job"));
		dialog("The job has been interrupted");
		waitJob(selectedTab(main));
		assertFalse(selectedTab(main).jobEngine.isRunning);
		// The killed backup wrote no new volume.
		assertEquals(2, CliJobsTest.archiveFiles(arc, "archive").length);
	}

	@Test
	public void job18StatusBarCountsMessages() throws Exception {
		click(menu(main, "File", "Reload Job"));
		waitJob(selectedTab(main));
		// Going by the assertions, label 3 of the status bar counts info messages and label 2
		// counts errors.
		JLabel info = (JLabel) all(selectedTab(main).statusBar, JLabel.class).get(3);
		assertTrue(Integer.parseInt(info.getText()) > 0);
		// A click on the counter opens the window of info messages.
		onEdt(() -> info.dispatchEvent(new MouseEvent(info, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false)));
		waitFor("the message window", () -> window(TextFrame.class, f -> f.getTitle().equals("Info Messages")) != null);
		TextFrame messages = window(TextFrame.class, f -> f.getTitle().equals("Info Messages"));
		assertTrue(messages.textArea.getText().contains("Requested action: BACKUP INFO"));
		click((JMenuItem) button(messages.getJMenuBar().getMenu(0), "Select All"));
		click((JMenuItem) button(messages.getJMenuBar().getMenu(0), "Copy"));
		// Copy runs later on the event thread, so the test polls until the clipboard holds the
		// window's whole text.
		waitFor("the copied text", () -> Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor)
				&& messages.textArea.getText().equals(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)));
		onEdt(() -> messages.setVisible(false));

		// Row 1 is snapshot 1, purged in job16, so its restore is refused and counts as one error.
		onEdt(() -> table().setRowSelectionInterval(1, 1));
		click(button(selectedTab(main), "Restore"));
		answer("Do you want to proceed with restoring snapshot #1?", "Yes");
		dialog("The snapshot number 1 has been deleted and cannot be restored");
		waitJob(selectedTab(main));
		JLabel errors = (JLabel) all(selectedTab(main).statusBar, JLabel.class).get(2);
		assertEquals("1", errors.getText());
	}

	@Test
	public void job19SettingsAreCheckedAndSaved() throws Exception {
		click(menu(main, "File", "Settings"));
		waitFor("the settings", () -> window(SettingsFrame.class, f -> true) != null);
		SettingsFrame settings = window(SettingsFrame.class, f -> true);
		// Tab 1 of the settings holds the time-tolerance field first.
		JPanel cli = (JPanel) first(settings, JTabbedPane.class, t -> true).getComponentAt(1);
		JTextField timeTolerance = field(cli, 0);
		assertEquals("10", timeTolerance.getText());
		onEdt(() -> timeTolerance.setText("abc"));
		click(button(settings, "Save"));
		answer("Time tolerance must be a number", "OK");
		// Restore defaults clears the bad value before the valid one is entered.
		click(button(settings, "Restore defaults"));
		onEdt(() -> timeTolerance.setText("25"));
		click(button(settings, "Save"));
		waitFor("the settings to close", () -> !settings.isShowing());
		assertEquals(25, Main.settings.timeTolerance);
		String text = CliJobsTest.read(props);
		assertTrue(text, text.contains("\ntimeTolerance=25\n"));

		click(menu(main, "File", "Settings"));
		// The same SettingsFrame is shown again, so the fields found above still apply.
		waitFor("the settings", () -> settings.isShowing());
		JCheckBox guiDebug = first(settings, JCheckBox.class, b -> b.getText().equals("Enable GUI debug"));
		onEdt(() -> {
			timeTolerance.setText("40");
			guiDebug.setSelected(true);
		});
		click(button(settings, "Cancel"));
		waitFor("the settings to close", () -> !settings.isShowing());
		// Cancel discards the edits: the value stays 25, and the checkbox is cleared when the
		// window reopens.
		assertEquals(25, Main.settings.timeTolerance);
		click(menu(main, "File", "Settings"));
		waitFor("the settings", () -> settings.isShowing());
		assertFalse(guiDebug.isSelected());
		click(button(settings, "Cancel"));
		waitFor("the settings to close", () -> !settings.isShowing());
	}

	@Test
	public void job20CloseARunningJobAndHelp() throws Exception {
		click(menu(main, "Help", "About"));
		answer(Main.programTitle, "OK");
		// Only clicked; nothing about the manual is checked.
		click(menu(main, "Help", "Online Manual"));

		// Tab 2 is the job opened in job12.
		onEdt(() -> GuiDriver.tabs(main).setSelectedIndex(2));
		click(button(selectedTab(main), "Backup"));
		dialog("do you want to proceed with the backup?");
		Tab running = selectedTab(main);
		click(menu(main, "File", "Close Job"));
		// Closing the tab while its job waits at a prompt first asks to stop the job, and Yes
		// interrupts it.
		answer("A job is still running, do you want to stop it before closing the tab?", "Yes");
		dialog("The job has been interrupted");
		waitJob(running);
		// The closed tab is gone, leaving two.
		assertEquals(2, all(main, Tab.class).size());
	}

	@Test
	public void job20ExitSavesTheOpenTabs() throws Exception {
		File saved = new File(tmp.getRoot(), "exit.properties");
		write(saved, "openedTabs=\n");
		// Runs in a separate JVM, because File > Exit ends the JVM it runs in; exit code 0 means
		// Exit ended it, since ExitHarness otherwise exits with 2.
		CliJobsTest.Result r = CliJobsTest.run(ExitHarness.class, "", Arrays.asList("-DpropertiesFile=" + saved), job.getPath());
		assertEquals(r.out, 0, r.code);
		String text = CliJobsTest.read(saved);
		// Exit wrote the job that was open into the properties file, which started with no tabs.
		assertTrue(text, text.contains("\nopenedTabs=" + job.getPath() + "\n"));
	}

	@Test
	public void job21FileTreeMenu() throws Exception {
		onEdt(() -> GuiDriver.tabs(main).setSelectedIndex(0));
		click(button(selectedTab(main), "Backup"));
		answer("do you want to proceed with the backup?", "Yes");
		waitJob(selectedTab(main));
		JTree tree = first(selectedTab(main), JTree.class, t -> true);
		int rows = tree.getRowCount();
		popup(tree, "Expand All");
		// Expand All must show more rows than before.
		waitFor("the expanded tree", () -> tree.getRowCount() > rows);
		popup(tree, "Open in a new window");
		waitFor("the tree window", () -> window(FileTreeFrame.class, f -> true) != null);
	}

	/** Right-clicks the first row of the tree and picks an item of the menu that opens. */
	static void popup(JTree tree, String item) throws Exception {
		onEdt(() -> {
			Rectangle row = tree.getRowBounds(0);
			// A right-button press 5 pixels inside the first row, flagged as a popup trigger so
			// the tree's menu opens.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON3_DOWN_MASK, row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3));
		});
		waitFor("the tree menu", () -> GuiDriver.shownPopup() != null);
		// Waits for the menu to be showing before picking the item by its text.
		click((JMenuItem) button(GuiDriver.shownPopup(), item));
	}
}
