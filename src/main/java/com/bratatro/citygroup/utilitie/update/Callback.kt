package com.bratatro.citygroup.utilitie.update

import com.vector.update_app.UpdateAppBean
import com.vector.update_app.UpdateCallback

/**
 * An UpdateCallback set up with lambdas. With no parseJson lambda the answer counts as no update;
 * a new version shows the library's update dialog.
 */
class Callback : UpdateCallback() {

    private var parseJsonListener: ((String) -> UpdateAppBean)? = null
    private var onBeforeListener: (() -> Unit)? = null
    private var onAfterListener: (() -> Unit)? = null
    private var noNewAppListener: (() -> Unit)? = null

    fun parseJson(listener: (String) -> UpdateAppBean) {
        parseJsonListener = listener
    }

    fun onBefore(listener: () -> Unit) {
        onBeforeListener = listener
    }

    fun onAfter(listener: () -> Unit) {
        onAfterListener = listener
    }

    fun noNewApp(listener: () -> Unit) {
        noNewAppListener = listener
    }

    override fun parseJson(json: String): UpdateAppBean = parseJsonListener?.invoke(json) ?: UpdateAppBean()

    override fun onBefore() {
        onBeforeListener?.invoke()
    }

    override fun onAfter() {
        onAfterListener?.invoke()
    }

    override fun noNewApp(error: String?) {
        noNewAppListener?.invoke()
    }
}
