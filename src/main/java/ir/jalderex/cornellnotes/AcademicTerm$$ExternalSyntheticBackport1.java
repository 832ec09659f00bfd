/*
 * Declares an empty final class with no fields, constructors or methods of its own.
 */
package ir.jalderex.cornellnotes;

public final class AcademicTerm$$ExternalSyntheticBackport1 {}
