/*
 * Licence modules, one per Bereich; the tests check Grouper_Akutsomatik on refused licences.
 */
package splg;

public enum GrouperLicenseModule {
	Grouper_Akutsomatik,
	Grouper_Rehabilitation,
	Grouper_Psychiatrie
}
