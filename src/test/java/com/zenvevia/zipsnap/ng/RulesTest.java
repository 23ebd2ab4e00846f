/*
 * Checks the rules the backup jobs rely on by calling the real job classes in this JVM: a catalog
 * written to disk and loaded back, the three forms of the restoreInto setting, SHA-256 and CRC32
 * slicing of a file, settings parsing and rewriting, and shadow-path mapping with a failed copy.
 * Before each test, startJob fills the holders that Job, Config and UserIO read, because the code
 * under test reads that state rather than taking it as arguments. Scratch files live in a per-test
 * temporary folder.
 */
package com.zenvevia.zipsnap.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvevia.zipsnap.ng.job.Catalog;
import com.zenvevia.zipsnap.ng.job.Config;
import com.zenvevia.zipsnap.ng.job.Job;
import com.zenvevia.zipsnap.ng.job.unit.FileUnit;
import com.zenvevia.zipsnap.ng.job.unit.SliceUnit;
import com.zenvevia.zipsnap.ng.job.unit.SnapshotUnit;
import com.zenvevia.zipsnap.ng.job.util.FileIO;
import com.zenvevia.zipsnap.ng.job.util.Logger;
import com.zenvevia.zipsnap.ng.job.util.Timer;
import com.zenvevia.zipsnap.ng.job.util.UserIO;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the jobs rest on, run in this JVM with the per-job state that Job.run sets up.
 */
