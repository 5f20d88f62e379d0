/*
 * Feeds command lists straight into SchemeEngine and reads fields of the result, with no Grouper
 * or licence involved. The first tests cover rule matching, error codes and the match log on a
 * six-rule definition. The later ones cover the Leistungsauftrag control. There, a config made
 * with a Spitalliste and a second list pairing burnr 12 with BE is changed through setSimpleLc,
 * setWohnkantonOverride and setYearShift between groupings. Those setters act on the config object
 * itself, so every later group call on it sees them until they are reset.
 */
package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Grouping through the engine and (splg intmodule bridge); no licence is involved here. */
class SchemeEngineTest {

	/**
	 * Rules in file order: KAR1 is quer, HER1.1 is both mfzs and mfzo, GEF1 is mfzo, and BP has no
	 * conditions. Codes match by prefix, so "I21" matches I210.
	 */
	static final String DEF = "(def-version A_2024)\n(base-version A_2023)\n"
			+ "(lg KAR1 quer (proc \"37.2\"))\n"
			+ "(lg HER1.1 (diag \"I21\") (proc \"36\") mfzs mfzo)\n"
			+ "(lg HER1 (diag \"I2\" \"I3\"))\n"
			+ "(lg GEF1 (proc \"39\") mfzo)\n"
			+ "(lg NEO1 (diag \"C\"))\n"
			+ "(lg BP)\n";

	/**
	 * JUnit makes a new test instance per method, so each test gets its own engine.
	 */
	private final SchemeEngine engine = new SchemeEngine();

	/** Commands as Grouper.toCommands makes them: name, value, name, value, ... */
	static List<String[]> cmds(String... nameValues) {
		List<String[]> out = new ArrayList<>();
		// Pairs consecutive arguments, so an odd count throws ArrayIndexOutOfBoundsException at
		// the last name.
		for (int i = 0; i < nameValues.length; i += 2) {
			out.add(new String[] { nameValues[i], nameValues[i + 1] });
		}
		return out;
	}

	/**
	 * Operator entries follow the treatment they belong to; g2 appears on three treatments, with
	 * funktion 2, 2 and 1.
	 */
	static final List<String[]> CASE = cmds("burnr", "12", "fallid", "7", "austritt", "20240315",
			"diagnose", "I210,,", "diagnose", "C50,,",
			"behandlung", "36.10,,20240310,", "op", "g1,1,1", "op", "g2,2,1",
			"behandlung", "37.22,,,",
			"behandlung", "39.50,,,", "op", "g3,2,1", "op", "g2,2,1",
			"behandlung", "39.61,,,", "op", "g2,1,1");

	private Object cfg(String def) {
		// Config with no Spitalliste (#f) and no inline lists, so only the rules decide.
		return engine.makeConfig("A_2024", "A_2024_1", def, "", "#f", "()", List.of());
	}

	@Test
	void groupsByTheMatchingRulesInOrder() {
		Object r = engine.group(CASE, cfg(DEF));
		// 37.22 matches KAR1's "37.2" first, so KAR1 is splg-raw. As a quer rule it is listed only
		// under quer, and splg is the first other match, HER1.1. The expected lgs leave out NEO1
		// although the second diagnosis C50 starts with C.
		assertEquals("KAR1", SchemeEngine.entryStr(r, "splg-raw"));
		assertEquals("HER1.1", SchemeEngine.entryStr(r, "splg"));
		assertEquals(List.of("HER1.1", "HER1", "GEF1", "BP"), SchemeEngine.entryList(r, "lgs"));
		assertEquals(List.of("KAR1"), SchemeEngine.entryList(r, "quer"));
		assertEquals(List.of("HER1.1"), SchemeEngine.entryList(r, "mfzs"));
		assertEquals(List.of("HER1.1", "GEF1"), SchemeEngine.entryList(r, "mfzo"));
		assertEquals(List.of(), SchemeEngine.entryList(r, "errorcode"));
		assertEquals("A_2024", SchemeEngine.entryStr(r, "defversion"));
		assertEquals("A_2024_1", SchemeEngine.entryStr(r, "slversion"));
		// Trace for 36.10: g1 with funktion 1 gets 1.0 and g2 with funktion 2 gets 0.5 for HER1.1.
		// For 39.50, g3 and g2 get 0.5 each; for 39.61, g2 gets 1.0 for GEF1, and g2 keeps that
		// 1.0. 37.22 has no operators.
		List<String> points = new ArrayList<>();
		for (Object[] p : SchemeEngine.entryTriples(r, "points")) {
			points.add(p[0] + " " + p[1] + " " + p[2]);
		}
		// Only the treatments that the mfzo rule's proc clause matches; the highest per gln and code.
		assertEquals(List.of("g1 HER1.1 1.0", "g2 HER1.1 0.5", "g3 GEF1 0.5", "g2 GEF1 1.0"), points);
	}

