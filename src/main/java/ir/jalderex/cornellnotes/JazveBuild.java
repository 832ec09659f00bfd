/*
 * Holds a single static constant and has no instance behaviour.
 */
package ir.jalderex.cornellnotes;

final class JazveBuild {
    /** Social profile link; empty when none is set. */
    static final String SOCIAL_URL = "";
}
