/*
 * Logs a start_recording analytics event with empty parameters through the web app interface
 * whenever run is called.
 */
package com.zaldeno.core.webapp

import org.json.JSONObject
import unnamed.AdLogger

class StartRecordingLambda(private val webAppInterface: WebAppInterface) {

    fun run() {
        AdLogger.debug("Triggering analytics event: start_recording")
        val params = JSONObject()

        webAppInterface.logEvent("start_recording", params)
    }
}
