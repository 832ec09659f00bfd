/*
 * Declares an empty final class with no fields or methods.
 */
package ir.jalderex.cornellnotes;

public final class LessonResumeJob$$ExternalSyntheticBackportWithForwarding0 {
}
