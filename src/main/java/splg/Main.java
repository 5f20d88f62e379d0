/*
 * Command-line entry: "version" prints the version, "help" or no argument prints usage, and any
 * other command prints nothing.
 */
package splg;

public class Main {

	public static void main(String[] args) throws Exception {
		String cmd = (args.length > 0) ? args[0] : "help";
		
		if(cmd.equals("version")) {
			System.out.println(Version.get());
		}
		else if(cmd.equals("help")) {
			help();
		}
	}
	
	private static void help() {
		System.out.println("splg-grouper.jar <cmd> [<arg> ...]");
		System.out.println("  version");
		System.out.println("    - Displays the version of the module");
	}		
}
