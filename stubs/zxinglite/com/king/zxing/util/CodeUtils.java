// Stands in for ZXingLite's CodeUtils (com.king.zxing.util): draws codes with zxing core.
package com.king.zxing.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

public final class CodeUtils {

    private CodeUtils() {
    }

    /** Returns null when the content is empty or cannot be encoded in the format. */
    public static Bitmap createBarCode(String content, BarcodeFormat format, int desiredWidth, int desiredHeight,
                                       Map<EncodeHintType, ?> hints) {
        if (TextUtils.isEmpty(content)) return null;
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(content, format, desiredWidth, desiredHeight, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }
}