public class RulesTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterward, so no test sees
	 * another's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void startJob() throws Exception {
		// init is private on Main and is reached by reflection; the null target works only because
		// it is static.
		Method init = Main.class.getDeclaredMethod("init");
		init.setAccessible(true);
		init.invoke(null);
		// settingsParseGoodAndBadValues sets this property and never clears it, so it is cleared
		// here to stop the next Settings from reading that test's file.
		System.clearProperty("propertiesFile");
		Main.settings = new Settings();
		Job.currentTime.set(new Date());
		Job.timer.set(new Timer());
		Job.logger.set(new Logger());
		UserIO.warnings.set(new HashMap<String, UserIO.out>());
		Job.command.set("backup");
		Job.config.set(new Config());
		Job.catalog.set(new Catalog());
		// The timestamp is formatted with the Config's formatter from currentTime, so both must be
		// set on the lines above first.
		Job.timestamp.set(Job.config.get().timestampFormatter.format(Job.currentTime.get()));
	}

	@Test
	public void catalogWrittenLoadsBackTheSame() throws Exception {
		// load() takes no path, so the writer and the reader must find the catalog file through
		// this same Config.
		Config config = Job.config.get();
		config.jobName = "job";
		config.archive = new FileUnit(tmp.getRoot().getCanonicalPath(), "", true);
		config.snapshot = 2;
		Main.settings.catalogDeepCheck = false;
		Catalog written = Job.catalog.get();
		written.snapshotsIndex.add(new SnapshotUnit(1, "alpha", "20200101-000000", 2, true, true));
		written.snapshotsIndex.add(new SnapshotUnit(2, "beta", "20210202-101010", 0, false, false));
		SliceUnit s1 = new SliceUnit("aa01"), s2 = new SliceUnit("bb02");
		s1.snapshot = 1; s1.volume = 2; s1.size = 3;
		s2.snapshot = 2; s2.volume = 0; s2.size = 4;
		FileUnit dir = new FileUnit("/base", "", true);
		// A backslash and a newline in the name test that escaping survives the round trip; on
		// load the name comes back joined to its base as "/base/odd\name<newline>here.txt".
		FileUnit file = new FileUnit("/base", "odd\\name\nhere.txt", false);
		dir.snapshotsIndex.addAll(Arrays.asList(0, 1));
		file.snapshotsIndex.addAll(Arrays.asList(0, 1));
		file.size = 7; file.compressedSize = 5; file.time = 123456789; file.checksum = "cc03";
		// The file points at both slices and each slice points back at it, which is why the
		// reloaded file has numSlices 2 and slice bb02 lists it again.
		file.sliceList.addAll(Arrays.asList(s1, s2));
		s1.files.add(file);
		s2.files.add(file);
		written.files.addAll(Arrays.asList(dir, file));
		written.slices.put("aa01", s1);
		written.slices.put("bb02", s2);
		written.writeToFile(FileIO.getCustomFilename("catalog"));

		Catalog read = new Catalog();
		read.load();
		assertEquals(2, read.snapshotsIndex.size());
		SnapshotUnit first = read.snapshotsIndex.get(0);
		assertEquals(Arrays.asList(1, "alpha", "20200101-000000", 2, true, true), Arrays.asList(first.number, first.hostname, first.time, first.volumesIndex, first.isEncrypted, first.isDeleted));
		assertEquals("beta", read.snapshotsIndex.get(1).hostname);
		assertEquals(2, read.files.size());
		assertEquals("/base", read.files.get(0).name);
		assertTrue(read.files.get(0).isDirectory);
		FileUnit back = read.files.get(1);
		assertEquals("/base/odd\\name\nhere.txt", back.name);
		assertEquals(Arrays.asList(7L, 5L, 123456789L, "cc03", 2), Arrays.asList(back.size, back.compressedSize, back.time, back.checksum, back.numSlices));
		assertEquals(Arrays.asList(0, 1), back.snapshotsIndex);
		assertEquals(Arrays.asList(1, 2, 3L), Arrays.asList(read.slices.get("aa01").snapshot, read.slices.get("aa01").volume, read.slices.get("aa01").size));
		assertEquals(Arrays.asList(2, 0, 4L), Arrays.asList(read.slices.get("bb02").snapshot, read.slices.get("bb02").volume, read.slices.get("bb02").size));
		assertEquals(Arrays.asList(back), read.slices.get("bb02").files);
	}

	@Test
	public void restoreIntoTakesThreeForms() throws Exception {
		Config config = Job.config.get();
		// An empty value selects restoring to the original paths and is written back as an empty
		// string.
		config.string2setting("restoreInto", "");
		assertEquals(Config.restoreType.origin, config.restoreMode);
		assertEquals("", config.setting2string("restoreInto"));

		File into = tmp.newFolder("into");
		// A single path selects extracting into that folder, stored and written back in canonical
		// form.
		config.string2setting("restoreInto", into.getPath());
		assertEquals(Config.restoreType.extractInto, config.restoreMode);
		assertEquals(into.getCanonicalPath(), config.extractInto.nativeName);
		assertEquals(into.getCanonicalPath(), config.setting2string("restoreInto"));

		// Semicolon-separated "from->to" pairs select merge mode; the pair with an empty source is
		// dropped, which leaves 2 entries, and extractInto is reset to null.
		config.string2setting("restoreInto", "/a->" + into + ";->/skipped;/c->/d");
		assertEquals(Config.restoreType.mergeDirectory, config.restoreMode);
		assertNull(config.extractInto);
		assertEquals(2, config.mergeDirectory.size());
		assertEquals(into.getCanonicalPath(), config.mergeDirectory.get("/a").nativeName);
		assertEquals("/d", config.mergeDirectory.get("/c").nativeName);
		// Parsing the written form into a new Config must give back the same text, so the setting
		// is stable across save and load.
		Config again = new Config();
		again.string2setting("restoreInto", config.setting2string("restoreInto"));
		assertEquals(config.setting2string("restoreInto"), again.setting2string("restoreInto"));
	}

	@Test
	public void checksumSplitsAFileIntoSlices() throws Exception {
		// A fixed seed makes the 2500000 bytes the same on every run.
		byte[] data = new byte[2500000];
		new Random(3).nextBytes(data);
		File f = tmp.newFile("big.bin");
		Files.write(f.toPath(), data);
		FileIO.ChecksumResult result = FileIO.calculateChecksum(new FileUnit(tmp.getRoot().getPath(), "big.bin", false));
		assertTrue(result.success);
		assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(data)), result.checksum);
		// Slices are 1048576 bytes, so 2500000 bytes split into two full slices and a last one of
		// 2500000 - 2097152 = 402848.
		int[] sizes = { 1048576, 1048576, 402848 };
		assertEquals(3, result.sliceList.size());
		for (int i = 0, start = 0; i < 3; start += sizes[i], i++) {
			byte[] slice = Arrays.copyOfRange(data, start, start + sizes[i]);
			CRC32 crc = new CRC32();
			crc.update(slice);
			assertEquals(sizes[i], result.sliceList.get(i).size);
			assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(slice)), result.sliceList.get(i).checksum);
			assertEquals(crc.getValue(), result.sliceList.get(i).crc);
		}

		// A directory still succeeds, but with an empty checksum and no slices.
		FileIO.ChecksumResult dir = FileIO.calculateChecksum(new FileUnit(tmp.getRoot().getPath(), "", true));
		assertTrue(dir.success);
		assertEquals("", dir.checksum);
		assertTrue(dir.sliceList.isEmpty());
	}

	/**
	 * Two lowercase hex digits per byte, the form the checksums are compared in.
	 */
	static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) s.append(String.format("%02x", b));
		return s.toString();
	}

	@Test
	public void settingsParseGoodAndBadValues() throws Exception {
		File props = tmp.newFile("p.properties");
		// The numbers are in larger units: sliceSize and maxVolumeSize in MiB and bufferSize in
		// KiB, as the asserts below multiply out.
		Files.write(props.toPath(), ("debug=verbose\nsliceSize=2\nbufferSize=32\nmaxVolumeSize=4096\noverwriteExisting=no\npurgeAfterBackup=false\nopenedTabs=/a.job;/b.job\n"
				+ "timeTolerance=soon\ndeleteExisting=maybe\npauseOnWarning=yes\nprogressBarStep=\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("propertiesFile", props.getPath());
		// Settings are read before any job starts, when errors are not reported
		Config.initialized.set(false);
		Main.settings = new Settings();
		Settings s = Main.settings;
		s.load();
		// The word "verbose" is read as debug level 2.
		assertEquals(2, s.debug);
		assertEquals(2 * 1024 * 1024, s.sliceSize);
		assertEquals(32 * 1024, s.bufferSize);
		assertEquals(4096L * 1024 * 1024, s.maxVolumeSize);
		assertEquals("no", s.overwriteExisting);
		assertEquals(false, s.purgeAfterBackup);
		assertEquals(Arrays.asList("/a.job", "/b.job"), s.openedTabs);
		// a bad number reads 0, a bad switch false, a bad word keeps the default, an empty value too
		assertEquals(0, s.timeTolerance);
		assertEquals("prompt", s.deleteExisting);
		assertEquals(false, s.pauseOnWarning);
		assertEquals(10, s.progressBarStep);
		// After loading, the file is rewritten with what was read: bad values become 0 or the
		// default, and good values keep their written units. The newlines on both sides make each
		// check match a whole line.
		String text = CliJobsTest.read(props);
		for (String line : new String[] { "debug=verbose", "sliceSize=2", "bufferSize=32", "maxVolumeSize=4096", "timeTolerance=0", "progressBarStep=10", "openedTabs=/a.job;/b.job" }) {
			assertTrue(line, text.contains("\n" + line + "\n"));
		}

		// a file that cannot be read whole is not rewritten
		String broken = "timeTolerance=25\nfilter=\\u00zz\nsliceSize=2\n";
		Files.write(props.toPath(), broken.getBytes(StandardCharsets.UTF_8));
		Main.settings = new Settings();
		Main.settings.load();
		// The text must be byte-for-byte what was written, so a partial read never replaces the
		// user's file.
		assertEquals(broken, CliJobsTest.read(props));
	}

	@Test
	public void shadowPathsAndFailedCopies() throws Exception {
		String device = "\\\\?\\GLOBALROOT\\Device\\HarddiskVolumeShadowCopy1";
		Job.config.get().shadowDevice = device;
		// The drive prefix "C:" is replaced by the shadow device path, so "C:\data" becomes the
		// device followed by "\data".
		assertEquals(device + "\\data", FileIO.real2shadow("C:\\data"));
		// closing the target flushes into a full device
		File small = tmp.newFile("small.txt");
		Files.write(small.toPath(), "small".getBytes(StandardCharsets.UTF_8));
		// On Linux, /dev/full opens but every write fails for lack of space, so copyFile must
		// report failure instead of throwing.
		assertFalse(FileIO.copyFile(small, new File("/dev/full")).success);
	}
}
