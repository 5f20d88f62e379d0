/*
 * A patient movement held as four plain strings, with no checks or defaults.
 */
package splg;

public class FalldatenPatientenbewegung {
	public String beginn;
	public String ende;
	public String art;
	public String burnr;
}
