/*
 * Holds a list definition as raw Scheme source text with its version and year; the source is kept
 * unparsed, and "#f" stands in when none is given.
 */
package splg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class Spitalliste {
	public String scmSource = "#f";
	public String listversion = "";
	/** The year this list covers; 0 when not set. */
	public int year = 0;

	public static Spitalliste fromScm(String scmSource, String listversion, int year) {
		Spitalliste s = new Spitalliste();
		s.scmSource = scmSource;
		s.listversion = listversion;
		s.year = year;
		return s;
	}

	public static Spitalliste load(File file) throws IOException {
		// Names ending in ".dat", in any case, are read through gzip; all others as plain UTF-8
		// text.
		boolean dat = file.getName().toLowerCase().endsWith(".dat");
		try(Reader reader = new InputStreamReader(dat ? new GZIPInputStream(new FileInputStream(file)) : new FileInputStream(file), StandardCharsets.UTF_8)) {
		    return load(reader);
		}
	}

	/**
	 * Reads the whole reader into scmSource; listversion and year keep their defaults. The caller
	 * closes the reader, as the file overload does.
	 */
	public static Spitalliste load(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader buf = new BufferedReader(reader);
		char[] buffer = new char[8192];
		int n;
		while ((n = buf.read(buffer)) != -1) {
			sb.append(buffer, 0, n);
		}

		Spitalliste s = new Spitalliste();
		s.scmSource = sb.toString();
		return s;
	}
}
