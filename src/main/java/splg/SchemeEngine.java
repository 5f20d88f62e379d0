/*
 * Wraps one Scheme interpreter whose constructor defines global variables, plus zero-argument
 * wrappers that pass them to the bridge library, and caches a quoted call form for each wrapper.
 * Each method binds the globals it uses and then evaluates its cached form; globals it does not
 * bind keep whatever an earlier call set. Calls on one instance must not interleave, because each
 * relies on the globals it has just bound. The static readers turn returned Scheme data, such as
 * symbol-keyed association lists and lists of pairs, back into Java strings, numbers and lists.
 */
package splg;

import java.util.ArrayList;
import java.util.List;

import scheme.Pair;
import scheme.Scheme;
import scheme.Value;

/**
 * Host interface to the embedded Scheme grouper engine. Configs and cases are
 * exchanged as opaque Scheme data that the caller hands straight back to the
 * next call. Each entry point binds the bridge globals (intmodule-*) right
 * before it evaluates its prepared form.
 */
class SchemeEngine {

	private final Scheme engine;
	/**
	 * Each form is a quoted list such as (intmodule-group), read once and evaluated on every call.
	 */
	private final Object formMakeConfig;
	private final Object formGroup;
	private final Object formTestcase;
	private final Object formGroupLog;
	private final Object formSetWk;
	private final Object formSetYs;
	private final Object formSetLc;

	SchemeEngine() {
		try {
			this.engine = new Scheme();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot start Scheme engine", e);
		}

		// Gives every global a neutral start value (empty string, empty list or #f). This must run
		// before any cached form is evaluated, since evaluating one calls these wrappers.
		this.engine.evalString(
				"(import (splg intmodule bridge))"
						+ "(define intmodule-defver \"\")"
						+ "(define intmodule-slver \"\")"
						+ "(define intmodule-defstr \"\")"
						+ "(define intmodule-catstr \"\")"
						+ "(define intmodule-slstr \"\")"
						+ "(define intmodule-hospstr \"\")"
						+ "(define intmodule-cmds '())"
						+ "(define intmodule-cfg #f)"
						+ "(define intmodule-flag #f)"
						+ "(define intmodule-inlinesls '())"
						+ "(define intmodule-tc-release \"\")"
						+ "(define intmodule-tc-kanton \"\")"
						+ "(define intmodule-tc-version \"\")"
						+ "(define (intmodule-make-config) (make-config-from-strings intmodule-defver intmodule-slver intmodule-defstr intmodule-catstr intmodule-slstr intmodule-hospstr intmodule-inlinesls))"
						+ "(define (intmodule-group) (group-and-flatten intmodule-cmds intmodule-cfg))"
						+ "(define (intmodule-testcase) (testcase-string intmodule-cmds intmodule-cfg intmodule-flag intmodule-tc-release intmodule-tc-kanton intmodule-inlinesls intmodule-tc-version))"
						+ "(define (intmodule-grouplog) (group-log intmodule-cmds intmodule-cfg))"
						+ "(define (intmodule-set-wk) (set-wohnkanton-override! intmodule-cfg intmodule-flag))"
						+ "(define (intmodule-set-ys) (set-year-shift! intmodule-cfg intmodule-flag))"
						+ "(define (intmodule-set-lc) (set-lc-mode! intmodule-cfg (and intmodule-flag 'simple)))",
				"<intmodule-init>");

		// The quote makes evalString return the list itself, so nothing runs here.
		this.formMakeConfig = this.engine.evalString("'(intmodule-make-config)", "<init>");
		this.formGroup = this.engine.evalString("'(intmodule-group)", "<init>");
		this.formTestcase = this.engine.evalString("'(intmodule-testcase)", "<init>");
		this.formGroupLog = this.engine.evalString("'(intmodule-grouplog)", "<init>");
		this.formSetWk = this.engine.evalString("'(intmodule-set-wk)", "<init>");
		this.formSetYs = this.engine.evalString("'(intmodule-set-ys)", "<init>");
		this.formSetLc = this.engine.evalString("'(intmodule-set-lc)", "<init>");
	}

