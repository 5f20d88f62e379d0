/*
 * Resolves a release or a directly supplied definition and Spitalliste into Scheme source,
 * compiles it together with the bundled hospital list and any custom Spitallisten into an engine
 * configuration, and uses that configuration to group cases and render testcases. Release sources
 * and compiled configurations sit in two bounded LRU caches that share one size limit. A release
 * or config must be set before grouping. The held configuration is rebuilt lazily when custom
 * Spitallisten for the active scope change. Per-query filters are pushed onto the configuration
 * object before every engine call. The license is checked after each configuration change and
 * again on every grouping.
 */
package splg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Groups cases with the {@link SchemeEngine}: the definition, the Spitalliste and the hospital list
 * are compiled into one opaque Scheme configuration, which is then used for grouping and for
 * rendering testcases. The license is checked via {@link GrouperLicense}.
 */
public class Grouper {

	private final GrouperLicense lic;
	private final Configurator configurator;
	private final SchemeEngine engine;

	/**
	 * Set by setRelease from the release string; setConfig sets bereich and release but leaves
	 * year untouched.
	 */
	private Bereich bereich;
	private int year;
	private String release;
	private SplgDefinition def;
	/**
	 * Never null, so an empty string stands for no override; it is pushed to the engine before
	 * each query and also passed into rendered testcases.
	 */
	private String kantonOverride = "";
	private boolean yearShift = false;
	private boolean simpleLc = false;

	/** Scheme source of the active definition. */
	private String defScm;
	/** Scheme source of the active Spitalliste ({@code #f} when none is loaded). */
	private String slScm = "#f";
	/** SL version handed to the engine; {@code none} when the Spitalliste carries no listversion. */
	private String slVersionStr = "none";

	/**
	 * Custom Spitallisten per scope ({@code <bereich>_<defyear>}), keyed by their head
	 * ({@code burnr,versionsid,vd,active,operator}) and stored as an engine-ready comma-joined spec.
	 */
	private final Map<String, Map<String, String>> customSls = new LinkedHashMap<>();

	/** Last case grouped (for {@code getDetailsLog}); {@code null} until {@link #group(Falldaten)} runs. */
	private Falldaten lastFall;

	/** Grouper version written into rendered testcases. */
	private final String grouperVersion = Version.get();

	/** Default bound on cached compiled configs and resolved release sources. */
	public static final int DEFAULT_CACHE_SIZE = 4;
	/**
	 * Read by removeEldestEntry on every put, so a new bound applies to both caches; setCacheSize
	 * also trims them at once.
	 */
	private int cacheSize = DEFAULT_CACHE_SIZE;

