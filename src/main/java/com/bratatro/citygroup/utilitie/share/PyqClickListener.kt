package com.bratatro.citygroup.utilitie.share

import android.view.View

/**
 * Sends a click on the Moments button to the Moments image share.
 */
internal class PyqClickListener(private val model: ShareWeiXinModel) : View.OnClickListener {

    override fun onClick(v: View) {
        model.sharePacket(2)
    }
}
