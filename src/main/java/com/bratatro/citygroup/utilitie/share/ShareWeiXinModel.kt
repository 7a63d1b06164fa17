/*
 * Shows a bottom-sheet dialog for sharing a ShareData record to WeChat, either as a mini-program
 * card or, from the Moments button, as an image built by the server. show must run first because
 * it stores the record that every share path reads. The dialog is built lazily and reused until
 * setContext receives another activity. Mini-program shares download the record's image, shrink it
 * off the main thread and attach it as the thumbnail. Moments shares fetch an image for the user
 * and goods ids, or share the app icon on error.
 */
package com.bratatro.citygroup.utilitie.share

import android.annotation.SuppressLint
import android.support.design.widget.BottomSheetDialog
import android.view.LayoutInflater
import android.view.View
import com.bratatro.citygroup.R
import com.bratatro.citygroup.api.MineService
import com.bratatro.citygroup.base.BaseActivity
import com.bratatro.citygroup.data.model.User
import com.bratatro.citygroup.utilitie.retrofit.RetrofitManager
import com.github.carecluse.superutil.CacheDiskUtils
import com.github.carecluse.superutil.SPUtils
import com.umeng.socialize.Config
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMMin
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import com.bratatro.citygroup.utilitie.utils.ImageResizeUtil

class ShareWeiXinModel(private val shareListener: UMShareListener, internal var mContext: BaseActivity?) {
    private var sharePop: BottomSheetDialog? = null

    private var data: ShareData? = null

    var startShare: Boolean = false

    fun setContext(mContext: BaseActivity) {
        if (this.mContext !== mContext) {
            sharePop = null
        }
        this.mContext = mContext
    }

    fun show(shareData: ShareData) {
        data = shareData
        if (sharePop == null) {
            initPopView()
        }
        refreshView()
        sharePop!!.show()
    }

    /**
     * Moments is hidden with INVISIBLE, which keeps its space in the row, whenever the record has
     * a merchantId. The check runs on every show because the dialog is reused across records.
     */
    private fun refreshView() {
        sharePop?.let {
            if (!(it.findViewById<View>(R.id.pyq) == null)) {
                 it.findViewById<View>(R.id.pyq).visibility = if (data?.merchantId != null) View.INVISIBLE else View.VISIBLE
            }
        }

    }

    private fun initPopView() {
        val view = LayoutInflater.from(mContext).inflate(R.layout.dlg_share_icons, null)//获取Layout资源文件
        view.findViewById<View>(R.id.wx).setOnClickListener { sharePacket(1) }
        view.findViewById<View>(R.id.pyq).setOnClickListener(PyqClickListener(this))
        view.findViewById<View>(R.id.cancel).setOnClickListener { sharePop!!.dismiss() }
        sharePop = BottomSheetDialog(mContext!!)
        sharePop!!.setContentView(view)
    }

    /**
     * Only 2 leads to the Moments image share. Both 1 and every other number send the mini-program
     * card to WeChat.
     */
    internal fun sharePacket(source: Int) {
        when (source) {
            1 -> shareToMin(SHARE_MEDIA.WEIXIN)
            2 -> shareToCircle(SHARE_MEDIA.WEIXIN_CIRCLE)
            else -> shareToMin(SHARE_MEDIA.WEIXIN)
        }
    }

    @SuppressLint("CheckResult")
    private fun shareToCircle(media: SHARE_MEDIA) {
        mContext?.showProgress("生成分享图片...")
        val service = RetrofitManager.getRetrofit().create(MineService::class.java)
        // A missing record or missing ids are sent to the image request as 0.
        val userId = if (data != null && data?.userId != null) data?.userId else 0
        val goodsId = if (data != null && data?.goodsId != null) data?.goodsId else 0
        service.shareWeiXinImage(userId!!, goodsId!!)
                .subscribeOn(Schedulers.io())                //请求在新的线程中执行
                .observeOn(AndroidSchedulers.mainThread())       //请求完成后在主线程更显UI
                .subscribe({ response ->
                    val image = UMImage(mContext, response.use { input2byte(it.byteStream()) })
                    // The response body is closed by use after input2byte has copied its bytes.
                    // The title goes along as text.
                    ShareAction(mContext).withText(data?.title ?: "").withMedia(image).setPlatform(media).setCallback(shareListener).share()
                    sharePop?.dismiss()
                    mContext?.dismissProgress()
                }) { throwable ->
                    val image = UMImage(mContext, R.mipmap.ic_launcher)
                    // On a request failure the app icon is shared instead. The dialog and progress
                    // are closed on both paths.
                    ShareAction(mContext).withText(data?.title ?: "").withMedia(image).setPlatform(media).setCallback(shareListener).share()
                    sharePop?.dismiss()
                    mContext?.dismissProgress()
                }
    }

