package unnamed

import android.app.Activity

/** What the page's activity provides for a purchase (MainActivity implements it). */
interface PurchaseHost {
    /** The activity the store's purchase screen starts from. */
    val purchaseActivity: Activity
}
