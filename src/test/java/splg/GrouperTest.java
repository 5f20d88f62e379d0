/*
 * Drives Grouper end to end with a licence file that does not exist, so setRelease and group throw
 * the licence refusal. Testcase rendering still runs on the configuration that setRelease built
 * before refusing. Each test starts from defs/A_2024.scm, holding SchemeEngineTest's rule set, and
 * sls/A_2024_1.scm, holding a one-hospital list. The tests cover testcase text and files, inline
 * Spitallisten added and cleared, refused release names, and the config cache.
 */
package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Grouper with a missing licence: setRelease resolves and builds the config, then the licence
 * refuses; rendering runs behind that refusal. No licence key is made.
 */
class GrouperTest {

	/**
	 * One hospital, burnr 12, with lg codes BP and HER1.1; fall() uses the same burnr, so this
	 * list applies to it.
	 */
	static final String SL = "((\"12\" \"BP\" \"HER1.1\"))";

	@TempDir
	Path dir;
	Grouper grouper;

	@BeforeEach
	void setUp() throws IOException {
		Files.createDirectories(dir.resolve("defs"));
		Files.createDirectories(dir.resolve("sls"));
		Files.writeString(dir.resolve("defs/A_2024.scm"), SchemeEngineTest.DEF);
		Files.writeString(dir.resolve("sls/A_2024_1.scm"), SL);
		grouper = Grouper.create(dir.resolve("license.txt").toFile());
		grouper.setDefdir(dir.resolve("defs").toFile());
		grouper.setSldir(dir.resolve("sls").toFile());
	}

	/**
	 * Asserts the exact refusal message, which carries the current major version.
	 */
	static void assertLicenceRefuses(ThrowingRunnable call) {
		IllegalStateException e = assertThrows(IllegalStateException.class, call::run);
		assertEquals("License not valid for grouper " + Version.getMajor(), e.getMessage());
	}

	/**
	 * Lets the lambdas throw checked exceptions; call::run adapts one to assertThrows' Executable.
	 */
	interface ThrowingRunnable {
		void run() throws Exception;
	}

	/**
	 * The case every test groups: burnr 12, one I210 diagnosis, and a 36.10 treatment by operator
	 * g1 with funktion 1.
	 */
	static Falldaten fall() {
		Falldaten fall = new Falldaten();
		fall.burnr = "12";
		fall.fallid = "7";
		fall.austritt = "20240315";
		FalldatenDiagnose d = new FalldatenDiagnose();
		d.code = "I210";
		fall.diagnosen.add(d);
		FalldatenBehandlung b = new FalldatenBehandlung();
		b.code = "36.10";
		FalldatenOperateur o = new FalldatenOperateur();
		o.gln = "g1";
		o.funktion = "1";
		b.operateure.add(o);
		fall.behandlungen.add(b);
		return fall;
	}

	@Test
	void testcaseOfAResolvedReleaseBehindTheRefusedLicence() throws IOException {
		// The refusal comes after the release is resolved and its config built, which is why
		// getTestcase below still works.
		assertLicenceRefuses(() -> grouper.setRelease("A_2024"));
		assertLicenceRefuses(() -> grouper.group(fall()));
		String tc = grouper.getTestcase(fall());
		// The header carries version, release, an empty kanton and no inline lists; producing it
		// needs no valid licence.
		assertTrue(tc.startsWith("(testcase\n (version \"" + Version.get() + "\")\n (release \"A_2024\")\n (kanton \"\")\n (spitallisten)\n"), tc);
		assertTrue(tc.contains(" (case (burnr \"12\") (fallid \"7\") (austritt \"20240315\") (diagnose \"I210,,\") "
				+ "(behandlung \"36.10,,,\") (op \"g1,1,\"))\n"), tc);
		// I210 starts with I21 and 36.10 with 36, so HER1.1 matches; HER1 matches on I2, and BP
		// has no conditions. KAR1 needs 37.2, GEF1 needs 39 and NEO1 needs C, and the case has
		// none of these.
		assertTrue(tc.contains(" (result (splg \"HER1.1\") (splg-raw \"HER1.1\") (lgs \"HER1.1\" \"HER1\" \"BP\")"), tc);
		// HER1.1 is the mfzo rule whose proc clause matched 36.10, so g1, with funktion 1, gets
		// 1.0, as in SchemeEngineTest.
		assertTrue(tc.contains("(points (\"g1\" \"HER1.1\" 1.0))"), tc);
		assertTrue(tc.contains("(defversion \"A_2024\") (slversion \"A_2024_1\")))\n"), tc);
		// The log form appends the engine's match lines. "not covered: HER1" fits a list that
		// holds HER1.1 and BP but not HER1.
		String withLog = grouper.getTestcaseWithLog(fall(), null);
		assertTrue(withLog.endsWith(" (log \"lg HER1.1 matched: (diag \\\"I21\\\") (proc \\\"36\\\")\" "
				+ "\"lg HER1 matched: (diag \\\"I2\\\" \\\"I3\\\")\" \"lg BP matched (no conditions)\" \"not covered: HER1\"))\n"), withLog);

		// The {burnr}, {fallid} and {release} placeholders are filled from the case and release,
		// giving 12_7_A_2024.txt with the same text as getTestcase.
		grouper.writeTestcase(fall(), dir.resolve("{burnr}_{fallid}_{release}.txt").toString());
		assertEquals(tc, Files.readString(dir.resolve("12_7_A_2024.txt")));

		// A second grouper is given the same config directly through setConfig, without the
		// folders. It is refused the same way yet renders the identical testcase.
		Grouper direct = Grouper.create(dir.resolve("license.txt").toFile());
		assertLicenceRefuses(() -> direct.setConfig(Bereich.Akutsomatik, SplgDefinition.fromScm(SchemeEngineTest.DEF),
				Spitalliste.fromScm(SL, "A_2024_1", 2024)));
		assertEquals(tc, direct.getTestcase(fall()));
	}

