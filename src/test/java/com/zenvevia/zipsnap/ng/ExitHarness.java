package com.zenvevia.zipsnap.ng;

import static com.zenvevia.zipsnap.ng.GuiDriver.answer;
import static com.zenvevia.zipsnap.ng.GuiDriver.click;
import static com.zenvevia.zipsnap.ng.GuiDriver.menu;

import com.zenvevia.zipsnap.ng.gui.Tab;

import java.io.File;

import javax.swing.JFrame;

/**
 * Starts the window with no saved tabs, opens the job named by the argument, then exits through
 * File > Exit, which ends this JVM; it ends with 2 if that does not happen.
 */
public class ExitHarness {
	public static void main(String[] args) throws Exception {
		Main.main(new String[] { "gui" });
		JFrame main = GuiDriver.mainWindow();
		answer("Create a new backup job or load an existing one from the File menu to begin", "OK");
		click(menu(main, "File", "Open Job"));
		GuiDriver.choose(new File(args[0]));
		GuiDriver.waitFor("the tab", () -> !GuiDriver.all(main, Tab.class).isEmpty());
		// the tab is selected in the same event that adds it
		GuiDriver.onEdt(() -> {});
		GuiDriver.waitJob(GuiDriver.selectedTab(main));
		click(menu(main, "File", "Exit"));
		answer("Do you really want to exit?", "Yes");
		Thread.sleep(60000);
		System.exit(2);
	}
}
