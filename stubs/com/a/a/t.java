package com.a.a;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the shrunk image loader that the app's adapters and PreviewFragment call (no
 * served package has these names). It loads content://, file:// and http images on a background
 * thread, scales them to the requested size, keeps them in a small memory cache and sets them on
 * the ImageView from the main thread.
 */
public class t {
    private static t instance;

    final Context context;
    final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The request each view waits for, so a recycled view shows only its latest image. */
    private final Map<ImageView, String> targets = new WeakHashMap<ImageView, String>();

    private t(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized t a(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new t(context);
        }
        return instance;
    }

    public Request a(Uri uri) {
        return new Request(uri);
    }

    /** An http URL. */
    public Request a(String url) {
        return new Request(Uri.parse(url));
    }

    public Request a(File file) {
        return new Request(Uri.fromFile(file));
    }

    public class Request {
        private final Uri uri;
        private int width;
        private int height;
        private boolean onlyScaleDown;
        private boolean skipCache;
        private int placeholder;
        private w step;

        Request(Uri uri) {
            this.uri = uri;
        }

        /** The size the bitmap is scaled to fit, keeping its aspect ratio. */
        public Request a(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** A drawable shown until the image is there. */
        public Request a(int placeholderResId) {
            this.placeholder = placeholderResId;
            return this;
        }

        /** A step run on the loaded bitmap. */
        public Request a(w step) {
            this.step = step;
            return this;
        }

        /** Only scale down: an image smaller than the size keeps its own. */
        public Request b() {
            onlyScaleDown = true;
            return this;
        }

        /** Load afresh, past the memory cache. */
        public Request c() {
            skipCache = true;
            return this;
        }

        /** No fade-in: the image is set as it arrives. */
        public Request d() {
            return this;
        }

        public void a(final ImageView view) {
            final String key = uri + "#" + width + "x" + height + (onlyScaleDown ? "d" : "");
            targets.put(view, key);
            Bitmap cached = skipCache ? null : cache.get(key);
            if (cached != null) {
                view.setImageBitmap(cached);
                return;
            }
            if (placeholder != 0) {
                view.setImageResource(placeholder);
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = load();
                    if (bitmap != null && step != null) {
                        bitmap = step.a(bitmap);
                    }
                    if (bitmap == null) {
                        return;
                    }
                    cache.put(key, bitmap);
                    final Bitmap result = bitmap;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (key.equals(targets.get(view))) {
                                view.setImageBitmap(result);
                            }
                        }
                    });
                }
            });
        }

        private Bitmap load() {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                decode(bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    return null;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                if (width > 0 && height > 0) {
                    options.inSampleSize = Math.max(1, Math.min(bounds.outWidth / width, bounds.outHeight / height));
                }
                Bitmap bitmap = decode(options);
                if (bitmap == null || width <= 0 || height <= 0) {
                    return bitmap;
                }
                float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
                if (scale >= 1 && onlyScaleDown) {
                    return bitmap;
                }
                return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            } catch (IOException e) {
                return null;
            }
        }

        private Bitmap decode(BitmapFactory.Options options) throws IOException {
            InputStream in;
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    return null;
                }
                in = connection.getInputStream();
            } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                in = context.getContentResolver().openInputStream(uri);
            } else {
                in = new java.io.FileInputStream(uri.getPath());
            }
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        }
    }
}
