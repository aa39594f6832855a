package io.fenteno.managers

import io.fenteno.models.privacy.BuiltInAttribute

/** The built-in attributes recorded for the user's sessions. */
object PLYSessionManager {
    val builtInAttributes: MutableMap<BuiltInAttribute, Any> = mutableMapOf()

    /** Forgets the given attributes, which a disallowed purpose restricts. */
    fun clearForPrivacy(attributes: List<BuiltInAttribute>) {
        attributes.forEach { builtInAttributes.remove(it) }
    }
}
