/*
 * Stand-in for the embedded Scheme engine, which is outside code that cannot be had here: part of a
 * small interpreter that runs the grouping logic. A primitive procedure written in Java.
 */
package scheme;

interface Procedure {
	Object apply(Object[] args);
}
