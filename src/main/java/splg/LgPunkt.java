/*
 * Pairs an lg code with a points value, with no checks on either.
 */
package splg;

public class LgPunkt {
	public String lg;
	public double punkte;

	public LgPunkt(String lg, double punkte) {
		this.lg = lg;
		this.punkte = punkte;
	}
}