	@Test
	void errorCodesForNoDiagnosisAndNoMatchingRule() {
		// Without any diagnose command the result carries E1, yet grouping goes on: GEF1 matches
		// 39.50, and BP has no conditions.
		Object noDiagnosis = engine.group(cmds("burnr", "12", "behandlung", "39.50,,,"), cfg(DEF));
		assertEquals(List.of("E1"), SchemeEngine.entryList(noDiagnosis, "errorcode"));
		assertEquals(List.of("GEF1", "BP"), SchemeEngine.entryList(noDiagnosis, "lgs"));
		// Z00 meets no rule, and this definition has no unconditional rule, giving E2 and empty
		// splg and splg-raw.
		Object noRule = engine.group(cmds("diagnose", "Z00,,"), cfg("(def-version A_2024)\n(lg HER1 (diag \"I2\"))"));
		assertEquals(List.of("E2"), SchemeEngine.entryList(noRule, "errorcode"));
		assertEquals("", SchemeEngine.entryStr(noRule, "splg"));
		assertEquals("", SchemeEngine.entryStr(noRule, "splg-raw"));
	}

	@Test
	void groupLogNamesEachMatchedRuleAndItsClauses() {
		// One line per matched rule, in rule order, with the clauses that matched; NEO1 is absent
		// here too.
		assertEquals(List.of("lg KAR1 matched: (proc \"37.2\")",
				"lg HER1.1 matched: (diag \"I21\") (proc \"36\")",
				"lg HER1 matched: (diag \"I2\" \"I3\")",
				"lg GEF1 matched: (proc \"39\")",
				"lg BP matched (no conditions)"), engine.groupLog(CASE, cfg(DEF)));
	}

	// ---- The Leistungsauftrag control ----

	static final String CTRL_DEF = "(def-version A_2024)\n(lg HER1 (diag \"I2\"))\n(lg KAR1 quer (proc \"37\"))\n(lg BP)\n";
	/**
	 * Hospital 12 holds BP, HER1, and KAR1 only for the span written 0101:2802; hospital 99 holds
	 * only BP.
	 */
	static final String CTRL_SL = "((\"12\" \"BP\" \"HER1\" \"KAR1:0101:2802\") (\"99\" \"BP\"))";

	private Object ctrlCfg(String... inlinesls) {
		return engine.makeConfig("A_2024", "A_2024_1", CTRL_DEF, "", CTRL_SL, "((\"12\" \"BE\"))", List.of(inlinesls));
	}

	/** "slst lactrl [lactrlcodes] delta notes" of a case of hospital 12 with HER1, BP and quer KAR1. */
	private String control(Object cfg, String... extra) {
		// The extra commands go first. The expectation for burnr 55 (slst 0) shows that the
		// earlier burnr is the one used.
		List<String[]> c = cmds(extra);
		c.addAll(cmds("burnr", "12", "diagnose", "I21,,", "behandlung", "37.1,,,"));
		Object r = engine.group(c, cfg);
		return SchemeEngine.entryInt(r, "slst") + " " + SchemeEngine.entryInt(r, "lactrl") + " "
				+ SchemeEngine.entryList(r, "lactrlcodes") + " " + SchemeEngine.entryInt(r, "year-shift-delta") + " "
				+ SchemeEngine.entryStr(r, "notes");
	}

