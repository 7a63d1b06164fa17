/*
 * Offers a centred popup for sharing a red packet when the share info is flagged valid. show first
 * registers a lifecycle observer that releases the UMeng share API when the fragment is destroyed.
 * It then builds an EasyPopup: the cancel button only closes it, while the confirm button closes
 * it and launches ShareModel with the link, title, icon and text from RedShareInfo. Share outcomes
 * go to a listener whose callbacks are empty, so nothing reacts after sharing.
 */
package com.bratatro.citygroup.module.order

import android.annotation.SuppressLint
import android.arch.lifecycle.GenericLifecycleObserver
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.bratatro.citygroup.R
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.data.model.RedShareInfo
import com.bratatro.citygroup.utilitie.share.ShareModel
import com.bratatro.citygroup.widget.easypopup.EasyPopup
import com.github.carecluse.superutil.ScreenUtils
import com.github.carecluse.superutil.SizeUtils
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

import me.yokeyword.fragmentation.SupportFragment

object ShareRedPopup {

    @SuppressLint("SetTextI18n")
    fun show(fragment: SupportFragment, shareInfo: RedShareInfo) {
        // Any validFlag other than 1, for example 0, returns before the observer is registered or
        // the popup built, so nothing is shown.
        if (shareInfo.validFlag != 1) return
        // Every valid call adds another observer, and each one releases the share API on
        // ON_DESTROY. If activity is already null at that point, the release is skipped.
        fragment.lifecycle.addObserver(object : GenericLifecycleObserver {
            override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    fragment.activity?.let {
                        UMShareAPI.get(it).release()
                    }
                }
            }

        })
        // The popup is 80% of screen width, so a 1080 px screen gives 864 px. It is built with
        // focus and outside handling disabled, dims the background and is centred on fragment.view
        // with a 32 dp y offset.
        EasyPopup.create(fragment.activity)
                .setContentView(R.layout.pop_share_packet)
                .setOnViewListener(object : EasyPopup.OnViewListener {
                    override fun initViews(view: View, popup: EasyPopup) {
                        // With the ?. lookups, a view the layout lacks is skipped instead of
                        // throwing.
                        view.findViewById<TextView>(R.id.remind)?.text =
                                "恭喜获得${shareInfo.redPaperCount}个红包"
                        view.findViewById<View>(R.id.cancel)?.setOnClickListener {
                            popup.dismiss()
                        }
                        view.findViewById<View>(R.id.confirm)?.setOnClickListener { v ->
                            popup.dismiss()
                            val listener = object : UMShareListener {
                                override fun onResult(platform: SHARE_MEDIA?) {
                                }

                                override fun onCancel(platform: SHARE_MEDIA?) {
                                }

                                override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {
                                }

                                override fun onStart(platform: SHARE_MEDIA?) {
                                }
                            }
                            // The clicked view's context is cast to BaseActivity, so the popup
                            // must be shown inside such an activity. The shareData callback copies
                            // its fields from shareInfo each time it is called.
                            ShareModel(listener, (v.context as BaseActivity), object : ShareModel.ShareSponsor {
                                override fun shareData(): ShareModel.ShareData {
                                    return ShareModel.ShareData().apply {
                                        title = shareInfo.shareUrlTitle
                                        imgUrl = shareInfo.shareUrlicon
                                        url = shareInfo.shareUrl
                                        description = shareInfo.shareUrlContent
                                    }
                                }

                            })
                                    .show()
                        }

                    }

                })
                .setFocusAndOutsideEnable(false)
                .setWidth((ScreenUtils.getScreenWidth() * 0.8f).toInt())
                .setBackgroundDimEnable(true)
                .setAnimationStyle(R.style.UpdateAppDialog)
                .showAtLocation(fragment.view, Gravity.CENTER, 0, SizeUtils.dp2px(32f))
    }
}
