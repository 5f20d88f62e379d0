/*
 * One treatment; with only code set it renders as "36.10,,,", followed by its operators.
 */
package splg;

import java.util.ArrayList;
import java.util.List;

public class FalldatenBehandlung {
	public String code;
	public String seitigkeit;
	public String beginn;
	public String ambExt;
	public List<FalldatenOperateur> operateure = new ArrayList<>();
}
