/*
 * Loads bitmaps for ImageViews on a fixed pool of three background threads and posts each result
 * back to the main thread. Every call stamps the view's tag with the requested uri, and a finished
 * bitmap is shown only if the tag still matches, so a reused view ends up showing its latest
 * request. A failed or empty load leaves the view as it was; no placeholder is set.
 */
package com.elrotra.doctor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载：在后台线程读取 file:// 与 http(s) 图片，再回到主线程显示
 */
public class ImageLoader {

    private static final ExecutorService sPool = Executors.newFixedThreadPool(3);
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void display(final ImageView imageView, final String uri) {
        // 列表项会复用，tag记下最后请求的地址，旧的结果不再显示
        imageView.setTag(uri);
        // An empty or null uri has still overwritten the tag, so any earlier result still pending
        // for this view will no longer be shown.
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        sPool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(uri);
                if (bitmap == null) {
                    return;
                }
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // uri is non-empty here, so equals simply returns false when the tag is
                        // null or has changed.
                        if (uri.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap load(String uri) {
        try {
            if (uri.startsWith("file://")) {
                return BitmapFactory.decodeFile(uri.substring("file://".length()));
            }
            // Any other uri is opened as a URL, with 15-second connect and read timeouts.
            HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                // Closes the stream and disconnects even when decoding throws.
                in.close();
                conn.disconnect();
            }
        } catch (Exception e) {
            // Every failure, from a malformed URL to an IO error, is logged and returned as null.
            LogUtils.w("图片加载失败: " + uri);
            return null;
        }
    }
}
