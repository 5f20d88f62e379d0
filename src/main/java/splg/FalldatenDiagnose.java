/*
 * One diagnosis; with only code set it renders as "I210,,".
 */
package splg;

public class FalldatenDiagnose {
	public String code;
	public String seitigkeit;
	public String zusatz;
}
