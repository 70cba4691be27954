/*
 * Holds one image's path and, on the first getBitmap, decodes a scaled-down bitmap from it and
 * keeps it. A bitmap passed to setBitmap is returned as it is.
 */
package com.fenterio.baoerji.utils.picture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 一张图片：路径，以及已有的位图
 */
public class ImageItem {
    // 图片最长边不超过此值
    private static final int MAX_SIDE = 1024;

    private String imagePath;
    private Bitmap bitmap;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * 没有设置位图时按路径缩小采样解码
     */
    public Bitmap getBitmap() {
        if (bitmap == null && imagePath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This first pass reads only the width and height into options and does not decode
            // pixels.
            BitmapFactory.decodeFile(imagePath, options);
            int sample = 1;
            // Halves until the longest side fits: 4000x3000 gives 4000 > 1024, then 2000 > 1024,
            // then 1000, so the sample is 4 and the result is about 1000x750. If the file cannot
            // be read the sizes are negative, the sample stays 1, decoding returns null and the
            // next call tries again.
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            bitmap = BitmapFactory.decodeFile(imagePath, options);
        }
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
