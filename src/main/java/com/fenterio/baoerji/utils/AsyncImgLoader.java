/*
 * A process-wide map from URL to a soft-referenced bitmap is guarded by locking on the map itself.
 * On a miss, each call starts its own plain thread that downloads and decodes the image, caches it
 * and posts the callback through a main-looper Handler.
 */
package com.fenterio.baoerji.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步加载网络图片：loadImg立即返回缓存的图片（没有时返回null），并在子线程里下载，
 * 下载完成后在主线程回调imageLoaded。缓存由所有实例共用。
 */
public class AsyncImgLoader {

    private static final Map<String, SoftReference<Bitmap>> cache = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static AsyncImgLoader newInstance() {
        return new AsyncImgLoader();
    }

    public Bitmap loadImg(final String imageUrl, final ImageCallback callback) {
        synchronized (cache) {
            SoftReference<Bitmap> ref = cache.get(imageUrl);
            // A soft reference that the garbage collector has cleared counts as a miss, so the
            // image is downloaded again.
            if (ref != null && ref.get() != null) {
                return ref.get();
            }
        }
        // Concurrent calls for the same URL each start their own download.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try {
                    InputStream in = new URL(imageUrl).openStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On a network or decode error, or a null bitmap, nothing is cached and the
                    // callback is not called.
                    return;
                }
                if (bitmap == null) {
                    return;
                }
                synchronized (cache) {
                    cache.put(imageUrl, new SoftReference<>(bitmap));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.imageLoaded(bitmap, imageUrl);
                    }
                });
            }
        }).start();
        // Null here means the callback will deliver the image later, if it loads.
        return null;
    }

    public interface ImageCallback {
        void imageLoaded(Bitmap bitmap, String imageUrl);
    }
}
