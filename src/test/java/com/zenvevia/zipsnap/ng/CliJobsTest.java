/*
 * Runs each command-line job end to end by starting Main in a separate JVM through run, feeding it
 * standard input and checking its merged output and exit code. setUp gives every test a fresh src
 * tree to back up, an empty arc directory for the archive, an identical orig tree that serves as
 * the expected result of restores, and a job.cfg written by config. Helpers read what the jobs
 * leave in arc: archiveFiles picks volumes or catalogs by name, entries lists the names inside a
 * ZIP, and catalogText and editCatalog read and rewrite the newest catalog so a test can backdate
 * snapshots or rename computers. The static lastEnd links consecutive runs so that each one starts
 * in a later second.
 */
package com.zenvevia.zipsnap.ng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line jobs, each run as a user runs it: Main in a JVM of its own on the built
 * classes, on files made in a temporary folder.
 */
public class CliJobsTest {

	/**
	 * A new root folder for each test, removed afterwards, so no archive or config carries over
	 * from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Tree that the jobs back up and, with restoreInto left empty, also restore into.
	 */
	private File src;
	/**
	 * Backup directory where the volumes, catalogs, logs and the copied job file end up.
	 */
	private File arc;
	/**
	 * Built by the same makeTree as src and otherwise changed only by tests, so it stays the
	 * expected tree for restores after src has been edited.
	 */
	private File orig;
	/**
	 * job.cfg sits in the temporary root, outside src, so the config file is never one of the
	 * backed-up items.
	 */
	private File cfg;
	/**
	 * End time in milliseconds of the last child JVM, shared by every run in this JVM, including
	 * the calls GuiJobsTest makes. At 0, nextSecond returns at once, because the current second is
	 * never second 0.
	 */
	private static long lastEnd = 0;

	/**
	 * code is the child's exit status from waitFor; out holds its standard output and standard
	 * error together.
	 */
	static class Result {
		int code;
		String out;
	}

	@Before
	public void setUp() throws Exception {
		src = tmp.newFolder("src");
		arc = tmp.newFolder("arc");
		orig = tmp.newFolder("orig");
		// Only a path at this point; config writes the file after both trees exist.
		cfg = new File(tmp.getRoot(), "job.cfg");
		makeTree(src);
		makeTree(orig);
		config();
	}

	/** a.txt and sub/copy.txt hold the same bytes, big.bin spans three slices, sub/b.txt one. */
	static void makeTree(File root) throws Exception {
		// 2,500,000 bytes from a Random seeded with 7, so src and orig get the same contents, and
		// every run sees the same data.
		byte[] big = new byte[2500000];
		new Random(7).nextBytes(big);
		write(new File(root, "a.txt"), "hello");
		Files.write(new File(root, "big.bin").toPath(), big);
		write(new File(root, "sub/copy.txt"), "hello");
		write(new File(root, "sub/b.txt"), "other");
	}

	/** Runs Main with the given arguments in a new JVM; jvmArgs come first, then the program's. */
	static Result run(String input, List<String> jvmArgs, String... args) throws Exception {
		// Runs the program's own Main; the overload below also serves ExitHarness.
		return run(Main.class, input, jvmArgs, args);
	}

