/*
 * Checks how Configurator finds definitions and Spitallisten in a JUnit temporary folder. Each
 * test writes source files there, plain or gzip-compressed, then asks for releases by Bereich,
 * year and extra suffix. The definition lookup needs the version to match exactly after the year.
 * The list lookup matches a name prefix and keeps the last file in name order. Clearing a source
 * makes every later lookup come back empty.
 */
package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfiguratorTest {

	@TempDir
	Path dir;

	private File write(String name, String text) throws IOException {
		return Files.writeString(dir.resolve(name), text).toFile();
	}

	/**
	 * Closing the stream in try-with-resources writes the gzip trailer before the file is read
	 * back.
	 */
	private File writeGzip(String name, String text) throws IOException {
		File f = dir.resolve(name).toFile();
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(f.toPath()))) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	@Test
	void loadReadsPlainAndGzippedDefinitions() throws IOException {
		// The leading semicolon line is a Scheme comment; P_2023 is expected to yield year 2023
		// and area Psychiatrie.
		SplgDefinition scm = SplgDefinition.load(write("p.scm", "; Psychiatrie\n(def-version P_2023)\n(base-version P_2022)\n(lg BP)"));
		assertEquals("P_2023", scm.defVersion);
		assertEquals("P_2022", scm.baseVersion);
		assertEquals(2023, scm.getYear());
		assertEquals(Bereich.Psychiatrie, scm.getBereich());
		SplgDefinition dat = SplgDefinition.load(writeGzip("r.dat", "(def-version R_2024_x)\n(lg BP)"));
		assertEquals("R_2024_x", dat.defVersion);
		assertEquals(2024, dat.getYear());
		assertEquals(Bereich.Rehabilitation, dat.getBereich());
		// scmSource holds the decompressed text, so the gzip layer is gone before anything reads
		// it.
		assertEquals("(def-version R_2024_x)\n(lg BP)", dat.scmSource);
	}

	@Test
	void findDefinitionMatchesBereichYearAndExactlyTheExtra() throws IOException {
		// Four sources: a.scm is A_2024 with extra x, the gzipped b.dat is plain A_2024, c.scm
		// belongs to another area, and d.txt is skipped for its extension.
		write("a.scm", "(def-version A_2024_x)");
		writeGzip("b.dat", "(def-version A_2024)");
		write("c.scm", "(def-version P_2024)");
		write("d.txt", "(def-version A_2025)");
		Configurator c = Configurator.create().withDefinitionsDir(dir.toFile());
		// Trace for extra "": a.scm splits into [A, 2024, x], so its rest is "x", not "". The next
		// file in name order, b.dat, gives A_2024 with rest "" and is returned.
		assertEquals("A_2024", c.findDefinition(Bereich.Akutsomatik, 2024, "").get().defVersion);
		assertEquals("A_2024_x", c.findDefinition(Bereich.Akutsomatik, 2024, "x").get().defVersion);
		assertEquals("P_2024", c.findDefinition(Bereich.Psychiatrie, 2024, "").get().defVersion);
		// No file has rest "y", and d.txt's A_2025 is never read, so both of these lookups are
		// empty.
		assertFalse(c.findDefinition(Bereich.Akutsomatik, 2024, "y").isPresent());
		assertFalse(c.findDefinition(Bereich.Akutsomatik, 2025, "").isPresent());
		assertFalse(c.findDefinition(Bereich.Rehabilitation, 2024, "").isPresent());
		// With a single file as the source, only a.scm is read, so plain A_2024 is no longer
		// found.
		c.withDefinitionsDir(dir.resolve("a.scm").toFile());
		assertFalse(c.findDefinition(Bereich.Akutsomatik, 2024, "").isPresent());
		assertEquals("A_2024_x", c.findDefinition(Bereich.Akutsomatik, 2024, "x").get().defVersion);
		// With the source cleared, files(null) lists nothing and the lookup is empty.
		c.clearDefinitions();
		assertFalse(c.findDefinition(Bereich.Akutsomatik, 2024, "x").isPresent());
	}

	@Test
	void findSpitallistenTakesTheLastFileByNameOfTheListversion() throws IOException {
		write("A_2024_1.scm", "((\"1\" \"BP\"))");
		write("A_2024_2.scm", "((\"2\" \"BP\"))");
		write("A_2023_9.scm", "((\"3\" \"BP\"))");
		write("P_2024_9.scm", "((\"4\" \"BP\"))");
		Configurator c = Configurator.create().withSpitallistenDir(dir.toFile());
		// Sorted names are A_2023_9, A_2024_1, A_2024_2 and P_2024_9. The prefix "A_2024" matches
		// the middle two, and the loop overwrites found, so the later A_2024_2 wins.
		Spitalliste sl = c.findSpitallisten(Bereich.Akutsomatik, 2024, "");
		assertEquals("A_2024_2", sl.listversion);
		assertEquals("((\"2\" \"BP\"))", sl.scmSource);
		// The year comes from the lookup's argument passed to fromScm, not from the file.
		assertEquals(2024, sl.year);
		// Extra "1" makes the prefix "A_2024_1"; being a prefix test, it would also accept a file
		// named A_2024_10.
		assertEquals("A_2024_1", c.findSpitallisten(Bereich.Akutsomatik, 2024, "1").listversion);
		// No file starts with R_2024, so the empty Spitalliste comes back, with listversion "" and
		// scmSource "#f".
		Spitalliste none = c.findSpitallisten(Bereich.Rehabilitation, 2024, "");
		assertEquals("", none.listversion);
		assertEquals("#f", none.scmSource);
		c.clearSpitallisten();
		assertEquals("", c.findSpitallisten(Bereich.Akutsomatik, 2024, "").listversion);
	}
}
