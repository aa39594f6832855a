package io.fenteno.models.privacy

/** Attributes the SDK records about the user's sessions by itself. */
enum class BuiltInAttribute {
    SESSION_COUNT,
    LAST_SESSION_DATE,
    USER_ID,
    PRESENTATIONS_SEEN
}
