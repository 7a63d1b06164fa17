/*
 * Adapts the banner widget's image loader to Glide by turning a banner or goods image model into a
 * URL and loading it into the given view.
 */
package com.bratatro.citygroup.utilitie.glide

import android.content.Context
import android.widget.ImageView

import com.bratatro.citygroup.data.model.Banner
import com.bratatro.citygroup.data.model.Goods
import com.youth.banner.loader.ImageLoader

class BannerGlideImageLoader : ImageLoader() {

    override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
        // Any other path type becomes an empty URL, which is still passed to Glide.
        val url = when (path) {
            is Banner.Image -> path.photoUrl
            is Goods.Image -> path.url
            else -> ""
        }
        // Nothing is loaded when the banner passes a null context or view.
        if (context != null && imageView != null) {
            GlideApp.with(context).load(url).into(imageView)
        }
    }
}