	static Result run(Class<?> mainClass, String input, List<String> jvmArgs, String... args) throws Exception {
		// Example: if the last run ended at 12,340 ms, this waits until the clock reaches 13,000
		// ms, so the new job's log and archive names cannot repeat the previous ones.
		nextSecond(lastEnd);
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.addAll(jvmArgs);
		// The child uses this JVM's class path, so it runs the same built classes, test classes
		// included.
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass.getName()));
		cmd.addAll(Arrays.asList(args));
		// Merging standard error into standard output lets the tests look for ERROR and WARNING
		// lines in a single string.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		OutputStream in = p.getOutputStream();
		// All input is written and then stdin is closed, so a prompt that reads more than was
		// given sees end of input instead of waiting forever.
		in.write(input.getBytes(StandardCharsets.UTF_8));
		in.close();
		Result r = new Result();
		// Output is read to the end before waitFor; otherwise a child that prints more than the
		// pipe holds, like the 30,000-line script, would block and never exit.
		r.out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
		r.code = p.waitFor();
		// Stamped only after the child has exited, so the next run's wait counts from the real end
		// of this job.
		lastEnd = System.currentTimeMillis();
		return r;
	}

	/** Log and archive names carry the second a job starts in, so a job starts in a later second than since. */
	static void nextSecond(long since) throws Exception {
		while (System.currentTimeMillis() / 1000 == since / 1000) Thread.sleep(20);
	}

	Result job(String... args) throws Exception {
		// No input and no JVM options; any prompt meets an already closed stdin.
		return run("", new ArrayList<String>(), args);
	}

	Result ok(String... args) throws Exception {
		Result r = job(args);
		// The output serves as the failure message, so a broken run shows what the program
		// printed.
		assertEquals(r.out, 0, r.code);
		assertFalse(r.out, r.out.contains("ERROR"));
		return r;
	}

	/** Writes job.cfg for src and arc, non-interactive and restoring in place unless lines say otherwise. */
	void config(String... lines) throws Exception {
		// An empty restoreInto means restoring in place; the extra lines are appended after these
		// three defaults.
		StringBuilder s = new StringBuilder("directoriesToBackup = " + src + "\nbackupDirectory = " + arc + "\nrestoreInto = \n");
		for (String line : lines) s.append(line).append("\n");
		// The check runs on the whole text, so any supplied line mentioning interactive stops the
		// default from being added.
		if (!s.toString().contains("interactive")) s.append("interactive = no\n");
		write(cfg, s.toString());
	}

	static void write(File f, String text) throws Exception {
		// Creates missing parent folders, so nested names such as sub/copy.txt need no separate
		// mkdirs.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// The loop ends when read returns -1 at end of stream; with a non-empty buffer it never
		// returns 0.
		for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
		return b.toByteArray();
	}

	/** Every file and directory under expected stands under actual with the same bytes, and nothing more. */
	static void assertSameTree(File expected, File actual) throws Exception {
		// Both lists are relative names sorted per directory, so a missing or extra file or folder
		// on either side makes them unequal.
		List<String> e = list(expected, ""), a = list(actual, "");
		assertEquals(e, a);
		for (String name : e) {
			File f = new File(expected, name);
			// Only regular files are compared byte for byte; directories count by name alone, and
			// timestamps are never compared.
			if (f.isFile()) assertArrayEquals(name, Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(actual, name).toPath()));
		}
	}

	static List<String> list(File dir, String prefix) {
		List<String> names = new ArrayList<String>();
		// dir must be an existing directory, since list would return null and the sort would fail.
		String[] children = dir.list();
		Arrays.sort(children);
		for (String c : children) {
			names.add(prefix + c);
			// Recursion extends the prefix, so a file b.txt in sub is listed as sub/b.txt, right
			// after sub itself.
			if (new File(dir, c).isDirectory()) names.addAll(list(new File(dir, c), prefix + c + "/"));
		}
		return names;
	}

	/** Where a restore into the directory into puts src: its path folded into a folder name. */
	File extracted(File into) throws Exception {
		// Drops colons and turns separators into dashes: a src at /tmp/j1/src gives the folder
		// -tmp-j1-src, and C:\x\src would give C-x-src.
		return new File(into, src.getCanonicalPath().replace(":", "").replace(File.separator, "-"));
	}

	File[] archiveFiles(String kind) {
		return archiveFiles(arc, kind);
	}

	static File[] archiveFiles(File arc, String kind) {
		// kind is archive or catalog; the optional numeric part also matches numbered volume names
		// such as ....archive.2.zip.
		File[] files = arc.listFiles((d, n) -> n.matches("zipsnap\\.job\\..*\\." + kind + "(\\.[0-9]+)?\\.zip"));
		// Sorted by name, so the tests treat index 0 as the oldest and the last element as the
		// newest.
		Arrays.sort(files);
		return files;
	}

	static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		ZipFile z = new ZipFile(zip);
		// Names come back in the order they are stored; the ZipFile is closed before returning.
		for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements();) names.add(e.nextElement().getName());
		z.close();
		return names;
	}

	String catalogText() throws Exception {
		return catalogText(arc);
	}

	static String catalogText(File arc) throws Exception {
		File[] catalogs = archiveFiles(arc, "catalog");
		// Only the newest catalog is read, and only its first entry, which is its whole text.
		ZipFile z = new ZipFile(catalogs[catalogs.length - 1]);
		String text = new String(readAll(z.getInputStream(z.entries().nextElement())), StandardCharsets.UTF_8);
		z.close();
		return text;
	}

	/** The computer name the catalog gives snapshot 1. */
	String host() throws Exception {
		// (?s) lets .* span lines; the group captures the field after a line that starts with s:1;
		// up to the next semicolon, so "...\ns:1;box;..." gives box.
		return catalogText().replaceAll("(?s).*\ns:1;([^;]*);.*", "$1");
	}

	/**
	 * Writes over existing bytes without changing the file's length, so one slice's contents
	 * change while the file's size stays the same.
	 */
	static void overwrite(File f, long offset, String text) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		raf.seek(offset);
		raf.write(text.getBytes(StandardCharsets.UTF_8));
		raf.close();
	}

	/** Replaces the latest catalog with one whose text is rewritten by replacing from with to. */
	void editCatalog(String from, String to) throws Exception {
		editCatalog(arc, from, to);
	}

	static void editCatalog(File arc, String from, String to) throws Exception {
		File[] catalogs = archiveFiles(arc, "catalog");
		File catalog = catalogs[catalogs.length - 1];
		// String.replace swaps every literal occurrence, not only the first.
		String text = catalogText(arc).replace(from, to);
		String entry = catalog.getName().replace(".zip", ".txt");
		// FileOutputStream truncates the old catalog, and the new ZIP holds one entry named after
		// the file with .txt for .zip.
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(catalog));
		zos.putNextEntry(new ZipEntry(entry));
		zos.write(text.getBytes(StandardCharsets.UTF_8));
		zos.close();
	}

	@Test
	public void noArgumentsPrintsUsage() throws Exception {
		Result r = job();
		// With no arguments the program prints its usage and still exits with 0.
		assertEquals(0, r.code);
		assertTrue(r.out, r.out.contains("CLI USAGE:  ZipSnapNG <config_file> <command> [option]"));
	}

	@Test
	public void configWritesASampleFile() throws Exception {
		File sample = new File(tmp.getRoot(), "sample.job");
		// The config command writes a sample job to a path that did not exist yet.
		ok(sample.getPath(), "config");
		String text = read(sample);
		// Each key must start a line and be followed by " = ", the job file's key = value form.
		for (String key : new String[] { "directoriesToBackup", "backupDirectory", "password", "runAfterBackup", "purgeAfterDays", "restoreInto", "interactive", "filter" }) {
			assertTrue(key, text.contains("\n" + key + " = "));
		}
		assertTrue(text.contains("interactive = yes"));
	}

	@Test
	public void backupStoresEachSliceOnceAndThenOnlyWhatChanged() throws Exception {
		Result r = ok(cfg.getPath(), "backup");
		// sub/copy.txt has the same bytes as a.txt, so the backup reports it as a copy of a file
		// that already exists.
		assertTrue(r.out, r.out.contains("The following COPIES of existing files will be added to the snapshot: - " + new File(src, "sub/copy.txt").getCanonicalPath()));
		File[] volumes = archiveFiles("archive");
		assertEquals(1, volumes.length);
		// a.txt and its copy share one slice, big.bin has three, b.txt one
		List<String> first = entries(volumes[0]);
		// 1 shared slice for the two "hello" files, 3 for big.bin and 1 for b.txt make 5 entries,
		// each named by 64 hex digits.
		assertEquals(5, first.size());
		for (String name : first) assertTrue(name, name.matches("[0-9a-f]{64}"));
		assertTrue(catalogText().contains("s:1;"));
		assertEquals(1, arc.listFiles((d, n) -> n.endsWith(".log-backup.txt")).length);
		assertEquals(1, arc.listFiles((d, n) -> n.endsWith(".config.txt")).length);
		// The job file itself is copied into the backup directory.
		assertTrue(new File(arc, "job.cfg").exists());

		// Changes 4 bytes inside big.bin only, so the second backup must store a single new slice
		// that is absent from the first volume.
		overwrite(new File(src, "big.bin"), 1100000, "XXXX");
		r = ok(cfg.getPath(), "backup");
		assertTrue(r.out, r.out.contains("The following UPDATED items will be added to the snapshot: - " + new File(src, "big.bin").getCanonicalPath() + ": 41%"));
		volumes = archiveFiles("archive");
		// Each backup writes a volume of its own.
		assertEquals(2, volumes.length);
		List<String> second = entries(volumes[1]);
		assertEquals(1, second.size());
		assertFalse(first.contains(second.get(0)));
		assertTrue(r.out, r.out.contains("Snapshots: 2"));
	}

	@Test
	public void restoreInPlaceIntoADirectoryAndByMerge() throws Exception {
		// a folder whose path holds the source's path again further inside
		String nested = "x" + src.getCanonicalPath() + "/deep.txt";
		write(new File(src, nested), "deep");
		write(new File(orig, nested), "deep");
		ok(cfg.getPath(), "backup");
		// A changed file with a time far from the snapshot's, a deleted file and an extra file:
		// the in-place restore must undo all three.
		overwrite(new File(src, "big.bin"), 5, "changed");
		new File(src, "big.bin").setLastModified(0);
		new File(src, "a.txt").delete();
		write(new File(src, "sub/extra.txt"), "not in the snapshot");
		Result r = ok(cfg.getPath(), "restore");
		assertTrue(r.out, r.out.contains(new File(src, "big.bin").getCanonicalPath() + ": 41%"));
		// Passing means a.txt came back, big.bin got its old bytes and sub/extra.txt was deleted.
		assertSameTree(orig, src);

		File into = tmp.newFolder("into");
		// Rewrites job.cfg; the restoreInto line is appended after the empty default one.
		config("restoreInto = " + into);
		// Explicit snapshot number 1 instead of the latest.
		ok(cfg.getPath(), "restore", "1");
		assertSameTree(orig, extracted(into));

		File merge = tmp.newFolder("merge");
		// The "source->destination" form puts src's contents directly into merge, not under a
		// folder named after src's path.
		config("restoreInto = " + src.getCanonicalPath() + "->" + merge);
		ok(cfg.getPath(), "restore");
		assertSameTree(orig, merge);
	}

	@Test
	public void encryptedSnapshotRestoresOnlyWithThePassword() throws Exception {
		config("password = s3cret");
		Result r = ok(cfg.getPath(), "backup");
		// "1(E)" marks snapshot 1 as encrypted in the listing.
		assertTrue(r.out, r.out.contains("1(E)"));
		assertFalse(r.out, r.out.contains("WARNING"));
		// Checked through Zip4j, not through the program's own output.
		assertTrue(new net.lingala.zip4j.core.ZipFile(archiveFiles("archive")[0]).isEncrypted());

		File into = tmp.newFolder("into");
		config("restoreInto = " + into);
		// Without the password the restore fails with exit code 1 and touches nothing.
		r = job(cfg.getPath(), "restore");
		assertEquals(1, r.code);
		assertTrue(r.out, r.out.contains("ERROR: The snapshot #1 is encrypted but no password has been provided"));

		config("restoreInto = " + into, "password = s3cret");
		ok(cfg.getPath(), "restore");
		assertSameTree(orig, extracted(into));
	}

	@Test
	public void interactiveBackupWritesOnlyWhenConfirmed() throws Exception {
		config("interactive = yes");
		// Answering N leaves no volume and no catalog behind, and still exits with 0.
		Result r = run("N\n", new ArrayList<String>(), cfg.getPath(), "backup");
		assertEquals(0, r.code);
		assertTrue(r.out, r.out.contains("do you want to proceed with the backup?(Y)es/(N)o:"));
		assertEquals(0, archiveFiles("archive").length);
		assertEquals(0, archiveFiles("catalog").length);
		r = run("Y\n", new ArrayList<String>(), cfg.getPath(), "backup");
		assertEquals(r.out, 0, r.code);
		assertEquals(1, archiveFiles("archive").length);
		assertTrue(r.out.contains("Snapshots: 1"));
	}

	@Test
	public void backupFilterCommandVolumesAndShadowDevice() throws Exception {
		File ran = new File(tmp.getRoot(), "ran.txt");
		File script = new File(tmp.getRoot(), "after.sh");
		// the command prints more than a pipe holds
		write(script, "#!/bin/sh\necho \"$1 $2\" > " + ran + "\nseq 1 30000\n");
		script.setExecutable(true);
		// Two slices at most per volume, and a summary that lists a single item and folds the rest
		// into "...other N items".
		write(new File(tmp.getRoot(), "p.properties"), "maxSlicesPerVolume=2\nsummaryMaxFiles=1\n");
		// The filter keeps paths ending in src, sub, .bin or b.txt: src, big.bin, sub and
		// sub/b.txt match, while a.txt and sub/copy.txt do not, which gives the 4 items.
		config("filter = .*(src|sub|\\.bin|b\\.txt)$", "runAfterBackup = " + script);
		List<String> jvm = Arrays.asList("-DpropertiesFile=" + new File(tmp.getRoot(), "p.properties"));
		// On Linux the shadow copy device changes no path
		Result r = run("", jvm, cfg.getPath(), "backup", "\\\\?\\GLOBALROOT\\Device\\HarddiskVolumeShadowCopy1");
		assertEquals(r.out, 0, r.code);
		// the total counts the items the summary leaves out
		assertTrue(r.out, r.out.contains("- ...other 3 items\n4 items (2.4 MB)\nTotal items: 4 (2.4 MB)"));
		assertTrue(r.out, r.out.contains("Total items: 4 (uncompressed 2.4 MB"));
		assertTrue(r.out, r.out.contains("\n30000\n"));
		assertEquals(3, archiveFiles("archive").length);
		// The snapshot's prefix is the catalog's file name without ".catalog.zip".
		String prefix = archiveFiles("catalog")[0].getName().replace(".catalog.zip", "");
		// The script got the archive's canonical path and that prefix as its two arguments.
		assertEquals(arc.getCanonicalPath() + " " + prefix + "\n", read(ran));

		File into = tmp.newFolder("into");
		config("restoreInto = " + into);
		r = run("", jvm, cfg.getPath(), "restore");
		assertEquals(r.out, 0, r.code);
		// orig loses the files the filter left out, so it matches what was backed up.
		new File(orig, "a.txt").delete();
		new File(orig, "sub/copy.txt").delete();
		assertSameTree(orig, extracted(into));
	}

	@Test
	public void infoSummarizesTheArchiveAndListsASnapshot() throws Exception {
		ok(cfg.getPath(), "backup");
		Result r = ok(cfg.getPath(), "info");
		// Six revisions: src, a.txt, big.bin, sub, sub/b.txt and sub/copy.txt.
		assertTrue(r.out, r.out.contains("Snapshots: 1\nComputers: 1\nFile revisions: 6\nSize: 2.4 MB"));
		assertTrue(r.out, r.out.matches("(?s).*\n 1 +\\S+ +[0-9]{8}-[0-9]{6} +6 \\(2\\.4 MB\\) +6 \\(2\\.4 MB\\).*"));
		r = ok(cfg.getPath(), "info", "1");
		assertTrue(r.out, r.out.contains("Snapshot: 1\nTotal items: 6"));
		for (String name : new String[] { "a.txt (5 B)", "big.bin (2.4 MB)", "sub/b.txt (5 B)", "sub/copy.txt (5 B)" }) {
			// Each file is listed with its full path under src and its size.
			assertTrue(name, r.out.contains(src.getCanonicalPath() + "/" + name));
		}
	}

	@Test
	public void purgeDropsOldSnapshotsAndTheirSlices() throws Exception {
		ok(cfg.getPath(), "backup");
		overwrite(new File(src, "big.bin"), 1100000, "XXXX");
		ok(cfg.getPath(), "backup");
		File old = archiveFiles("archive")[0];
		// The fourth dot-separated part of the volume's name is its time stamp, the same text the
		// catalog holds for the snapshot.
		String time = old.getName().split("\\.")[3];
		String host = host();
		// Backdating both the catalog and the volume's name makes snapshot 1 older than 30 days.
		editCatalog(";" + time + ";", ";20200101-000000;");
		assertTrue(old.renameTo(new File(arc, old.getName().replace(time, "20200101-000000"))));
		// declined after a backup, the purge leaves the snapshot as it was
		config("purgeAfterDays = 30", "interactive = yes");
		Result r = run("N\n", new ArrayList<String>(), cfg.getPath(), "backup");
		// After the backup the purge asks about #1, and answering N keeps it.
		assertTrue(r.out, r.out.contains("Do you want to proceed by deleting the following snapshots?\n- #1 ("));
		assertFalse(r.out, r.out.contains("1(D)"));
		config("purgeAfterDays = 30");
		r = ok(cfg.getPath(), "purge");
		assertTrue(r.out, r.out.contains("The following snapshots and associated files will purged from the archive:\n- #1 ("));
		assertTrue(r.out, r.out.contains("1(D)"));
		// After the purge snapshot 1's line ends in 1, which errorsEndWithExitCodeOne shows is the
		// flag info reports as deleted.
		assertTrue(catalogText().contains("s:1;" + host + ";20200101-000000;0;0;1"));
		// The purge leaves a single catalog.
		assertEquals(1, archiveFiles("catalog").length);
		// only the slice of big.bin that the newer revision replaced goes
		assertEquals(4, entries(archiveFiles("archive")[0]).size());

		File into = tmp.newFolder("into");
		config("restoreInto = " + into);
		ok(cfg.getPath(), "restore");
		// The restore brings back the current src, which is the latest snapshot.
		assertSameTree(src, extracted(into));
	}

	@Test
	public void catalogKeepsEachSnapshotsComputerAndTheVersion() throws Exception {
		ok(cfg.getPath(), "backup");
		assertTrue(catalogText().contains("\nv:3.1\n"));
		String host = host();
		// Renaming snapshot 1's computer makes the archive span two computers once the next backup
		// adds snapshot 2 under the real name.
		editCatalog("s:1;" + host + ";", "s:1;othercomputer;");
		write(new File(src, "new.txt"), "new");
		Result r = ok(cfg.getPath(), "backup");
		assertTrue(r.out, r.out.contains("Computers: 2"));
		assertTrue(catalogText().contains("\ns:1;othercomputer;"));
		assertTrue(catalogText().contains("\ns:2;" + host + ";"));
		r = ok(cfg.getPath(), "restore", "1");
		// Restoring snapshot 1 reports the computer stored for it, not the current one.
		assertTrue(r.out, r.out.contains("Computer name: othercomputer"));
	}

	@Test
	public void errorsEndWithExitCodeOne() throws Exception {
		ok(cfg.getPath(), "backup");
		File bad = new File(tmp.getRoot(), "bad/job.cfg");
		write(bad, "backupDirectory = " + arc + "\nno setting here\n");
		File noArchive = new File(tmp.getRoot(), "missing.cfg");
		write(noArchive, "backupDirectory = " + new File(tmp.getRoot(), "nowhere") + "\n");
		// Each row holds the expected message followed by the arguments that cause it.
		String[][] cases = {
			{ "Wrong number of arguments: at least a configuration file and a command must be provided", cfg.getPath() },
			{ "Invalid command (frob)", cfg.getPath(), "frob" },
			{ "The configuration file provided (" + tmp.getRoot() + "/none.cfg) does not exist", tmp.getRoot() + "/none.cfg", "info" },
			{ "The specified directory " + new File(tmp.getRoot(), "nowhere").getCanonicalPath() + " does not exist.", noArchive.getPath(), "info" },
			{ "Unable to read line 2 of the configuration file \"" + bad + "\": line is malformed", bad.getPath(), "info" },
			{ "No snapshot number 4 has not been found in the catalog", cfg.getPath(), "restore", "4" },
			{ "Invalid snapshot provided \"x\": snapshot number must be a positive integer", cfg.getPath(), "info", "x" },
		};
		for (String[] c : cases) {
			// The message is dropped, and the rest become the program's arguments.
			Result r = job(Arrays.copyOfRange(c, 1, c.length));
			assertEquals(r.out, 1, r.code);
			assertTrue(r.out, r.out.contains("ERROR: " + c[0]));
		}
		// With a single snapshot only its line ends in ;0;0;0, and turning the last 0 into 1 marks
		// it deleted.
		editCatalog(";0;0;0\n", ";0;0;1\n");
		Result r = job(cfg.getPath(), "info", "1");
		assertEquals(1, r.code);
		assertTrue(r.out, r.out.contains("ERROR: The snapshot #1 has been deleted"));
	}

	@Test
	public void absentPropertiesFileIsCreatedWithTheDefaults() throws Exception {
		File props = new File(tmp.getRoot(), "new.properties");
		// The properties file does not exist yet; the run must create it.
		Result r = run("", Arrays.asList("-DpropertiesFile=" + props), cfg.getPath(), "backup");
		assertEquals(r.out, 0, r.code);
		String text = read(props);
		for (String line : new String[] { "debug=no", "sliceSize=1", "bufferSize=64", "maxVolumeSize=1024", "overwriteExisting=prompt", "memoryStats=false", "confirmExit=true" }) {
			// The leading newline requires each default to stand on a line of its own, never the
			// first.
			assertTrue(line, text.contains("\n" + line + "\n"));
		}
	}

	@Test
	public void memoryStatisticsNeedTheAgent() throws Exception {
		ok(cfg.getPath(), "backup");
		File props = new File(tmp.getRoot(), "p.properties");
		write(props, "memoryStats=true\ndebug=yes\n");
		// Relative to the working directory the tests run in.
		String agent = new File("target/zipsnapng-classmexer.jar").getAbsolutePath();
		Result r = run("", Arrays.asList("-DpropertiesFile=" + props, "-javaagent:" + agent), cfg.getPath(), "info");
		assertEquals(r.out, 0, r.code);
		// The size text after each MEMORY-STATS label is cut out of the output; if a label is
		// missing, the whole output stays and the format check fails.
		String config = r.out.replaceAll("(?s).*\\(MEMORY-STATS\\) Config: ([^\n]+)\n.*", "$1");
		String catalog = r.out.replaceAll("(?s).*\\(MEMORY-STATS\\) Catalog: ([^\n]+)\n.*", "$1");
		assertTrue(r.out, config.matches("[0-9.,]+ [KM]?B"));
		assertTrue(r.out, catalog.matches("[0-9.,]+ [KM]?B"));
		// Different sizes show that two objects were actually measured.
		assertFalse(config.equals(catalog));
		// Without the agent no statistics are printed, even with memoryStats=true.
		r = run("", Arrays.asList("-DpropertiesFile=" + props), cfg.getPath(), "info");
		assertEquals(r.out, 0, r.code);
		assertFalse(r.out, r.out.contains("MEMORY-STATS"));
	}
}
