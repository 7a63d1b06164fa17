/*
 * Fits Glide into Matisse's ImageEngine interface. Each method builds one Glide request with its
 * own RequestOptions and binds the result to the given ImageView.
 */
package com.bratatro.citygroup.utilitie.glide

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.zhihu.matisse.engine.ImageEngine

/**
 * Loads the pictures of Matisse's picker with Glide: square centre-cropped thumbnails (the first
 * frame for GIFs) and full images fitted into the given size.
 */
class GlideEngine : ImageEngine {

    override fun loadThumbnail(context: Context, resize: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) {
        // asBitmap decodes a still image, which is why a GIF shows one frame. override(resize,
        // resize) asks for a square target that centerCrop fills.
        Glide.with(context).asBitmap().load(uri)
            .apply(RequestOptions().override(resize, resize).placeholder(placeholder).centerCrop())
            .into(imageView)
    }

    override fun loadGifThumbnail(context: Context, resize: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) {
        // GIF thumbnails reuse the still-bitmap path.
        loadThumbnail(context, resize, placeholder, imageView, uri)
    }

    override fun loadImage(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri) {
        // With no asBitmap or asGif, Glide picks the decoder from the data. fitCenter keeps the
        // whole image inside resizeX by resizeY.
        Glide.with(context).load(uri)
            .apply(RequestOptions().override(resizeX, resizeY).priority(Priority.HIGH).fitCenter())
            .into(imageView)
    }

    override fun loadGifImage(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri) {
        // asGif decodes an animated drawable so the preview plays.
        Glide.with(context).asGif().load(uri)
            .apply(RequestOptions().override(resizeX, resizeY).priority(Priority.HIGH).fitCenter())
            .into(imageView)
    }

    /**
     * Returning true tells Matisse to load GIFs through loadGifImage.
     */
    override fun supportAnimatedGif(): Boolean = true
}
