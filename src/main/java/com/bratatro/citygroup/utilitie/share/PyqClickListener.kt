package com.bratatro.citygroup.utilitie.share

import android.view.View

/**
 * Sends a click to the Moments image share, which the dialog never wires itself.
 */
internal class PyqClickListener(private val model: ShareWeiXinModel) : View.OnClickListener {

    override fun onClick(v: View) {
        model.sharePacket(2)
    }
}
