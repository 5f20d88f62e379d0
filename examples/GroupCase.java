/*
 * Builds one case by hand and groups it through the library from the command line. A Grouper is
 * made from the licence file and given the definitions and Spitalliste sources, then asked to
 * resolve the release and group the case. The sources are set before setRelease, because it looks
 * the release up in them. Its refusals arrive as IllegalStateException and end the run with status
 * 1, while a wrong argument count ends it with status 2.
 */
import java.io.File;

import splg.Falldaten;
import splg.FalldatenBehandlung;
import splg.FalldatenDiagnose;
import splg.FalldatenOperateur;
import splg.Grouper;
import splg.Result;

/**
 * Groups one case as a caller of the library does:
 * java -cp target/splg-grouper.jar examples/GroupCase.java LICENSE DEFDIR SLDIR RELEASE
 */
public class GroupCase {

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: GroupCase LICENSE DEFDIR SLDIR RELEASE");
			System.exit(2);
		}
		Grouper grouper = Grouper.create(new File(args[0]));
		grouper.setDefdir(new File(args[1]));
		grouper.setSldir(new File(args[2]));

		Falldaten fall = new Falldaten();
		fall.burnr = "12345";
		fall.fallid = "1";
		// The exit date is written as yyyyMMdd, the same form the tests pass.
		fall.austritt = "20240315";
		FalldatenDiagnose diagnose = new FalldatenDiagnose();
		diagnose.code = "I210";
		fall.diagnosen.add(diagnose);
		FalldatenBehandlung behandlung = new FalldatenBehandlung();
		behandlung.code = "36.10";
		FalldatenOperateur operateur = new FalldatenOperateur();
		operateur.gln = "7601000000000";
		operateur.funktion = "1";
		behandlung.operateure.add(operateur);
		fall.behandlungen.add(behandlung);

		try {
			grouper.setRelease(args[3]);
			Result r = grouper.group(fall);
			System.out.println("splg:        " + r.splg + " (raw " + r.splg_raw + ")");
			System.out.println("lgs:         " + r.lgs + ", quer " + r.quer);
			System.out.println("mfzs, mfzo:  " + r.mfzs + ", " + r.getMFZOString());
			System.out.println("slst:        " + r.slst + ", lactrl " + r.lactrl + " " + r.lactrlcodes);
			System.out.println("errorcode:   " + r.getErrorCode());
			System.out.println("notes:       " + r.notes);
			System.out.println("versions:    " + r.defversion + " " + r.spitallisten);
		} catch (IllegalStateException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
