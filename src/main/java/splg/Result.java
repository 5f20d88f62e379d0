/*
 * Collects the outcome of grouping one case in public fields filled by the caller. Its helpers
 * merge points per (mfzo, lg) pair and render them together with the mfzo list as a bracketed
 * string.
 */
package splg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Result {
	public String fallid;
	public String splg;
	public String splg_raw;
	public List<String> lgs = new ArrayList<>();
	public List<String> quer = new ArrayList<>();
	public List<String> mfzs = new ArrayList<>();
	public List<String> mfzo = new ArrayList<>();
	public List<MFZOPoints> points = new ArrayList<>();
	public int slst;
	public int lactrl = 0;
	public Set<String> lactrlcodes = new TreeSet<>();
	public Set<ErrorCode> errorcode = new TreeSet<>();
	public String notes = "";
	public String zusatz = "";
	public String defversion = "";
	public List<String> spitallisten = new ArrayList<>();
	public int yearShiftDelta = 0;

	public Result(String fallid, int slst) {
		this.fallid = fallid;
		this.slst = slst;
	}

	public String getErrorCode() {
		// errorcode is a sorted set, so this reports its smallest code by natural order; "0" when
		// empty.
		return this.errorcode.isEmpty() ? "0" : this.errorcode.iterator().next().getCode();
	}

	/**
	 * Keeps the maximum per (mfzo, lg) pair: adding 2.0 then 1.5 leaves 2.0.
	 */
	public void addPoints(String mfzo, String lg, double points) {
		for (MFZOPoints mp : this.points) {
			if (mp.gln.equals(mfzo) && mp.lg.equals(lg)) {
				if (points > mp.points) {
					mp.points = points;
				}
				return;
			}
		}
		this.points.add(new MFZOPoints(mfzo, lg, points));
	}

	/**
	 * Accumulates instead: 2.0 then 1.5 gives 3.5.
	 */
	public void sumPoints(String mfzo, String lg, double points) {
		for (MFZOPoints mp : this.points) {
			if (mp.gln.equals(mfzo) && mp.lg.equals(lg)) {
				mp.points += points;
				return;
			}
		}
		this.points.add(new MFZOPoints(mfzo, lg, points));
	}

	/**
	 * Groups points by mfzo in sorted key order and keeps the highest value per lg within each
	 * group. Points (A, x, 1.0) and (A, y, 2.5) with mfzo list [A] give "[[x*1.0:y*2.5]A,[A]]".
	 */
	public String getMFZOString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");

		Map<String, List<LgPunkt>> mfzoPoints = new TreeMap<>();
		for (MFZOPoints p : this.points) {
			if (!mfzoPoints.containsKey(p.gln)) {
				mfzoPoints.put(p.gln, new ArrayList<>());
			}
			List<LgPunkt> lgpunkte = mfzoPoints.get(p.gln);
			LgPunkt lgpunkt = null;
			for (LgPunkt lp : lgpunkte) {
				if (lp.lg.equals(p.lg)) {
					lgpunkt = lp;
					break;
				}
			}
			if (lgpunkt == null) {
				lgpunkte.add(new LgPunkt(p.lg, p.points));
			} else {
				if (p.points > lgpunkt.punkte) {
					lgpunkt.punkte = p.points;
				}
			}
		}

		for (String mfzo : mfzoPoints.keySet()) {
			sb.append("[");
			for (LgPunkt lp : mfzoPoints.get(mfzo)) {
				// Locale.ENGLISH forces a dot as the decimal separator, with one decimal place.
				sb.append(String.format(Locale.ENGLISH, "%s*%.1f", lp.lg, lp.punkte)).append(":");
			}
			if (sb.toString().endsWith(":")) {
				sb.setLength(sb.length() - 1);
			}
			sb.append("]");
			sb.append(mfzo);
			sb.append(",");
		}

		sb.append("[");

		for (String s : this.mfzo) {
			sb.append(s).append(":");
		}

		// With an empty mfzo list the last character is "[", so nothing is removed and the tail is
		// "[]]".
		if (sb.toString().endsWith(":")) {
			sb.setLength(sb.length() - 1);
		}
		sb.append("]");
		sb.append("]");

		return sb.toString();
	}
}
