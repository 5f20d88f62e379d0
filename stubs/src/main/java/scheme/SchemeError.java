/*
 * Stand-in for the embedded Scheme engine, which is outside code that cannot be had here: part of a
 * small interpreter that runs the grouping logic. An error raised while reading or evaluating.
 */
package scheme;

public class SchemeError extends RuntimeException {
	public SchemeError(String message) {
		super(message);
	}
}
