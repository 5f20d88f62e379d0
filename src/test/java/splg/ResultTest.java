/*
 * Checks Result: getErrorCode gives the lowest code or "0", while addPoints keeps a gln's highest
 * points per code and sumPoints adds them.
 */
package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ResultTest {

	@Test
	void errorCodeIsTheLowestOrZero() {
		Result r = new Result("1", 0);
		assertEquals("0", r.getErrorCode());
		r.errorcode.add(new ErrorCode("E", 12));
		r.errorcode.add(new ErrorCode("E", 2));
		r.errorcode.add(new ErrorCode("W", 1));
		// E2 beats E12 because numbers compare as integers, and E beats W by severity text.
		assertEquals("E2", r.getErrorCode());
	}

	@Test
	void pointsKeepTheHighestOrTheSumAndPrintPerGln() {
		Result r = new Result("1", 0);
		r.addPoints("g2", "HER1", 0.5);
		r.addPoints("g2", "HER1", 1.0);
		r.addPoints("g2", "HER1", 0.5);
		r.sumPoints("g1", "GEF1", 0.5);
		r.sumPoints("g1", "GEF1", 0.5);
		r.addPoints("g1", "HER1", 0.5);
		r.mfzo.add("HER1");
		r.mfzo.add("GEF1");
		// g1 prints before g2; GEF1 sums to 1.0, and HER1 for g2 keeps its highest, 1.0.
		assertEquals("[[GEF1*1.0:HER1*0.5]g1,[HER1*1.0]g2,[HER1:GEF1]]", r.getMFZOString());
		assertEquals("[[]]", new Result("2", 0).getMFZOString());
	}
}