	/** Resolved sources of a release. */
	private static final class Sources {
		/**
		 * Holds the four values that setRelease copies into the matching fields, so a cache hit
		 * skips all configurator lookups.
		 */
		final SplgDefinition def;
		final String defScm;
		final String slScm;
		final String slVersionStr;
		Sources(SplgDefinition def, String defScm, String slScm, String slVersionStr) {
			this.def = def;
			this.defScm = defScm;
			this.slScm = slScm;
			this.slVersionStr = slVersionStr;
		}
	}
	/** Access-order LRU map bounded at {@link #cacheSize}. */
	private <V> Map<String, V> lru() {
		// The third argument true gives access order, so get moves an entry to the tail and the
		// eldest entry is the least recently used one.
		return new LinkedHashMap<String, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
				// Evaluated after each put: with cacheSize 4, inserting a fifth distinct key
				// evicts the entry accessed longest ago.
				return size() > cacheSize;
			}
		};
	}
	/**
	 * Keyed by the full release string, including any components after the year.
	 */
	private final Map<String, Sources> releaseCache = lru();

	/** The compiled Scheme configuration used for grouping. */
	private Object cfg;
	/** The custom-SL set baked into {@link #cfg} changed since it was built; rebuilt lazily by {@link #currentCfg()}. */
	private boolean cfgStale;
	/** Engine cfg builds since construction (cache misses). */
	private int configsBuilt;
	/** Bounded LRU cache of compiled Scheme configs, keyed by versions, custom SLs and source hashes. */
	private final Map<String, Object> cfgCache = lru();

	/**
	 * Private; the create factories are the only entry points, and each grouper owns its own
	 * engine.
	 */
	private Grouper(GrouperLicense lic, Configurator configurator) {
		this.lic = lic;
		this.configurator = configurator;
		this.engine = new SchemeEngine();
	}

	public static Grouper create(File lic) throws IOException {
		return new Grouper(new GrouperLicense(lic), Configurator.create());
	}

	/** Creates a grouper with an injected license and configurator. */
	static Grouper create(GrouperLicense license, Configurator configurator) throws IOException {
		return new Grouper(license, configurator);
	}

	/** Sets the definitions directory and drops the resolved release sources. */
	public void setDefdir(File d) {
		// Only the release cache is cleared: its Sources were resolved against the old location,
		// while cfgCache keys embed source hashes and so stay valid.
		configurator.withDefinitionsDir(required(d, "defdir"));
		releaseCache.clear();
	}

	/** Sets the Spitallisten directory and drops the resolved release sources. */
	public void setSldir(File d) {
		configurator.withSpitallistenDir(required(d, "sldir"));
		releaseCache.clear();
	}

	/** Sets the definitions source to a single file and drops the resolved release sources. */
	public void setDeffile(File f) {
		configurator.withDefinitionsDir(required(f, "deffile"));
		releaseCache.clear();
	}

	/** Sets the Spitallisten source to a single file and drops the resolved release sources. */
	public void setSlfile(File f) {
		configurator.withSpitallistenDir(required(f, "slfile"));
		releaseCache.clear();
	}

	/** Drop all per-release and compiled-config caches. */
	public void clearCache() {
		// The cfg currently held is not reset, so grouping keeps using it until the next
		// setRelease, setConfig or stale rebuild.
		cfgCache.clear();
		releaseCache.clear();
	}

	/** Drop the caches and clear the configurator's definitions. */
	public void clearDefinitions() {
		clearCache();
		configurator.clearDefinitions();
	}

	/** Drop the caches and custom SLs and clear the configurator's Spitallisten. */
	public void clearSpitallisten() {
		clearCache();
		// Marks the cfg stale only when custom Spitallisten were actually dropped, so clearing an
		// empty set forces no rebuild.
		if (!customSls.isEmpty()) {
			cfgStale = true;
		}
		customSls.clear();
		configurator.clearSpitallisten();
	}

	/**
	 * Bound the cached entries — compiled configs and resolved release sources — to {@code n}
	 * (default {@link #DEFAULT_CACHE_SIZE}). Shrinking evicts immediately down to {@code n}.
	 */
	public void setCacheSize(int n) {
		// A bound below 1 is rejected because removeEldestEntry would then evict every entry right
		// after it is inserted.
		if (n < 1) {
			throw new IllegalArgumentException("cacheSize must be at least 1");
		}
		cacheSize = n;
		trim(cfgCache);
		trim(releaseCache);
	}

	/** Effective cache bound (default {@link #DEFAULT_CACHE_SIZE}). */
	public int getCacheSize() {
		return cacheSize;
	}

	/**
	 * The key iterator of an access-ordered map yields the least recently used keys first, so
	 * removing through it evicts in LRU order until the size fits.
	 */
	private void trim(Map<String, ?> m) {
		Iterator<String> it = m.keySet().iterator();
		while (m.size() > cacheSize && it.hasNext()) {
			it.next();
			it.remove();
		}
	}

	public void setKantonOverride(String kanton) {
		// A null kanton is stored as an empty string, so the engine always receives a non-null
		// value.
		kantonOverride = kanton == null ? "" : kanton;
	}

	public void setYearShift(boolean active) {
		yearShift = active;
	}

	public boolean isYearShift() {
		return yearShift;
	}

	public void setSimpleLc(boolean active) {
		simpleLc = active;
	}

	public boolean isSimpleLc() {
		return simpleLc;
	}

	/**
	 * Example: "A_2024" gives parts ["A","2024"], Akutsomatik, year 2024 and extra "".
	 * "P_2023_x_y" gives Psychiatrie, year 2023 and extra "x_y".
	 */
	public void setRelease(String release) throws IOException {
		required(release, "release");
		this.release = release;
		String[] parts = release.split("_");
		this.bereich = bereichOf(release, parts);

		try {
			// A release without a second component parses "", which throws NumberFormatException
			// and is reported as an invalid release.
			this.year = Integer.parseInt(parts.length > 1 ? parts[1] : "");
		} catch (NumberFormatException e) {
			throw new IllegalStateException("Invalid release " + release);
		}

		// Rejoins every component after the year with underscores; these select a variant
		// definition in the configurator.
		String extra = String.join("_", Arrays.copyOfRange(parts, Math.min(2, parts.length), parts.length));

		// A hit also refreshes this release's LRU position.
		Sources cached = releaseCache.get(release);
		if (cached == null) {
			SplgDefinition newDef;
			try {
				// An empty Optional is turned into NoSuchElementException and then rethrown as
				// IllegalStateException naming the release.
				newDef = configurator.findDefinition(bereich, year, extra)
						.orElseThrow(NoSuchElementException::new);
			} catch (NoSuchElementException e) {
				throw new IllegalStateException("Invalid release " + release + ", no def found");
			}
			Spitalliste newSl;
			// Only a release without extra components loads the default Spitalliste.
			if (extra.isEmpty()) {
				newSl = configurator.findSpitallisten(bereich, year, "");
			} else {
				// With extra components a fresh Spitalliste is used, so its scmSource and
				// listversion feed the engine instead of a configured list.
				newSl = new Spitalliste();
			}
			cached = new Sources(newDef, newDef.scmSource, newSl.scmSource, slVersionOf(newSl));
			releaseCache.put(release, cached);
		}
		// Fields are replaced before buildCfg and the license check, so a failing check leaves the
		// new release and cfg in place.
		def = cached.def;
		defScm = cached.defScm;
		slScm = cached.slScm;
		slVersionStr = cached.slVersionStr;
		buildCfg();
		lic.check(Version.getMajor(), bereich, def);
	}

	/** Use a given definition and Spitalliste directly, without resolving them through the configurator. */
	public void setConfig(Bereich b, SplgDefinition d, Spitalliste sl) {
		required(b, "bereich");
		required(d, "def");
		required(sl, "sl");
		bereich = b;
		def = d; // key the engine cfg by the label taken from the supplied definition
		// release takes the definition's version label; later it fills the {release} path token
		// and is written into testcases.
		release = d.defVersion;
		defScm = d.scmSource;
		slScm = sl.scmSource;
		slVersionStr = slVersionOf(sl);
		buildCfg();
		lic.check(Version.getMajor(), bereich, def);
	}

	/** Compile (or fetch the cached) Scheme configuration for the current definition, Spitalliste and custom SLs. */
	private void buildCfg() {
		// Custom Spitallisten are part of the key, so adding one changes the key and forces a
		// fresh compile on the next rebuild.
		List<String> slArgs = currentCustomSls();
		// Cache key: version labels, custom SLs and a hash of each source.
		String key = def.defVersion + "|" + slVersionStr + "|" + String.join(";", slArgs)
				+ "|d" + defScm.hashCode() + "|s" + slScm.hashCode();
		Object built = cfgCache.get(key);
		if (built == null) {
			// Clearing cfg first means that if makeConfig throws, currentCfg finds null and
			// retries instead of grouping with the previous configuration.
			cfg = null;
			built = engine.makeConfig(def.defVersion, slVersionStr, defScm, "", slScm, HOSPITALS, slArgs);
			configsBuilt++;
			cfgCache.put(key, built);
		}
		cfg = built;
		// Any pending invalidation is satisfied by this build, whether it came from the cache or
		// from the engine.
		cfgStale = false;
	}

	/** The cfg for the current def and SLs, rebuilt if missing or invalidated. */
	private Object currentCfg() {
		// def is null until setRelease or setConfig succeeds, so this guards group, rendering and
		// the details log.
		if (def == null) {
			throw new IllegalStateException("No config set (call setRelease or setConfig first)");
		}
		if (cfg == null || cfgStale) {
			buildCfg();
		}
		return cfg;
	}

	/** Count of engine cfg builds since construction (cache misses). */
	int configsBuilt() {
		return configsBuilt;
	}

	/** The active scope's custom Spitallisten as engine arg strings; empty when none. */
	private List<String> currentCustomSls() {
		// Only custom Spitallisten whose scope matches the active definition are included; with no
		// def the list is empty.
		Map<String, String> m = def == null ? null : customSls.get(scopeOf(def.defVersion));
		// Returns a copy in insertion order, so the caller cannot change the stored map.
		return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
	}

	/** Custom-SL scope: the first two {@code _} components of a defVersion (e.g. {@code A_2024}). */
	private static String scopeOf(String defVersion) {
		// Example: "A_2024_x" becomes "A_2024"; a label without an underscore is returned
		// unchanged.
		String[] p = defVersion.split("_");
		return p.length > 1 ? p[0] + "_" + p[1] : defVersion;
	}

	public void addSpitalliste(String defyear, String burnr, String versionsid, String vd, boolean active,
			String operatorString, String... varOperatorStrings) {
		// Null operand strings are dropped, while the array itself must not be null.
		required(varOperatorStrings, "splgs");
		List<String> ops = new ArrayList<>();
		for (String o : varOperatorStrings) {
			if (o != null) {
				ops.add(o);
			}
		}
		addInlineSl(defyear, burnr, versionsid, vd, active, operatorString, ops);
	}

	public void addSpitalliste(String defyear, String burnr, String versionsid, String vd, boolean active,
			String operatorString, List<LA> las) {
		required(defyear, "release");
		required(las, "las");
		// The year is taken from the second component without validation here: "A_2024" gives
		// 2024, while a missing component or a non-numeric year throws before addInlineSl runs.
		int y = Integer.parseInt(defyear.split("_")[1]);
		List<String> ops = new ArrayList<>();
		for (LA la : las) {
			// Entries with a null splg, and those whose inline spec is null, contribute no
			// operand.
			if (la == null || la.splg == null) {
				continue;
			}
			String operand = la.toInlineSpec(y);
			if (operand != null) {
				ops.add(operand);
			}
		}
		addInlineSl(defyear, burnr, versionsid, vd, active, operatorString, ops);
	}

	private void addInlineSl(String defyear, String burnr, String versionsid, String vd, boolean active,
			String operatorString, List<String> operatorStrings) {
		required(defyear, "release");
		required(burnr, "burnr");
		String[] p = defyear.split("_");
		// Called only to reject an unknown bereich prefix; the result is discarded.
		bereichOf(defyear, p);
		int dy;
		try {
			dy = Integer.parseInt(p.length > 1 ? p[1] : "");
		} catch (NumberFormatException e) {
			throw new IllegalStateException("Invalid release " + defyear);
		}

		// Engine-ready: burnr,versionsid,vd,active,operator,defyear,operand...
		String head = burnr + "," + nullToEmpty(versionsid) + "," + nullToEmpty(vd) + ","
				+ (active ? "1" : "0") + "," + nullToEmpty(operatorString);
		// Appends the parsed year and the operands, giving for example "12,,v1,1,or,2024,op1,op2".
		StringBuilder sb = new StringBuilder(head).append(",").append(dy);
		for (String op : operatorStrings) {
			sb.append(",").append(op);
		}
		// Uses the parsed year, so "A_02024" and "A_2024" share the scope "A_2024".
		String defKey = p[0] + "_" + dy; // derived bereich_defyear scope
		// Re-adding a list with the same head replaces its spec but keeps its original position in
		// the LinkedHashMap.
		customSls.computeIfAbsent(defKey, k -> new LinkedHashMap<>()).put(head, sb.toString());
		// A custom SL in the active scope invalidates the held cfg; it is rebuilt lazily.
		if (def != null && defKey.equals(scopeOf(def.defVersion))) {
			cfgStale = true;
		}
	}

	public Result group(Falldaten fall) {
		required(fall, "fall");
		// Order matters: the cfg must exist before the license check, and operators are sorted
		// before commands are built.
		Object config = currentCfg();
		lic.check(Version.getMajor(), bereich, def);
		// Sorts the caller's Falldaten in place, so the input object is changed by grouping.
		normalizeOperators(fall);
		// Stores a reference, not a copy, so later edits to the case show up in getDetailsLog.
		lastFall = fall;
		// Per-query filters are applied to the cfg before grouping, not baked into it.
		engine.setWohnkantonOverride(config, kantonOverride);
		engine.setYearShift(config, yearShift);
		engine.setSimpleLc(config, simpleLc);
		Object schemeResult = engine.group(toCommands(fall), config);
		return toResult(fall, schemeResult);
	}

	public String getTestcase(Falldaten fall) {
		return getTestcase(fall, null);
	}

	public String getTestcase(Falldaten fall, Result result) {
		return renderTestcase(fall, false);
	}

	public String getTestcaseWithLog(Falldaten fall, Result result) {
		return renderTestcase(fall, true);
	}

	public void writeTestcase(Falldaten fall, String destfile) throws IOException {
		writeTestcase(fall, null, destfile);
	}

	public void writeTestcase(Falldaten fall, Result result, String destfile) throws IOException {
		writeString(expandDest(destfile, fall), getTestcase(fall, result));
	}

	public void writeTestcaseWithLog(Falldaten fall, Result result, String destfile) throws IOException {
		writeString(expandDest(destfile, fall), getTestcaseWithLog(fall, result));
	}

	/** Details log for the last grouped case (empty before {@code group}). */
	public List<String> getDetailsLog() {
		// Returns an empty list before any config is set or any case is grouped.
		if (def == null || lastFall == null) {
			return new ArrayList<>();
		}
		Object config = currentCfg();
		engine.setWohnkantonOverride(config, kantonOverride);
		engine.setYearShift(config, yearShift);
		engine.setSimpleLc(config, simpleLc);
		// Regroups the stored case with the current filters, which may differ from those in force
		// when group ran.
		return engine.groupLog(toCommands(lastFall), config);
	}

	private String renderTestcase(Falldaten fall, boolean details) {
		required(fall, "fall");
		Object config = currentCfg();
		normalizeOperators(fall);
		// Same per-query filters as group().
		engine.setWohnkantonOverride(config, kantonOverride);
		engine.setYearShift(config, yearShift);
		engine.setSimpleLc(config, simpleLc);
		// The testcase carries the release label, kanton override, active custom Spitallisten and
		// grouper version along with the case commands.
		return engine.testcaseString(toCommands(fall), config, details, release, kantonOverride,
				currentCustomSls(), grouperVersion);
	}

	/** Expand {@code {burnr} {plz} {standort} {fallid} {release}} tokens in the destination path. */
	private String expandDest(String destfile, Falldaten fall) {
		required(destfile, "destfile");
		// Example: "{burnr}_{fallid}.txt" with burnr "1" and fallid "9" gives "1_9.txt"; null
		// fields and a null release expand to "".
		return destfile
				.replace("{burnr}", nullToEmpty(fall.burnr))
				.replace("{plz}", nullToEmpty(fall.plz))
				.replace("{standort}", nullToEmpty(fall.standort))
				.replace("{fallid}", nullToEmpty(fall.fallid))
				.replace("{release}", nullToEmpty(release));
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	private static <T> T required(T value, String name) {
		if (value == null) {
			throw new IllegalArgumentException(name + " must not be null");
		}
		return value;
	}

	/** Non-null elements of a possibly-null list. */
	private static <T> List<T> entries(List<T> list) {
		List<T> out = new ArrayList<>();
		if (list != null) {
			for (T o : list) {
				if (o != null) {
					out.add(o);
				}
			}
		}
		return out;
	}

	private static void writeString(String dest, String content) throws IOException {
		// FileOutputStream creates the file or truncates an existing one, and the content is
		// written as UTF-8.
		try (Writer w = new OutputStreamWriter(new FileOutputStream(dest), StandardCharsets.UTF_8)) {
			w.write(content);
		}
	}

	/** Build the engine input commands ({@code [name, value]} pairs) for a case. */
	private List<String[]> toCommands(Falldaten fall) {
		// Command order: scalar fields first, then diagnoses, then each treatment directly
		// followed by its operators, then patient movements.
		List<String[]> cmds = new ArrayList<>();
		add(cmds, "burnr", fall.burnr);
		add(cmds, "fallid", fall.fallid);
		add(cmds, "plz", fall.plz);
		add(cmds, "standort", fall.standort);
		add(cmds, "standortkanton", fall.standortkanton);
		add(cmds, "wohnkanton", fall.wohnkanton);
		add(cmds, "erhebungsjahr", fall.erhebungsjahr);
		add(cmds, "statistikfall", fall.statistikfall);
		add(cmds, "behandlungsart", fall.behandlungsart);
		add(cmds, "tarifsystem", fall.tarifsystem);
		add(cmds, "austritt", fall.austritt);
		add(cmds, "agey", fall.agey);
		add(cmds, "aged", fall.aged);
		add(cmds, "ssw", fall.ssw);
		add(cmds, "ggw", fall.ggw);
		add(cmds, "dmb", fall.dmb);
		add(cmds, "freiwilligkeit", fall.freiwilligkeit);
		add(cmds, "ave", fall.ave);
		add(cmds, "weg", fall.weg);
		add(cmds, "sn", fall.sn);
		add(cmds, "skz", fall.skz);
		add(cmds, "ea", fall.ea);
		add(cmds, "ad", fall.ad);
		add(cmds, "ana", fall.ana);
		add(cmds, "ed", fall.ed);
		add(cmds, "mk", fall.mk);
		add(cmds, "ei", fall.ei);
		add(cmds, "gew", fall.gew);
		add(cmds, "hktr", fall.hktr);
		add(cmds, "drg", fall.drg);
		add(cmds, "pcg", fall.pcg);
		add(cmds, "rcg", fall.rcg);
		add(cmds, "mdc", fall.mdc);
		add(cmds, "cw", fall.cw);
		add(cmds, "pccl", fall.pccl);
		add(cmds, "ecwt", fall.ecwt);
		add(cmds, "zusatz", fall.zusatz);
		// entries drops null elements and accepts a null list, so a case without diagnoses
		// produces no diagnose commands.
		for (FalldatenDiagnose d : entries(fall.diagnosen)) {
			cmds.add(new String[] { "diagnose",
					csv(d.code, d.seitigkeit, d.zusatz) });
		}
		for (FalldatenBehandlung b : entries(fall.behandlungen)) {
			cmds.add(new String[] { "behandlung",
					csv(b.code, b.seitigkeit, b.beginn, b.ambExt) });
			if (b.operateure != null) {
				for (FalldatenOperateur o : entries(b.operateure)) {
					cmds.add(new String[] { "op",
							csv(o.gln, o.funktion, o.zulassung) });
				}
			}
		}
		for (FalldatenPatientenbewegung p : entries(fall.bewegungen)) {
			cmds.add(new String[] { "bewegung",
					csv(p.beginn, p.ende, p.art, p.burnr) });
		}
		return cmds;
	}

	// ---- Engine-input rendering ----

	private static void add(List<String[]> cmds, String name, String value) {
		// Null and empty fields produce no command at all, so the engine cannot tell the two
		// apart.
		if (value == null || value.isEmpty()) {
			return; // only set fields become commands
		}
		cmds.add(new String[] { name, value });
	}

	/** Join values with commas; {@code null} becomes an empty field. */
	private static String csv(String... values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) { sb.append(","); }
			// Example: csv("C12", null, "L") gives "C12,,L", keeping field positions fixed for the
			// engine.
			sb.append(values[i] == null ? "" : values[i]);
		}
		return sb.toString();
	}

	// ---- Result mapping ----

	private Result toResult(Falldaten fall, Object ctx) {
		// Reads the context entries by name; the case id comes from the input rather than from the
		// engine.
		Result r = new Result(fall.fallid, SchemeEngine.entryInt(ctx, "slst"));
		r.splg = SchemeEngine.entryStr(ctx, "splg");
		r.splg_raw = SchemeEngine.entryStr(ctx, "splg-raw");
		r.lactrl = SchemeEngine.entryInt(ctx, "lactrl");
		r.lgs = SchemeEngine.entryList(ctx, "lgs");
		r.quer = SchemeEngine.entryList(ctx, "quer");
		r.mfzs = SchemeEngine.entryList(ctx, "mfzs");
		r.mfzo = SchemeEngine.entryList(ctx, "mfzo");
		for (String s : SchemeEngine.entryList(ctx, "lactrlcodes")) {
			r.lactrlcodes.add(s);
		}
		for (String s : SchemeEngine.entryList(ctx, "errorcode")) {
			ErrorCode ec = parseErrorCode(s);
			if (ec != null) {
				r.errorcode.add(ec);
			}
		}
		for (Object[] p : SchemeEngine.entryTriples(ctx, "points")) {
			// Each triple is cast as two strings and a Double; any other shape throws
			// ClassCastException.
			r.points.add(new MFZOPoints((String) p[0], (String) p[1], (Double) p[2]));
		}
		r.notes = SchemeEngine.entryStr(ctx, "notes");
		// zusatz is echoed from the input case.
		r.zusatz = fall.zusatz == null ? "" : fall.zusatz;
		r.defversion = SchemeEngine.entryStr(ctx, "defversion");
		String slv = SchemeEngine.entryStr(ctx, "slversion");
		// An empty slversion adds nothing, so spitallisten stays empty in that case.
		if (!slv.isEmpty()) {
			r.spitallisten.add(slv);
		}
		r.yearShiftDelta = SchemeEngine.entryInt(ctx, "year-shift-delta");
		return r;
	}

	/** Parse an error code of the form {@code <letter><number>}; {@code null} if malformed. */
	private static ErrorCode parseErrorCode(String s) {
		// Example: "E123" gives severity "E" and number 123, while "E" or "Ex" give null and are
		// skipped by toResult.
		if (s == null || s.length() < 2) {
			return null;
		}
		String severity = s.substring(0, 1);
		try {
			return new ErrorCode(severity, Integer.parseInt(s.substring(1)));
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	/** Sort each treatment's operators by funktion, then zulassung, then GLN; unknown values rank last. */
	private static void normalizeOperators(Falldaten fall) {
		for (FalldatenBehandlung b : entries(fall.behandlungen)) {
			if (b.operateure == null) {
				continue;
			}
			// nullsLast puts null operators at the end. Among the rest, funktion "1" sorts before
			// "2" before anything else, then zulassung "1" before "0" before anything else, then
			// GLN with null treated as "".
			b.operateure.sort(Comparator.nullsLast((x, y) -> {
				int cf = Integer.compare(funktionRank(x.funktion), funktionRank(y.funktion));
				if (cf != 0) {
					return cf;
				}
				int cz = Integer.compare(zulassungRank(x.zulassung), zulassungRank(y.zulassung));
				return cz != 0 ? cz : nullToEmpty(x.gln).compareTo(nullToEmpty(y.gln));
			}));
		}
	}

	private static int funktionRank(String v) {
		if ("1".equals(v)) {
			return 0;
		}
		return "2".equals(v) ? 1 : 2;
	}

	private static int zulassungRank(String v) {
		if ("1".equals(v)) {
			return 0;
		}
		return "0".equals(v) ? 1 : 2;
	}

	private static Bereich bereichOf(String release, String[] parts) {
		// Only the first component is checked; any prefix other than A, P or R is rejected as an
		// invalid release.
		return switch (parts[0]) {
			case "A" -> Bereich.Akutsomatik;
			case "P" -> Bereich.Psychiatrie;
			case "R" -> Bereich.Rehabilitation;
			default -> throw new IllegalStateException("Invalid release " + release);
		};
	}

	/** SL version key for the engine: the Spitalliste's listversion, or {@code none} if unset. */
	private static String slVersionOf(Spitalliste sl) {
		return (sl.listversion == null || sl.listversion.isEmpty()) ? "none" : sl.listversion;
	}

	/** Bundled hospital list, read once from the classpath; {@code ()} if missing or unreadable. */
	private static final String HOSPITALS = loadHospitals();

	/**
	 * Runs once during static initialisation; a missing resource or a read failure yields "()", an
	 * empty Scheme list, instead of failing class loading.
	 */
	private static String loadHospitals() {
		try (InputStream in = Grouper.class.getResourceAsStream("/hospitals.scm")) {
			return in == null ? "()" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "()";
		}
	}
}
