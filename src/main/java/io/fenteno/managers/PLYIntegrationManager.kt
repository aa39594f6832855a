package io.fenteno.managers

/** Attributes (such as partner user ids) handed to third-party integrations. */
object PLYIntegrationManager {
    val attributes: MutableMap<String, String> = mutableMapOf()
}
