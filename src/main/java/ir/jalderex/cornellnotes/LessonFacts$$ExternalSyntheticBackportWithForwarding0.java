/*
 * Declares an empty public final class with no fields or methods.
 */
package ir.jalderex.cornellnotes;

public final class LessonFacts$$ExternalSyntheticBackportWithForwarding0 {
}
