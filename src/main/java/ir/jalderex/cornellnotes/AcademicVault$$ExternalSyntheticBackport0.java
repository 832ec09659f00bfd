/*
 * Declares an empty public final class in the package, with no members.
 */
package ir.jalderex.cornellnotes;

public final class AcademicVault$$ExternalSyntheticBackport0 {
}