	/**
	 * Builds the opaque grouper config from the raw definition, category,
	 * spitalliste and hospital strings plus any inline spitallisten.
	 */
	Object makeConfig(String defver, String slver, String defstr, String catstr,
			String slstr, String hospstr, List<String> inlinesls) {
		this.engine.bind("intmodule-defver", chars(defver));
		this.engine.bind("intmodule-slver", chars(slver));
		this.engine.bind("intmodule-defstr", chars(defstr));
		// Only catstr tolerates null; the other strings go through toCharArray and must be
		// non-null.
		this.engine.bind("intmodule-catstr", chars(catstr == null ? "" : catstr));
		this.engine.bind("intmodule-slstr", chars(slstr));
		this.engine.bind("intmodule-hospstr", chars(hospstr));
		this.engine.bind("intmodule-inlinesls", buildStringList(inlinesls));
		return this.engine.eval(this.formMakeConfig);
	}

	/**
	 * config is the object returned by makeConfig; the raw evaluation result is returned
	 * unconverted.
	 */
	Object group(List<String[]> commands, Object config) {
		this.engine.bind("intmodule-cmds", buildCommands(commands));
		this.engine.bind("intmodule-cfg", config);
		return this.engine.eval(this.formGroup);
	}

	String testcaseString(List<String[]> commands, Object config, boolean withTmp,
			String tcRelease, String tcKanton, List<String> inlinesls, String tcVersion) {
		this.engine.bind("intmodule-cmds", buildCommands(commands));
		this.engine.bind("intmodule-cfg", config);
		// The flag global is shared with the setters, so it is rebound here on every call.
		this.engine.bind("intmodule-flag", withTmp ? Value.T : Value.F);
		// Null release, kanton and version become empty strings; a null inlinesls becomes an empty
		// list.
		this.engine.bind("intmodule-tc-release", chars(tcRelease == null ? "" : tcRelease));
		this.engine.bind("intmodule-tc-kanton", chars(tcKanton == null ? "" : tcKanton));
		this.engine.bind("intmodule-inlinesls", buildStringList(inlinesls));
		this.engine.bind("intmodule-tc-version", chars(tcVersion == null ? "" : tcVersion));
		return str(this.engine.eval(this.formTestcase));
	}

	/** Returns the grouping log lines for the given commands. */
	List<String> groupLog(List<String[]> commands, Object config) {
		this.engine.bind("intmodule-cmds", buildCommands(commands));
		this.engine.bind("intmodule-cfg", config);
		Object l = this.engine.eval(this.formGroupLog);
		List<String> result = new ArrayList<>();
		// Walks until the tail is not a pair, so an improper tail is dropped.
		while (Value.isPair(l)) {
			Pair pair = Value.asPair(l);
			result.add(str(pair.car));
			l = pair.cdr;
		}
		return result;
	}

	void setWohnkantonOverride(Object config, String wohnkanton) {
		this.engine.bind("intmodule-cfg", config);
		// A null or empty wohnkanton binds #f instead of a string.
		this.engine.bind("intmodule-flag", (wohnkanton != null && !wohnkanton.isEmpty()) ? chars(wohnkanton) : Value.F);
		this.engine.eval(this.formSetWk);
	}

	void setYearShift(Object config, boolean on) {
		this.engine.bind("intmodule-cfg", config);
		this.engine.bind("intmodule-flag", on ? Value.T : Value.F);
		this.engine.eval(this.formSetYs);
	}

	void setSimpleLc(Object config, boolean on) {
		this.engine.bind("intmodule-cfg", config);
		this.engine.bind("intmodule-flag", on ? Value.T : Value.F);
		// The wrapper passes the symbol simple when the flag is true and #f otherwise.
		this.engine.eval(this.formSetLc);
	}

	// --- opaque builders ---

	private static Object chars(String s) {
		return s.toCharArray(); // a proper Scheme string
	}

	/**
	 * Builds from the last item backwards so the Scheme list keeps Java order; null gives the
	 * empty list.
	 */
	private static Object buildStringList(List<String> items) {
		Object r = Value.NIL;
		if (items != null) {
			for (int i = items.size() - 1; i >= 0; i--) {
				r = new Pair(chars(items.get(i)), r);
			}
		}
		return r;
	}

