package com.umeng.fb.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

public class a {
    private static final String a = a.class.getName();
    private static a b;
    private Handler d;
    private LruCache<String, Bitmap> c;

    class a_3 {
        Bitmap a;
        String c;
        ImageView b;

        private a_3() {
        }
    }

    private a() {
        b();
    }

    public static a a() {
        if (b == null) {
            synchronized (a.class) {
                if (b == null) {
                    b = new a();
                }
            }
        }
        return b;
    }

    private void b() {
        this.c = new LruCache<String, Bitmap>(((int) Runtime.getRuntime().maxMemory()) / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        this.d = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                a_3 message = (a_3) msg.obj;
                if (message.c.equals(message.b.getTag())) {
                    message.b.setImageBitmap(message.a);
                }
            }
        };
    }

    public void a(String url, ImageView view, int maxWidth) {
        if (url != null && com.umeng.fb.util.c.c(url) && view != null) {
            view.setTag(url);
            Bitmap bitmap = a(url);
            if (bitmap != null) {
                a(url, view, bitmap);
            } else {
                b(url, view, maxWidth);
            }
        }
    }

    private void b(final String url, final ImageView view, final int maxWidth) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = a(url, maxWidth);
                if (bitmap != null) {
                    a(url, bitmap);
                    a(url, view, bitmap);
                }
            }
        }).start();
    }

    private Bitmap a(String path, int maxWidth) {
        return com.umeng.fb.image.b.a(path, maxWidth);
    }

    private void a(String url, ImageView view, Bitmap bitmap) {
        Message msg = Message.obtain();
        a_3 message = new a_3();
        message.a = bitmap;
        message.c = url;
        message.b = view;
        msg.obj = message;
        this.d.sendMessage(msg);
    }

    private void a(String key, Bitmap bitmap) {
        if (a(key) == null && bitmap != null) {
            this.c.put(key, bitmap);
        }
    }

    private Bitmap a(String key) {
        return this.c.get(key);
    }
}
