/*
 * Builds a bottom-sheet share dialog with WeChat, Moments and QQ buttons. On a tap it asks the
 * ShareSponsor for the current ShareData, tags its url with a source number for the chosen
 * platform, and sends it as a web-page share through the share library. The dialog is created
 * lazily on the first show and kept until setContext receives a different activity, so it is
 * inflated against the activity it is shown over. Share results go to the UMShareListener given at
 * construction.
 */
package com.bratatro.citygroup.utilitie.share

import android.support.design.widget.BottomSheetDialog
import android.view.LayoutInflater
import android.view.View
import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseActivity
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

class ShareModel(private val shareListener: UMShareListener,
                 private var mContext: BaseActivity?,
                 private val shareSponsor: ShareSponsor) {
    private var sharePop: BottomSheetDialog? = null

    var startShare: Boolean = false

    /**
     * Activities are compared by identity. A different activity drops the cached dialog, so the
     * next show rebuilds it for that activity.
     */
    fun setContext(mContext: BaseActivity) {
        if (this.mContext !== mContext) {
            sharePop = null
        }
        this.mContext = mContext
    }

    fun show() {
        if (sharePop == null) {
            initPopView()
        }
        sharePop!!.show()
    }


    private fun initPopView() {
        val view = LayoutInflater.from(mContext).inflate(R.layout.dlg_share_icons, null)//获取Layout资源文件
        view.findViewById<View>(R.id.wx).setOnClickListener { sharePacket(1) }
        view.findViewById<View>(R.id.pyq).setOnClickListener { sharePacket(2) }
        view.findViewById<View>(R.id.qq).setOnClickListener { sharePacket(3) }
        view.findViewById<View>(R.id.cancel).setOnClickListener { sharePop!!.dismiss() }
        sharePop = BottomSheetDialog(mContext!!)
        sharePop!!.setContentView(view)
    }


    /**
     * The button number maps to a platform and a source tag: 1 is WeChat with source 2, 2 is
     * Moments with source 1, and 3 is QQ with source 3. Any other number keeps the WeChat
     * defaults.
     */
    private fun sharePacket(source: Int) {
        var shareMedia: SHARE_MEDIA = SHARE_MEDIA.WEIXIN
        var src = 2
        when (source) {
            1 -> {
                shareMedia = SHARE_MEDIA.WEIXIN
                src = 2
            }
            2 -> {
                shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE
                src = 1
            }
            3 -> {
                shareMedia = SHARE_MEDIA.QQ
                src = 3
            }
        }
        val data = shareSponsor.shareData()
        var url = data.url
        // A null or empty url is passed on unchanged. With no query, the tag starts one, so page
        // from QQ becomes page?source=3. With a query, an ampersand is added unless it is already
        // last, so page?a=1 from Moments becomes page?a=1&source=1.
        if (!data.url.isNullOrEmpty()) {
            data.url?.let {
                url = if (!it.contains('?')) {
                    "$url?source=${src}"
                } else {
                    if (!(it.endsWith('&'))) url = it.plus("&")
                    "${url}source=${src}"
                }
            }
        }
        // The tagged url is written back into the ShareData object that the sponsor returned.
        data.url = url
        val web = UMWeb(data.url ?: "")
        web.title = data.title ?: ""
        if (!data.imgUrl.isNullOrEmpty()) {
            val image = UMImage(mContext, data.imgUrl)
            web.thumb = image
        } else {
            val image = UMImage(mContext, R.mipmap.ic_launcher)
            web.thumb = image
        }
        web.description = data.description ?: ""
        ShareAction(mContext).withText(data.title ?: "").withMedia(web)
                .setPlatform(shareMedia)
                .setCallback(shareListener)
                .share()
        sharePop!!.dismiss()
    }

    interface ShareSponsor {
        fun shareData(): ShareData
    }

    class ShareData {
        var title: String? = null
        var imgUrl: String? = null
        var url: String? = null
        var description: String? = null
    }
}
