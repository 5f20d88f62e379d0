/*
 * Licence types; the test licence text names Entwicklerlizenz after its version number.
 */
package splg;

public enum GrouperLicenseType {
	Entwicklerlizenz
}
