/*
 * Reads an SCM definition text from a string, a file or a reader, and pulls the def-version and
 * base-version tokens out of it with regular expressions. load(File) picks gzip decoding by file
 * suffix, load(Reader) drains the whole stream into one string, and fromScm stores that string and
 * parses the header once. The year and area accessors only read the fields that this single parse
 * has set.
 */
package splg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Parst den SCM-Header (def-version, base-version). Akzeptiert sowohl rohe
 * SCM-Quelltexte als auch gzip-komprimierte DAT-Dateien.
 */
public class SplgDefinition {

    public String defVersion = "";
    public String baseVersion = "";
    private int year = 0;

    private static final Pattern DEF_VERSION = Pattern.compile("\\(\\s*def-version\\s+([A-Za-z0-9_]+)");
    private static final Pattern BASE_VERSION = Pattern.compile("\\(\\s*base-version\\s+([A-Za-z0-9_]+)");

    public static SplgDefinition fromScm(String source) {
        SplgDefinition d = new SplgDefinition();
        // scmSource must be set before parseHeader runs, because both patterns match against it.
        d.scmSource = source;
        d.parseHeader();
        return d;
    }

    /**
     * Laedt eine Datei; Dateien mit der Endung .dat werden als gzip entpackt.
     */
    public static SplgDefinition load(File file) throws IOException {
        // The suffix check ignores case, so ".DAT" is unpacked too; any other name is read as
        // plain UTF-8 text.
        boolean gzipped = file.getName().toLowerCase().endsWith(".dat");
        try (Reader reader = new InputStreamReader(
                gzipped ? new GZIPInputStream(new FileInputStream(file))
                        : new FileInputStream(file),
                StandardCharsets.UTF_8)) {
            return load(reader);
        }
    }

    public static SplgDefinition load(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(reader);
        char[] buf = new char[8192];
        int n;
        // Reads in 8192-char chunks until end of stream, so the whole source is held in memory.
        while ((n = br.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        return fromScm(sb.toString());
    }

    private void parseHeader() {
        Matcher m = DEF_VERSION.matcher(scmSource);
        // Only the first match counts; without one the field keeps its empty default.
        if (m.find()) {
            defVersion = m.group(1);
        }
        m = BASE_VERSION.matcher(scmSource);
        if (m.find()) {
            baseVersion = m.group(1);
        }
        // Der zweite durch '_' getrennte Teil der def-version ist das Jahr
        String[] parts = defVersion.split("_");
        // For example, "A_2024_1" gives year 2024, a version without '_' leaves year at 0, and
        // "A_x" falls into the catch and also gives 0.
        if (parts.length >= 2) {
            try {
                year = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                year = 0;
            }
        }
    }

    public int getYear() {
        return year;
    }

    public Bereich getBereich() {
        if (defVersion.startsWith("A")) {
            return Bereich.Akutsomatik;
        }
        if (defVersion.startsWith("P")) {
            return Bereich.Psychiatrie;
        }
        if (defVersion.startsWith("R")) {
            return Bereich.Rehabilitation;
        }
        // An empty def-version or any other leading letter falls back to Akutsomatik.
        return Bereich.Akutsomatik;
    }

    public String scmSource = "";
}
