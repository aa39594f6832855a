/*
 * Keeps a queue of purchase event payloads as one JSON array string in private shared preferences.
 * Each change reads the whole list, applies a function and writes the result back. Both load and
 * update are synchronized on this object, so changes made within one process do not interleave.
 * Events leave the queue only through markSent.
 */
package unnamed

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Purchase events waiting to reach the backend, each with its next retry time. */
object Subscription {
    private const val FILE_NAME = "purchase_events"
    private const val KEY = "events"
    /**
     * 15 × 60,000 ms = 900,000 ms.
     */
    private const val RETRY_DELAY_MS = 15 * 60_000L

    /**
     * Immutable: markFailed swaps in a copy with the new time instead of changing the event.
     */
    class PurchaseEvent(val id: String, val payload: JSONObject, val nextRetryAt: Long)

    /** Stores a new event, due at once. */
    fun addEvent(context: Context, payload: JSONObject) {
        /**
         * A random UUID keeps ids distinct, so markSent and markFailed touch only this event.
         * Stamping it with the current time makes it pass the retry filter at once.
         */
        update(context) { it + PurchaseEvent(UUID.randomUUID().toString(), payload, System.currentTimeMillis()) }
    }

    /** Every event not yet sent. */
    fun getPendingEvents(context: Context): List<PurchaseEvent> = load(context)

    /** The events whose retry time has come. */
    fun getEventsReadyForRetry(context: Context): List<PurchaseEvent> {
        val now = System.currentTimeMillis()
        // The test is <=, so an event stamped exactly now counts as ready.
        return load(context).filter { it.nextRetryAt <= now }
    }

    /**
     * An unknown id leaves the list as it was, but the list is still rewritten.
     */
    fun markSent(context: Context, id: String) = update(context) { events -> events.filter { it.id != id } }

    /** Due again in 15 minutes. */
    fun markFailed(context: Context, id: String) = update(context) { events ->
        events.map { if (it.id != id) it else PurchaseEvent(it.id, it.payload, System.currentTimeMillis() + RETRY_DELAY_MS) }
    }

    /**
     * Reading, changing and writing happen under one lock, so two updates cannot drop each other's
     * change.
     */
    @Synchronized
    private fun update(context: Context, change: (List<PurchaseEvent>) -> List<PurchaseEvent>) {
        val array = JSONArray()
        change(load(context)).forEach {
            array.put(JSONObject().put("id", it.id).put("payload", it.payload).put("next_retry_at", it.nextRetryAt))
        }
        // commit writes synchronously, so a load right afterwards sees the change.
        prefs(context).edit().putString(KEY, array.toString()).commit()
    }

    @Synchronized
    private fun load(context: Context): List<PurchaseEvent> {
        // A missing key reads as an empty list.
        val array = JSONArray(prefs(context).getString(KEY, null) ?: "[]")
        return (0 until array.length()).map {
            val o = array.getJSONObject(it)
            PurchaseEvent(o.getString("id"), o.getJSONObject("payload"), o.getLong("next_retry_at"))
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
}
