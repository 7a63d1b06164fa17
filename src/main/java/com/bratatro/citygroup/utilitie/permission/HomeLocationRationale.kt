/*
 * Shows a dialog that lists the requested permissions by readable name and hands the user's choice
 * back to the pending request. The request stays paused until a button is pressed.
 */
package com.bratatro.citygroup.utilitie.permission

import android.content.Context
import android.support.v7.app.AlertDialog
import android.text.TextUtils

import com.bratatro.citygroup.R
import com.yanzhenjie.permission.Permission
import com.yanzhenjie.permission.Rationale
import com.yanzhenjie.permission.RequestExecutor

/**
 * Asks the user, before the system prompt, whether to go on granting the location permission.
 */
class HomeLocationRationale : Rationale<List<String>> {

    override fun showRationale(context: Context, permissions: List<String>, executor: RequestExecutor) {
        // transformText maps permission strings to readable names, and the message joins them one
        // per line.
        val permissionNames = Permission.transformText(context, permissions)
        // setCancelable(false) blocks back and outside taps, so only a button can close the dialog
        // and the executor always gets a decision.
        AlertDialog.Builder(context)
            .setCancelable(false)
            .setTitle(R.string.title_dialog)
            .setMessage(context.getString(R.string.message_permission_rationale, TextUtils.join("\n", permissionNames)))
            // 继续：必须调用executor.execute()；中断：必须调用executor.cancel()
            .setPositiveButton(R.string.resume) { _, _ -> executor.execute() }
            .setNegativeButton(R.string.cancel) { _, _ -> executor.cancel() }
            .show()
    }
}