	/**
	 * Each command becomes a two-element list (c[0] c[1]); further elements are ignored, and
	 * commands must be non-null with at least two entries each.
	 */
	private static Object buildCommands(List<String[]> commands) {
		Object r = Value.NIL;
		for (int i = commands.size() - 1; i >= 0; i--) {
			String[] c = commands.get(i);
			Pair pair = new Pair(chars(c[0]),
					new Pair(chars(c[1]), Value.NIL));
			r = new Pair(pair, r);
		}
		return r;
	}

	// --- readers for whatever Value types eval() hands back ---

	static String str(Object o) {
		// Null or nil gives ""; char arrays and Strings convert directly, anything else via
		// String.valueOf.
		return (o == null || Value.isNil(o)) ? "" :
				(o instanceof char[] ? new String((char[]) o) : (o instanceof String ? (String) o : String.valueOf(o)));
	}

	/**
	 * Long narrows to its low 32 bits, Double rounds to the nearest integer (2.5 becomes 3), and
	 * any other type yields 0.
	 */
	static int intOf(Object o) {
		if (o instanceof Long) {
			return ((Long) o).intValue();
		}
		if (o instanceof Integer) {
			return (Integer) o;
		}
		if (o instanceof Double) {
			return (int) Math.round((Double) o);
		}
		return 0;
	}

	/**
	 * Unsupported types yield 0.
	 */
	static double doubleOf(Object o) {
		if (o instanceof Double) {
			return (Double) o;
		}
		if (o instanceof Long) {
			return (Long) o;
		}
		if (o instanceof Integer) {
			return (Integer) o;
		}
		return 0d;
	}

	/**
	 * Matches keys by reference against the object from Value.intern and returns the first
	 * matching entry. Non-pair elements are skipped.
	 */
	static Pair entry(Object alist, String key) {
		String sym = Value.intern(key);
		Object e = alist;
		while (Value.isPair(e)) {
			Pair pair = Value.asPair(e);
			if (Value.isPair(pair.car)) {
				Pair entryPair = Value.asPair(pair.car);
				if (entryPair.car == sym) {
					return entryPair;
				}
			}
			e = pair.cdr;
		}
		return null;
	}

	static String entryStr(Object alist, String key) {
		Pair entryPair = entry(alist, key);
		// Reads the second element of an entry shaped (key value …); a missing key or a dotted
		// (key . value) entry gives "".
		return (entryPair == null || !Value.isPair(entryPair.cdr)) ? "" : str(Value.asPair(entryPair.cdr).car);
	}

	static int entryInt(Object alist, String key) {
		Pair entryPair = entry(alist, key);
		// A missing key or a non-list entry gives 0.
		return (entryPair == null || !Value.isPair(entryPair.cdr)) ? 0 : intOf(Value.asPair(entryPair.cdr).car);
	}

	/**
	 * Returns every element after the key; a missing key gives an empty list.
	 */
	static List<String> entryList(Object alist, String key) {
		List<String> out = new ArrayList<>();
		Pair entryPair = entry(alist, key);
		if (entryPair == null) {
			return out;
		}
		Object l = entryPair.cdr;
		while (Value.isPair(l)) {
			Pair pair = Value.asPair(l);
			out.add(str(pair.car));
			l = pair.cdr;
		}
		return out;
	}

	/**
	 * Each element is read as a list (table code points) and returned as {String, String, Double}.
	 */
	static List<Object[]> entryTriples(Object alist, String key) {
		List<Object[]> out = new ArrayList<>();
		Pair entryPair = entry(alist, key);
		if (entryPair == null) {
			return out;
		}
		Object l = entryPair.cdr;
		while (Value.isPair(l)) {
			Pair pair = Value.asPair(l);
			Pair tr = Value.asPair(pair.car);
			String table = str(tr.car);
			Pair trPair = Value.asPair(tr.cdr);
			String code = str(trPair.car);
			double points = doubleOf(Value.asPair(trPair.cdr).car);
			out.add(new Object[] { table, code, points });
			l = pair.cdr;
		}
		return out;
	}
}
