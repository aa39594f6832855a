package io.fenteno.views.debug

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.TextView
import io.fenteno.ext.PLYConnection

/** A sheet at the bottom of the screen with the SDK's debug details. */
class DebugBottomSheet(context: Context) : Dialog(context) {
    val text = TextView(context).also { setContentView(it) }

    init {
        window?.setGravity(Gravity.BOTTOM)
    }

    companion object {
        /** Shows [connection] in [sheet]. */
        @JvmStatic
        fun showConnection(sheet: DebugBottomSheet, connection: PLYConnection): Any {
            sheet.text.text = "Connected as ${connection.appId}"
            sheet.show()
            return Unit
        }
    }
}
