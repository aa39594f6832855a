// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served here):
// getInstance, logEvent, appInstanceId and setAnalyticsCollectionEnabled; it sends nothing and records
// what it is given.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAnalytics private constructor() {
    /** Events logged so far, in order: name to params. */
    val loggedEvents: MutableList<Pair<String, Bundle?>> = java.util.Collections.synchronizedList(mutableListOf())

    private val instanceId = UUID.randomUUID().toString().replace("-", "")

    private var collectionEnabled = true

    /** The app instance id, as the real SDK hands it out: a completed Task, failed while collection is off. */
    val appInstanceId: Task<String?>
        get() = if (collectionEnabled) Tasks.forResult(instanceId)
        else Tasks.forException(IllegalStateException("Analytics collection is off"))

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun logEvent(name: String, params: Bundle?) {
        loggedEvents.add(name to params)
    }

    companion object {
        private val instance by lazy { FirebaseAnalytics() }

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
