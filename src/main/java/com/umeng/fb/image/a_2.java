package com.umeng.fb.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.umeng.fb.util.c_2;

public class a_2 {
    private static final String a = a_2.class.getName();
    private static a_2 b;
    private Handler d;
    private LruCache<String, Bitmap> c;

    class a_3 {
        Bitmap a;
        String c;
        ImageView b;

        private a_3() {
        }
    }

    private a_2() {
        b();
    }

    public static a_2 a() {
        if (b == null) {
            synchronized (a_2.class) {
                if (b == null) {
                    b = new a_2();
                }
            }
        }
        return b;
    }

    private void b() {
        this.c = new a$1(this, ((int) Runtime.getRuntime().maxMemory()) / 8);
        this.d = new a$2(this);
    }

    public void a(String url, ImageView view, int maxWidth) {
        if (url != null && c_2.c(url) && view != null) {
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
        return b_2.a(path, maxWidth);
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
