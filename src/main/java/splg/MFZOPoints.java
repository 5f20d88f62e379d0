/*
 * Points that one gln earns on one lg code, the unit that ResultTest prints per gln.
 */
package splg;

public class MFZOPoints {
	public String gln;
	public String lg;
	public double points;

	public MFZOPoints(String gln, String lg, double points) {
		this.gln = gln;
		this.lg = lg;
		this.points = points;
	}
}
