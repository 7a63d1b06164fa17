package com.bratatro.citygroup.utilitie.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream
import java.io.InputStream

class ImageResizeUtil {

    /**
     * Decodes the image sampled down by a power of two so that it stays at least reqWidth x
     * reqHeight. The stream is read twice (bounds, then pixels), so it must support mark/reset.
     */
    fun decodeSampledBitmapFromStream(stream: InputStream, reqWidth: Int = 1280, reqHeight: Int = 720): Bitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        stream.mark(Int.MAX_VALUE)
        BitmapFactory.decodeStream(stream, null, options)
        stream.reset()
        var sampleSize = 1
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2
        }
        options.inSampleSize = sampleSize
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeStream(stream, null, options)!!
    }

    /**
     * JPEG bytes of the bitmap, lowering the quality by step from 100 until they fit in maxKb
     * kilobytes or the quality cannot go lower.
     */
    fun getBitmapBytes(bitmap: Bitmap, maxKb: Int, step: Int): ByteArray {
        val output = ByteArrayOutputStream()
        var quality = 100
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
        while (output.size() > maxKb * 1024 && quality > step) {
            quality -= step
            output.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
        }
        return output.toByteArray()
    }
}
