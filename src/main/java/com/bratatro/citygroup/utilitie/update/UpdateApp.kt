package com.bratatro.citygroup.utilitie.update

import android.app.Activity

import com.vector.update_app.HttpManager
import com.vector.update_app.UpdateAppManager

/**
 * Builds the update check of this activity for updateUrl; init sets the rest of the builder.
 */
fun Activity.updateApp(updateUrl: String, httpManager: HttpManager, init: UpdateAppManager.Builder.() -> Unit): UpdateAppManager {
    return UpdateAppManager.Builder()
        .setActivity(this)
        .setHttpManager(httpManager)
        .setUpdateUrl(updateUrl)
        .apply(init)
        .build()
}
