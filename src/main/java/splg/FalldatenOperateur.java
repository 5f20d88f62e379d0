/*
 * An operator of a treatment; with gln and funktion set it renders as "g1,1,".
 */
package splg;

public class FalldatenOperateur {
	public String gln;
	public String funktion;
	public String zulassung;
}
