/*
 * Runs Main.main with standard output captured and compares the text. The version command prints
 * Version.get(), and help and no arguments print the same usage text. The version's three dotted
 * numbers match the major, minor and build getters.
 */
package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MainTest {

	/**
	 * System.out is restored in finally, so a main that throws does not leave later tests writing
	 * into the buffer.
	 */
	private static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Main.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	@Test
	void versionPrintsTheBuildsVersionAndHelpTheUsage() throws Exception {
		assertEquals(Version.get(), run("version").trim());
		assertTrue(Version.get().matches("\\d+\\.\\d+\\.\\d+"), Version.get());
		assertTrue(run("help").startsWith("splg-grouper.jar <cmd>"));
		assertEquals(run("help"), run());
	}

	@Test
	void versionPartsAreTheDottedNumbers() {
		String[] parts = Version.get().split("\\.");
		assertEquals(Integer.parseInt(parts[0]), Version.getMajor());
		assertEquals(Integer.parseInt(parts[1]), Version.getMinor());
		assertEquals(Integer.parseInt(parts[2]), Version.getBuild());
	}
}
