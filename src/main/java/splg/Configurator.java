package splg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Findet die Definition und die Spitalliste eines Releases in den gesetzten Quellen. Eine Quelle
 * ist ein Ordner oder eine einzelne Datei; gelesen werden ihre .scm- und .dat-Dateien.
 */
public class Configurator {

	private File definitions;
	private File spitallisten;

	public static Configurator create() {
		return new Configurator();
	}

	public Configurator withDefinitionsDir(File dir) {
		definitions = dir;
		return this;
	}

	public Configurator withSpitallistenDir(File dir) {
		spitallisten = dir;
		return this;
	}

	public void clearDefinitions() {
		definitions = null;
	}

	public void clearSpitallisten() {
		spitallisten = null;
	}

	/**
	 * The first definition by file name whose bereich and year match and whose def-version has
	 * exactly {@code extra} after the year ("A_2024_x_y" for extra "x_y", "A_2024" for "").
	 */
	public Optional<SplgDefinition> findDefinition(Bereich bereich, int year, String extra) throws IOException {
		for (File f : files(definitions)) {
			SplgDefinition def = SplgDefinition.load(f);
			String[] parts = def.defVersion.split("_");
			String rest = String.join("_", Arrays.copyOfRange(parts, Math.min(2, parts.length), parts.length));
			if (def.getBereich() == bereich && def.getYear() == year && rest.equals(extra)) {
				return Optional.of(def);
			}
		}
		return Optional.empty();
	}

	/**
	 * The last Spitalliste by file name whose base name, its listversion, starts with
	 * {@code <letter>_<year>} and then {@code _<extra>} when extra is given; an empty list if none.
	 */
	public Spitalliste findSpitallisten(Bereich bereich, int year, String extra) throws IOException {
		String prefix = bereich.name().charAt(0) + "_" + year + (extra.isEmpty() ? "" : "_" + extra);
		File found = null;
		for (File f : files(spitallisten)) {
			if (baseName(f).startsWith(prefix)) {
				found = f;
			}
		}
		if (found == null) {
			return new Spitalliste();
		}
		return Spitalliste.fromScm(Spitalliste.load(found).scmSource, baseName(found), year);
	}

	/** The .scm and .dat files of a source, sorted by name; a single file stands alone. */
	private static List<File> files(File source) {
		List<File> out = new ArrayList<>();
		File[] all = source == null ? null : source.isDirectory() ? source.listFiles() : new File[] { source };
		if (all == null) {
			return out;
		}
		Arrays.sort(all);
		for (File f : all) {
			String name = f.getName().toLowerCase();
			if (f.isFile() && (name.endsWith(".scm") || name.endsWith(".dat"))) {
				out.add(f);
			}
		}
		return out;
	}

	private static String baseName(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}
}
