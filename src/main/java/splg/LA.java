/*
 * Holds a code string with an inclusive validity range. Codes starting with "BP" sort before all
 * others, and a range prints either in full or as a compact day-month spec for one year.
 */
package splg;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LA implements Comparable<LA> {
	private static DateFormat datefmtfull() {
		return new SimpleDateFormat("dd.MM.yyyy");
	}
	
	public String splg;
	public Date validFrom;
	public Date validTo;
	
	public LA(String splg) {
		this.splg = splg;
		// Open range from the epoch to the largest Date, so any date from the epoch on is valid.
		this.validFrom = new Date(0);
		this.validTo = new Date(Long.MAX_VALUE);
	}
	
	public LA(String splg, int year) {
		this.splg = splg;
		try {
			// Parsed in the default time zone: validTo is midnight at the start of 31 December, so
			// later times on that day fail isValid.
			this.validFrom = datefmtfull().parse("01.01." + year);
			this.validTo = datefmtfull().parse("31.12." + year);
		} catch (ParseException e) {
			this.validFrom = new Date(0);
			this.validTo = new Date(Long.MAX_VALUE);
		}
	}
	
	public LA(String splg, Date from, Date to) {
		this.splg = splg;
		this.validFrom = from;
		this.validTo = to;
	}
	
	/**
	 * Both bounds are inclusive.
	 */
	public boolean isValid(Date date) {
		return this.validFrom.compareTo(date) <= 0 &&
			   date.compareTo(this.validTo) <= 0;
	}
	
	private String getCompKey() {
		// "BPX" keys as "0BPX" and "A1" as "1A1", so the first sorts first despite the letters.
		String prefix = splg.startsWith("BP") ? "0" : "1";
		
		return prefix + splg;
	}
	
	@Override
	public int compareTo(LA o) {
		return getCompKey().compareTo(o.getCompKey());
	}
	
	@Override
	public String toString() {
		return splg + "|" + datefmtfull().format(validFrom) + "-" + datefmtfull().format(validTo);
	}

	/**
	 * Clips the range to the given year. Returns null when there is no overlap, the bare code when
	 * the clip covers the whole year, and otherwise code:ddMM:ddMM, e.g. a range starting 1 March
	 * gives "X:0103:3112".
	 */
	String toInlineSpec(int year) {
		Date yearBegin, yearEnd;
		try {
			yearBegin = datefmtfull().parse("01.01." + year);
			yearEnd = datefmtfull().parse("31.12." + year);
		} catch (ParseException e) {
			return splg;
		}
		Date start = validFrom.after(yearBegin) ? validFrom : yearBegin;
		Date end = validTo.before(yearEnd) ? validTo : yearEnd;
		if (start.after(end)) {
			return null;
		}
		SimpleDateFormat ddmm = new SimpleDateFormat("ddMM");
		String sb = ddmm.format(start);
		String eb = ddmm.format(end);
		if (sb.equals("0101") && eb.equals("3112")) {
			return splg;
		}
		return splg + ":" + sb + ":" + eb;
	}

	/**
	 * Ignores the year, so a range spanning several whole years also prints as the bare code.
	 */
	public String getShortString() {
		SimpleDateFormat ddmm = new SimpleDateFormat("ddMM");
		String sb = ddmm.format(this.validFrom);
		String eb = ddmm.format(this.validTo);
		
		if(sb.equals("0101") && eb.equals("3112")) {
			return splg;
		}
		
		return splg + "|" + sb + "-" + eb;
	}
}
