/*
 * A severity text plus a number, printed as "E2". Ordering compares severity first, then numbers
 * as integers, so E2 comes before E12.
 */
package splg;

public class ErrorCode implements Comparable<ErrorCode> {
	public String severity;
	public int number;

	public ErrorCode(String severity, int number) {
		this.severity = severity;
		this.number = number;
	}

	public String getCode() {
		return severity + number;
	}

	@Override
	public int compareTo(ErrorCode o) {
		int c = severity.compareTo(o.severity);
		return c != 0 ? c : Integer.compare(number, o.number);
	}
}
