/*
 * Checks that a licence refuses in each way one can be built without a valid key: from a missing
 * file, and from reader text whose code does not verify. The last test covers how a licence file
 * is picked out of a folder.
 */
package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Only refusals: no valid licence is made here. */
class GrouperLicenseTest {

	@TempDir
	Path dir;

	/**
	 * A refused licence fails the version check for the current major version and the Akutsomatik
	 * module check. check() throws IllegalStateException with a message naming that major version.
	 */
	private static void assertRefused(GrouperLicense lic) {
		assertFalse(lic.isValid(Version.getMajor()));
		assertFalse(lic.isModuleValid(GrouperLicenseModule.Grouper_Akutsomatik));
		IllegalStateException e = assertThrows(IllegalStateException.class,
				() -> lic.check(Version.getMajor(), Bereich.Akutsomatik, SplgDefinition.fromScm("(def-version A_2024)")));
		assertEquals("License not valid for grouper " + Version.getMajor(), e.getMessage());
	}

	@Test
	void missingFileIsRefused() {
		// A missing file gives an empty licence code and text rather than an exception.
		GrouperLicense lic = new GrouperLicense(dir.resolve("license.txt").toFile());
		assertEquals("", lic.getLicensecode());
		assertEquals("", lic.toString());
		assertRefused(lic);
	}

	@Test
	void codeThatDoesNotMatchIsRefused() {
		// The licensee and the version 99 are read from the first two lines even though the key
		// line then fails.
		GrouperLicense lic = new GrouperLicense(new StringReader("Spital Muster\n99 Entwicklerlizenz\n"
				+ "2026-12-01 00:00:00\n0000-0000-0000-0000-0000-0000-0000-0000-0000-0000\nModules:\nGrouper_Akutsomatik\n"));
		assertEquals("Spital Muster", lic.getLicensee());
		assertEquals(99, lic.getVersion());
		assertRefused(lic);
	}

	@Test
	void getLicFileFindsLicenseTxtInAFolder() throws IOException {
		// notes.txt alone gives null. License_Spital.TXT is found despite its upper-case
		// extension. Passing that file itself instead of a folder gives null.
		Files.writeString(dir.resolve("notes.txt"), "x");
		assertNull(GrouperLicense.getLicFile(dir.toFile()));
		File lic = Files.writeString(dir.resolve("License_Spital.TXT"), "x").toFile();
		assertEquals(lic, GrouperLicense.getLicFile(dir.toFile()));
		assertNull(GrouperLicense.getLicFile(lic));
	}
}
