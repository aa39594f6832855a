/*
 * Builds the splash screen's background, progress bar drawable and text colours. Instances come
 * only through from(context), and each getter reads its colour resource again on every call.
 */
package com.zaldeno.core.views

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import com.zaldeno.core.R

/** Colours of the splash screen, taken from the app's colour resources. */
class SplashTheme private constructor(private val context: Context) {
    private fun color(id: Int): Int = context.getColor(id)

    fun background(): Drawable = ColorDrawable(color(R.color.splash_background))

    /** A flat horizontal bar: the track, and the progress clipped to the current level. */
    fun progressDrawable(resources: Resources): Drawable {
        val track = ColorDrawable(resources.getColor(R.color.splash_progress_track, null))
        // ClipDrawable draws a share of its width set by its level out of 10000: level 2500 shows
        // the progress colour over the first quarter, from the start edge.
        val progress = ClipDrawable(ColorDrawable(resources.getColor(R.color.splash_progress, null)),
            Gravity.START, ClipDrawable.HORIZONTAL)
        return LayerDrawable(arrayOf(track, progress)).apply {
            // ProgressBar finds its layers by these two ids, so the clipped layer receives the
            // level it sets.
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
        }
    }

    fun appNameColor(): Int = color(R.color.splash_app_name)

    fun versionColor(): Int = color(R.color.splash_version)

    fun statusColor(): Int = color(R.color.splash_status)

    companion object {
        fun from(context: Context): SplashTheme = SplashTheme(context)
    }
}
