/*
 * Holds one build-level public key constant as a static string.
 */
package ir.jalderex.cornellnotes;

/** Bazaar public key for this build. */
final class BazaarBuild {
    static final String PUBLIC_KEY = "";
}
