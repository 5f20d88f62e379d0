/*
 * Care areas; release and list names start with their first letters A, P and R.
 */
package splg;

public enum Bereich {
	Akutsomatik,
	Psychiatrie,
	Rehabilitation
}
