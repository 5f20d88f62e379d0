/*
 * One test asserts what LA objects report for dates, sort order and text, using dates parsed in
 * the dd.MM.yyyy form.
 */
package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class LATest {

	/**
	 * SimpleDateFormat parses in the default time zone, so each date is local midnight.
	 */
	private static Date d(String s) throws ParseException {
		return new SimpleDateFormat("dd.MM.yyyy").parse(s);
	}

	@Test
	void validityOrderAndShortForms() throws ParseException {
		LA year = new LA("GEF1", 2024);
		assertTrue(year.isValid(d("01.01.2024")));
		assertTrue(year.isValid(d("31.12.2024")));
		assertFalse(year.isValid(d("31.12.2023")));
		assertTrue(new LA("GEF1").isValid(d("01.01.1990")));

		List<LA> las = new ArrayList<>(List.of(new LA("GEF1"), new LA("BP"), new LA("ANG1"), new LA("BPE")));
		las.sort(null);
		// The expected order puts the two codes starting with B first, then ANG1 and GEF1, which
		// is not plain alphabetical order.
		assertEquals("BP BPE ANG1 GEF1", String.join(" ", las.stream().map(l -> l.splg).toList()));

		LA period = new LA("HER1", d("01.03.2024"), d("30.06.2025"));
		assertEquals("GEF1", year.toInlineSpec(2024));
		// The expected inline forms cut the two-year range to the requested year as day-month
		// pairs; for 2023, which the range does not touch, null is expected.
		assertEquals("HER1:0103:3112", period.toInlineSpec(2024));
		assertEquals("HER1:0101:3006", period.toInlineSpec(2025));
		assertNull(period.toInlineSpec(2023));
		assertEquals("GEF1", year.getShortString());
		assertEquals("HER1|0103-3006", period.getShortString());
		assertEquals("HER1|01.03.2024-30.06.2025", period.toString());
	}
}
