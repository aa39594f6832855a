/*
 * Runs the upload workers under WorkManager's test setup against TestServer: the events upload,
 * the install referrer upload and the purchase event retry. Tests that need the bearer token get
 * it from env.register, then wait on the unique work and check what the server received.
 */
package com.zaldeno.core.workers

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.Subscription
import unnamed.TestServer

@RunWith(RobolectricTestRunner::class)
class UploadWorkersTest {
    @get:Rule val env = TestServer()

    @Test
    fun eventsUploadSendsOnlyWithStoredToken() {
        // With no stored token, the work runs but sends nothing.
        AppEventsUploadWorker.enqueueIfIdle(env.app)
        env.awaitWork("app_events_upload")
        assertEquals(0, env.received("/api/events").size)

        // register stores the bearer token and returns it.
        val token = env.register()
        AppEventsUploadWorker.enqueueIfIdle(env.app)
        env.awaitWork("app_events_upload")
        val sent = env.received("/api/events").single()
        assertEquals(200, sent.status)
        assertEquals("Bearer $token", sent.header("Authorization"))
        assertEquals("com.zaldeno.core", sent.header("X-requested-with"))
        // Nothing was queued, so the events array is empty.
        assertEquals("[]", JSONObject(sent.body).getJSONArray("events").toString())
    }

    @Test
    fun referrerUploadFailsWithoutReferrerOrToken() {
        // REPLACE lets each call start a new run under the same unique name.
        fun upload(referrer: String?): WorkInfo.State {
            val request = OneTimeWorkRequest.Builder(InstallReferrerUploadWorker::class.java)
                .setInputData(workDataOf("referrer" to referrer)).build()
            WorkManager.getInstance(env.app).enqueueUniqueWork("install_referrer_upload", ExistingWorkPolicy.REPLACE, request)
            return env.awaitWork("install_referrer_upload").state
        }
        // Without a token the upload fails, even with a referrer.
        assertEquals(WorkInfo.State.FAILED, upload("utm_source=ads"))
        env.register()
        // With a token but no referrer, it still fails.
        assertEquals(WorkInfo.State.FAILED, upload(null))
        assertEquals(WorkInfo.State.SUCCEEDED, upload("utm_source=ads"))
        assertEquals("utm_source=ads", JSONObject(env.received("/api/users/referrer").single().body).getString("referrer"))
    }

    @Test
    fun duePurchaseEventIsSentAndRetryRescheduled() {
        env.register()
        // "later" is marked failed, which moves its retry 15 minutes ahead; "due" is added
        // afterwards and is ready at once.
        Subscription.addEvent(env.app, JSONObject().put("order_id", "later"))
        Subscription.markFailed(env.app, Subscription.getPendingEvents(env.app).single().id)
        Subscription.addEvent(env.app, JSONObject().put("order_id", "due"))

        PurchaseEventRetryWorker.scheduleRetryWork(env.app)
        val work = { WorkManager.getInstance(env.app).getWorkInfosForUniqueWork("purchase_event_retry_work").get().single() }
        val first = work().id
        // Lifts the initial delay so the enqueued work runs now.
        WorkManagerTestInitHelper.getTestDriver(env.app)!!.setInitialDelayMet(first)
        // Waits until one event is left, meaning the worker removed the one it sent.
        env.await { Subscription.getPendingEvents(env.app).size == 1 }

        // Only the ready event was posted, and "later" stays pending.
        assertEquals("due", JSONObject(env.received("/api/purchases/events").single().body).getString("order_id"))
        assertEquals("later", Subscription.getPendingEvents(env.app).single().payload.getString("order_id"))
        // A new id shows the worker enqueued a fresh request for the remaining event, which now
        // waits as ENQUEUED.
        assertNotEquals(first, work().id)
        assertEquals(WorkInfo.State.ENQUEUED, work().state)
    }
}