    @SuppressLint("CheckResult")
    private fun shareToMin(media: SHARE_MEDIA) {
        mContext?.showProgress("生成分享图片...")
        val service = RetrofitManager.getRetrofit().create(MineService::class.java)
        // A null imageUrl is requested as an empty string. Every branch below ends in shareToMin,
        // with or without a downloaded image.
        service.image(data?.imageUrl ?: "")
                .subscribeOn(Schedulers.io())                //请求在新的线程中执行
                .observeOn(AndroidSchedulers.mainThread())       //请求完成后在主线程更显UI
                .subscribe({ response ->

                    Observable.just(response.byteStream())
                            .subscribeOn(Schedulers.io())
                            .map {
                                val resizeUtil = ImageResizeUtil()
                                val sampledBitmap = resizeUtil.decodeSampledBitmapFromStream(InputStreamCache(it), 1280, 720)

                                resizeUtil.getBitmapBytes(sampledBitmap, 128, 20)
                            }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({

                                // If decoding fails, shareToMin gets no image and falls back to
                                // the image url or the app icon.
                                shareToMin(media, UMImage(mContext, it))
                            }) { throwable ->
                                shareToMin(media, null)
                            }
                    // Progress closes as soon as the download returns, before the resize chain
                    // above has finished.
                    mContext?.dismissProgress()
                }) { throwable ->
                    shareToMin(media, null)
                    mContext?.dismissProgress()
                }
    }

    /**
     * The thumbnail is the given image if there is one. Otherwise it is the record's imageUrl
     * loaded by the share library, and failing that the app icon.
     */
    internal fun shareToMin(media: SHARE_MEDIA, image: UMImage?) {

        if (!SPUtils.getBoolean("https://www.ehoo100.com/", true)) {
            Config.setMiniTest()
        }
        val min = UMMin("http://www.shop.example/group_buy.html")
        if (image == null) {
            if (data?.imageUrl == null) min.thumb = UMImage(mContext, R.mipmap.ic_launcher)
            else
                min.thumb = (UMImage(mContext, data?.imageUrl))
        } else {
            min.thumb = image
        }
        min.title = data?.title ?: ""
        min.setDescription("")

        var userid = ""

        val user = CacheDiskUtils.getInstance().getParcelable("user_info", User.CREATOR)
        if (user != null && user.userId != null) {
            // A cached user with an id adds a query part, for example &userId=42.
            userid = "&userId=" + user.userId!!.toInt()
        }

        // A merchantId opens the shop page. Otherwise, a missing groupId opens the goods page with
        // share=1, and a groupId adds isShare=1 and the group. For goodsId 7, groupId 3 and user
        // 42, the tail is goodsId=7&isShare=1&groupId=3&userId=42. A null goodsId is written as
        // the text null.
        min.path = if (data?.merchantId != null) "/pages/shopDetail/main?merchantId=" + "${data?.merchantId}" + "&share=1" + userid
        else if (data?.groupId == null) "/pages/goods_detiles/main?goodsId=" + "${data?.goodsId}" + "&share=1" + userid
        else "/pages/goods_detiles/main?goodsId=" + "${data?.goodsId}" + "&isShare=1" + "&groupId=${data?.groupId}" + userid

        min.userName = "MINI_PROGRAM_ORIGINAL_ID"

        ShareAction(mContext)
                .withMedia(min)
                .setPlatform(media)
                .setCallback(shareListener)
                .share()

        sharePop?.dismiss()
    }


    /**
     * Copies the stream into memory in reads of up to 100 bytes, stopping when read returns no
     * bytes. The stream is left open for the caller to close.
     */
    @Throws(IOException::class)
    fun input2byte(inStream: InputStream): ByteArray {
        val swapStream = ByteArrayOutputStream()
        val buff = ByteArray(100)
        var rc: Int
        rc = inStream.read(buff, 0, 100)
        while (rc > 0) {
            swapStream.write(buff, 0, rc)
            rc = inStream.read(buff, 0, 100)
        }
        return swapStream.toByteArray()
    }

    interface ShareSponsor {
        fun shareData(): ShareData
    }

    /**
     * All fields are nullable. merchantId hides Moments and picks the shop path, groupId picks the
     * group path, and userId and goodsId feed the Moments image request.
     */
    class ShareData(
        var title: String? = null,
        var imageUrl: String? = null,
        var goodsId: Int? = null,
        var groupId: Int? = null,
        var merchantId: Int? = null,
        var userId: Int? = null
    )
}
