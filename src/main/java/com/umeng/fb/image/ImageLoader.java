/*
 * Loads local image files into ImageViews. A cache hit is posted straight to the main thread; a
 * miss is decoded on a new thread, cached, then posted. Each view is tagged with its path before
 * loading, and the main-thread handler sets the bitmap only if the tag still matches, so a view
 * rebound to another path ignores late results. The LruCache is shared by every caller of the
 * singleton and is sized in bytes to an eighth of the maximum heap.
 */
package com.umeng.fb.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

public class ImageLoader {
    private static final String TAG = ImageLoader.class.getName();
    private static ImageLoader instance;
    private Handler handler;
    private LruCache<String, Bitmap> cache;

    /**
     * Carries one decoded result from whichever thread produced it to the main-thread handler.
     */
    class ImageMessage {
        Bitmap bitmap;
        String url;
        ImageView view;

        private ImageMessage() {
        }
    }

    private ImageLoader() {
        init();
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    private void init() {
        // The capacity is in bytes because sizeOf returns each bitmap's byte count; for example, a
        // 256 MB maximum heap allows 32 MB of bitmaps.
        this.cache = new LruCache<String, Bitmap>(((int) Runtime.getRuntime().maxMemory()) / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        // Bound to the main looper, so setImageBitmap always runs on the UI thread, whichever
        // thread sent the message.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ImageMessage message = (ImageMessage) msg.obj;
                // The tag holds the last path given to loadImage for this view, so an older result
                // is dropped.
                if (message.url.equals(message.view.getTag())) {
                    message.view.setImageBitmap(message.bitmap);
                }
            }
        };
    }

    public void loadImage(String url, ImageView view, int maxWidth) {
        // A null path, a null view or a missing file returns without doing anything, leaving the
        // view and its tag unchanged.
        if (url != null && com.umeng.fb.util.FileUtil.fileExists(url) && view != null) {
            // The tag is set before the lookup, so a pending result for an earlier path on this
            // view no longer matches.
            view.setTag(url);
            Bitmap bitmap = getFromCache(url);
            if (bitmap != null) {
                // A cache hit also goes through the handler, so the view updates on a later
                // main-loop pass rather than inside this call.
                showBitmap(url, view, bitmap);
            } else {
                loadInBackground(url, view, maxWidth);
            }
        }
    }

    private void loadInBackground(final String url, final ImageView view, final int maxWidth) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = decode(url, maxWidth);
                // A null decode result leaves both the cache and the view untouched.
                if (bitmap != null) {
                    addToCache(url, bitmap);
                    showBitmap(url, view, bitmap);
                }
            }
        }).start();
    }

    private Bitmap decode(String path, int maxWidth) {
        return com.umeng.fb.image.BitmapDecoder.decode(path, maxWidth);
    }

    private void showBitmap(String url, ImageView view, Bitmap bitmap) {
        Message msg = Message.obtain();
        ImageMessage message = new ImageMessage();
        message.bitmap = bitmap;
        message.url = url;
        message.view = view;
        msg.obj = message;
        this.handler.sendMessage(msg);
    }

    private void addToCache(String key, Bitmap bitmap) {
        // An existing entry for the key is kept, not replaced.
        if (getFromCache(key) == null && bitmap != null) {
            this.cache.put(key, bitmap);
        }
    }

    private Bitmap getFromCache(String key) {
        return this.cache.get(key);
    }
}
