/*
 * Failure categories for model-service calls: HTTP errors, network faults, and blocked or
 * truncated responses.
 */
package ir.jalderex.cornellnotes;

enum ApiFailure {
    KEY_INVALID, PERMISSION_DENIED, REGION_UNSUPPORTED, QUOTA_MINUTE, QUOTA_DAY,
    INSUFFICIENT_CREDIT, MODEL_NOT_FOUND, PARAM_REJECTED, PAYLOAD_TOO_LARGE,
    UNSUPPORTED_MEDIA, SAFETY_BLOCK, RECITATION_BLOCK, SERVER_BUSY, NETWORK,
    TIMEOUT, OUTPUT_TRUNCATED, UNKNOWN
}
