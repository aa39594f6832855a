package io.fenteno.views.presentation

import io.fenteno.ext.presentation.PLYPresentationBase

/** A placement's presentation once loaded, or the error that stopped the load. */
class PLYPresentationViewModel {
    @Volatile
    var presentation: PLYPresentationBase.Loaded? = null

    @Volatile
    var error: Throwable? = null

    companion object {
        /** Records [error] as the state of [model]. */
        @JvmStatic
        fun recordError(model: PLYPresentationViewModel, error: Throwable): Any {
            model.error = error
            return Unit
        }
    }
}
