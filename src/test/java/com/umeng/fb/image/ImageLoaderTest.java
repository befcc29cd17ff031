/*
 * Loads a small PNG from the cache directory through the ImageLoader singleton three times. The
 * first load comes from disk, with the main looper idled until the drawable appears. The second
 * comes from the loader's cache. The third goes into a view whose tag is changed before the result
 * is delivered.
 */
package com.umeng.fb.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageLoaderTest {

    @Test
    public void loadsAFileIntoTheTaggedViewThenServesItFromTheCache() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        // A 40×20 RGB picture, written as a real PNG file.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", file);
        String path = file.getAbsolutePath();

        ImageView first = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoader.getInstance().loadImage(path, first, 20);
        // The path is set as the view's tag at once, before any decoding finishes.
        assertEquals(path, first.getTag());
        long end = System.currentTimeMillis() + 10000;
        // Polls in wall-clock time, up to 10 s, idling the main looper each round so that a result
        // posted to it can reach the view.
        while (first.getDrawable() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(first.getDrawable());
        Bitmap decoded = ((BitmapDrawable) first.getDrawable()).getBitmap();
        // Asked for size 20, the 40-pixel-wide picture comes back 20 wide.
        assertEquals(20, decoded.getWidth());

        ImageView second = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoader.getInstance().loadImage(path, second, 20);
        shadowOf(Looper.getMainLooper()).idle();
        // The second load needs only one idle and yields the very same Bitmap object.
        assertSame(decoded, ((BitmapDrawable) second.getDrawable()).getBitmap());

        // a view whose tag moved on to another picture is left alone
        ImageView reused = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoader.getInstance().loadImage(path, reused, 20);
        reused.setTag("another");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reused.getDrawable());
    }
}
