/*
 * Reads the first line of a classpath resource as the version string, returning "---" when the
 * resource is missing, empty or unreadable. The numeric accessors split that string on dots and
 * return one indexed part, or 0 for "---". Every call rereads the resource.
 */
package splg;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class Version {

    public static String get() {
        try (InputStream in = Version.class.getResourceAsStream("/splg-grouper-version.txt")) {
            if (in == null) return "---";

            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = br.readLine();
            if (line != null) {
                return line;
            }
        } catch (Exception e) {
            // Ignorieren
        }
        return "---";
    }

    public static int getMajor() {
        return getPart(0);
    }

    public static int getMinor() {
        return getPart(1);
    }

    public static int getBuild() {
        return getPart(2);
    }

    private static int getPart(int part) {
        if ((part < 0) || (part > 2)) {
            throw new IllegalStateException("part must be between 0 and 2");
        }
        String version = get();
        if (version.equals("---")) {
            return 0;
        }
        // Pattern.quote is needed because split takes a regex in which a bare dot matches any
        // character; "1.4.12" gives major 1, minor 4 and build 12.
        return Integer.parseInt(version.split(Pattern.quote("."))[part]);
    }

}