	@Test
	void controlChecksTheCodesAgainstTheHospitalsLas() {
		Object cfg = ctrlCfg();
		// An exit inside KAR1's span gives lactrl 1 with nothing uncovered. An exit after the span
		// leaves KAR1 uncovered with lactrl 2. No exit date gives the same result as the later
		// exit.
		assertEquals("1 1 [] 0 ", control(cfg, "austritt", "20240215"));
		assertEquals("1 2 [KAR1] 0 ", control(cfg, "austritt", "20240315"));
		assertEquals("1 2 [KAR1] 0 ", control(cfg));
		// Hospital 55 is on no list, giving slst 0 and lactrl 0.
		assertEquals("0 0 [] 0 ", control(cfg, "burnr", "55"));
		// With setSimpleLc on, the exit after KAR1's span no longer leaves KAR1 uncovered.
		engine.setSimpleLc(cfg, true);
		assertEquals("1 1 [] 0 ", control(cfg, "austritt", "20240315"));
		engine.setSimpleLc(cfg, false);
		// Hospital 99 lacks HER1, so the I21 case reports HER1 as uncovered.
		Object r = engine.group(cmds("burnr", "99", "diagnose", "I21,,", "austritt", "20240315"), cfg);
		assertEquals(List.of("HER1"), SchemeEngine.entryList(r, "lactrlcodes"));
	}

	@Test
	void otherKantonOverrideAndYearShift() {
		Object cfg = ctrlCfg();
		// Wohnkanton ZH against burnr 12's BE gives lactrl 0 and the note ausserkantonal. Setting
		// standortkanton ZH as well restores the normal check.
		assertEquals("1 0 [] 0 ausserkantonal", control(cfg, "austritt", "20240315", "wohnkanton", "ZH"));
		assertEquals("1 2 [KAR1] 0 ", control(cfg, "austritt", "20240315", "wohnkanton", "ZH", "standortkanton", "ZH"));
		// The override stands in for the case's wohnkanton: BE makes a ZH patient count as
		// in-canton, and ZH makes a case without wohnkanton count as ausserkantonal. null switches
		// the override off.
		engine.setWohnkantonOverride(cfg, "BE");
		assertEquals("1 2 [KAR1] 0 ", control(cfg, "austritt", "20240315", "wohnkanton", "ZH"));
		engine.setWohnkantonOverride(cfg, "ZH");
		assertEquals("1 0 [] 0 ausserkantonal", control(cfg, "austritt", "20240315"));
		engine.setWohnkantonOverride(cfg, null);

		// A 2023 exit falls outside the 2024 list's year, so HER1, BP and KAR1 are all reported.
		assertEquals("1 2 [HER1, BP, KAR1] 0 ", control(cfg, "austritt", "20230215"));
		// With the year shift on, the 2023 exit is moved one year (delta 1) and lands inside
		// KAR1's span. erhebungsjahr 2023 without an exit is shifted too, and is checked like the
		// case without an exit date.
		engine.setYearShift(cfg, true);
		assertEquals("1 1 [] 1 ", control(cfg, "austritt", "20230215"));
		assertEquals("1 2 [KAR1] 1 ", control(cfg, "erhebungsjahr", "2023"));
		engine.setWohnkantonOverride(cfg, "BE");
		// The log starts with the active override and shift, then the rule lines, and ends with
		// the uncovered codes.
		assertEquals(List.of("kanton override BE", "year shift 1", "lg HER1 matched: (diag \"I2\")",
				"lg KAR1 matched: (proc \"37\")", "lg BP matched (no conditions)", "not covered: KAR1"),
				engine.groupLog(cmds("burnr", "12", "diagnose", "I21,,", "behandlung", "37.1,,,", "austritt", "20230315"), cfg));
	}

	@Test
	void activeInlineListsJoinWithOrElseReplace() {
		// An active list joined with or adds KAR1, so nothing is uncovered, and the notes name v7
		// and its start.
		assertEquals("1 1 [] 0 Spitalliste v7 20240101",
				control(ctrlCfg("12,v7,20240101,1,or,2024,KAR1"), "austritt", "20240315"));
		// A join other than or replaces the file list's codes: only BP stays covered, since HER1
		// is missing and the inline KAR1 span ends before the exit.
		assertEquals("1 2 [HER1, KAR1] 0 Spitalliste v8 20240101",
				control(ctrlCfg("12,v8,20240101,1,and,2024,BP,KAR1:0101:0103"), "austritt", "20240315"));
		// With flag 0 the list is ignored and adds no note.
		assertEquals("1 2 [KAR1] 0 ", control(ctrlCfg("12,v9,,0,or,2024,KAR1"), "austritt", "20240315"));
		// Hospital 55 has no file entry, yet the active inline list gives slst 1; it covers only
		// HER1, so BP and KAR1 remain uncovered.
		assertEquals("1 2 [BP, KAR1] 0 Spitalliste v10 ",
				control(ctrlCfg("55,v10,,1,or,2024,HER1"), "burnr", "55", "austritt", "20240315"));
	}
}
