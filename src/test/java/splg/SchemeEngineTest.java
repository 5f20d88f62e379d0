package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Grouping through the engine and (splg intmodule bridge); no licence is involved here. */
class SchemeEngineTest {

	static final String DEF = "(def-version A_2024)\n(base-version A_2023)\n"
			+ "(lg KAR1 quer (proc \"37.2\"))\n"
			+ "(lg HER1.1 (diag \"I21\") (proc \"36\") mfzs mfzo)\n"
			+ "(lg HER1 (diag \"I2\" \"I3\"))\n"
			+ "(lg GEF1 (proc \"39\") mfzo)\n"
			+ "(lg NEO1 (diag \"C\"))\n"
			+ "(lg BP)\n";

	private final SchemeEngine engine = new SchemeEngine();

	/** Commands as Grouper.toCommands makes them: name, value, name, value, ... */
	static List<String[]> cmds(String... nameValues) {
		List<String[]> out = new ArrayList<>();
		for (int i = 0; i < nameValues.length; i += 2) {
			out.add(new String[] { nameValues[i], nameValues[i + 1] });
		}
		return out;
	}

	static final List<String[]> CASE = cmds("burnr", "12", "fallid", "7", "austritt", "20240315",
			"diagnose", "I210,,", "diagnose", "C50,,",
			"behandlung", "36.10,,20240310,", "op", "g1,1,1", "op", "g2,2,1",
			"behandlung", "37.22,,,",
			"behandlung", "39.50,,,", "op", "g3,2,1", "op", "g2,2,1",
			"behandlung", "39.61,,,", "op", "g2,1,1");

	private Object cfg(String def) {
		return engine.makeConfig("A_2024", "A_2024_1", def, "", "#f", "()", List.of());
	}

	@Test
	void groupsByTheMatchingRulesInOrder() {
		Object r = engine.group(CASE, cfg(DEF));
		assertEquals("KAR1", SchemeEngine.entryStr(r, "splg-raw"));
		assertEquals("HER1.1", SchemeEngine.entryStr(r, "splg"));
		assertEquals(List.of("HER1.1", "HER1", "GEF1", "BP"), SchemeEngine.entryList(r, "lgs"));
		assertEquals(List.of("KAR1"), SchemeEngine.entryList(r, "quer"));
		assertEquals(List.of("HER1.1"), SchemeEngine.entryList(r, "mfzs"));
		assertEquals(List.of("HER1.1", "GEF1"), SchemeEngine.entryList(r, "mfzo"));
		assertEquals(List.of(), SchemeEngine.entryList(r, "errorcode"));
		assertEquals("A_2024", SchemeEngine.entryStr(r, "defversion"));
		assertEquals("A_2024_1", SchemeEngine.entryStr(r, "slversion"));
		List<String> points = new ArrayList<>();
		for (Object[] p : SchemeEngine.entryTriples(r, "points")) {
			points.add(p[0] + " " + p[1] + " " + p[2]);
		}
		// Only the treatments that the mfzo rule's proc clause matches; the highest per gln and code.
		assertEquals(List.of("g1 HER1.1 1.0", "g2 HER1.1 0.5", "g3 GEF1 0.5", "g2 GEF1 1.0"), points);
	}

	@Test
	void errorCodesForNoDiagnosisAndNoMatchingRule() {
		Object noDiagnosis = engine.group(cmds("burnr", "12", "behandlung", "39.50,,,"), cfg(DEF));
		assertEquals(List.of("E1"), SchemeEngine.entryList(noDiagnosis, "errorcode"));
		assertEquals(List.of("GEF1", "BP"), SchemeEngine.entryList(noDiagnosis, "lgs"));
		Object noRule = engine.group(cmds("diagnose", "Z00,,"), cfg("(def-version A_2024)\n(lg HER1 (diag \"I2\"))"));
		assertEquals(List.of("E2"), SchemeEngine.entryList(noRule, "errorcode"));
		assertEquals("", SchemeEngine.entryStr(noRule, "splg"));
		assertEquals("", SchemeEngine.entryStr(noRule, "splg-raw"));
	}

	@Test
	void groupLogNamesEachMatchedRuleAndItsClauses() {
		assertEquals(List.of("lg KAR1 matched: (proc \"37.2\")",
				"lg HER1.1 matched: (diag \"I21\") (proc \"36\")",
				"lg HER1 matched: (diag \"I2\" \"I3\")",
				"lg GEF1 matched: (proc \"39\")",
				"lg BP matched (no conditions)"), engine.groupLog(CASE, cfg(DEF)));
	}
}
