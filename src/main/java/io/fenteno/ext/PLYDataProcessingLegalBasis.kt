package io.fenteno.ext

/** Why a user attribute may be processed: needed for the service, or optional (needs consent). */
enum class PLYDataProcessingLegalBasis {
    ESSENTIAL,
    OPTIONAL
}
