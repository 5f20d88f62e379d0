/*
 * Stand-in for the embedded Scheme engine, which is outside code that cannot be had here: part of a
 * small interpreter that runs the grouping logic. A pair (cons cell) of Scheme data.
 */
package scheme;

public final class Pair {
	public Object car;
	public Object cdr;

	public Pair(Object car, Object cdr) {
		this.car = car;
		this.cdr = cdr;
	}
}