	@Test
	void addSpitallisteReachesTheEngineUntilClearSpitallisten() throws ParseException {
		assertLicenceRefuses(() -> grouper.setRelease("A_2024"));
		// Without inline lists, the file list's codes decide: lactrl 2, with HER1 uncovered.
		assertTrue(grouper.getTestcase(fall()).contains("(slst 1) (lactrl 2) (lactrlcodes \"HER1\")"));
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
		// Adds an active inline list for hospital 12, joined with or, that holds HER1 for a span
		// containing the case's exit date.
		grouper.addSpitalliste("A_2024", "12", "v7", "20240101", true, "or",
				List.of(new LA("HER1", f.parse("01.03.2024"), f.parse("31.03.2024"))));
		String tc = grouper.getTestcase(fall());
		// The arguments after the release render in order, true as 1, followed by the release year
		// 2024 and HER1's span as day-month pairs.
		assertTrue(tc.contains(" (spitallisten \"12,v7,20240101,1,or,2024,HER1:0103:3103\")\n"), tc);
		// With HER1 now covered through the or-joined list, lactrl drops to 1, and the notes name
		// the list version and start.
		assertTrue(tc.contains("(slst 1) (lactrl 1) (lactrlcodes) (year-shift-delta 0) (notes \"Spitalliste v7 20240101\")"), tc);
		grouper.addSpitalliste("A_2024", "12", "v8", "", true, "", "BP");
		// An active list with an empty join replaces the codes and leaves only BP, so HER1.1 and
		// HER1 are both reported.
		assertTrue(grouper.getTestcase(fall()).contains("(lactrl 2) (lactrlcodes \"HER1.1\" \"HER1\")"));
		grouper.clearSpitallisten();
		tc = grouper.getTestcase(fall());
		// clearSpitallisten drops the inline lists, restoring the file list's outcome and empty
		// notes.
		assertTrue(tc.contains(" (spitallisten)\n") && tc.contains("(lactrl 2) (lactrlcodes \"HER1\") (year-shift-delta 0) (notes \"\")"), tc);
	}

	@Test
	void unknownReleasesAreRefused() {
		// X_2024 and A_20x4 fail with the bare message. A_2025 has a valid form, but no definition
		// file matches it.
		assertEquals("Invalid release X_2024", assertThrows(IllegalStateException.class,
				() -> grouper.setRelease("X_2024")).getMessage());
		assertEquals("Invalid release A_20x4", assertThrows(IllegalStateException.class,
				() -> grouper.setRelease("A_20x4")).getMessage());
		assertEquals("Invalid release A_2025, no def found", assertThrows(IllegalStateException.class,
				() -> grouper.setRelease("A_2025")).getMessage());
		// No release was ever set successfully on this grouper, so getTestcase has no config and
		// throws as well.
		assertThrows(IllegalStateException.class, () -> grouper.getTestcase(fall()));
	}

	@Test
	void theSameReleaseBuildsOneConfigUntilTheCacheIsCleared() {
		// A cache size of 0 is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> grouper.setCacheSize(0));
		assertLicenceRefuses(() -> grouper.setRelease("A_2024"));
		assertLicenceRefuses(() -> grouper.setRelease("A_2024"));
		// The repeated setRelease of A_2024 reuses the cached config, so only one was built; after
		// clearCache the same release builds a second.
		assertEquals(1, grouper.configsBuilt());
		grouper.clearCache();
		assertLicenceRefuses(() -> grouper.setRelease("A_2024"));
		assertEquals(2, grouper.configsBuilt());
	}
}
