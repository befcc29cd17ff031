/*
 * Measures one View at exactly 100 by 200 px and passes it through three LayerTransformers in
 * turn. prepare is called once before each transformer's transform calls, and the test reads the
 * resulting alpha, pivot, rotation and scale. Because all three transformers share one view, each
 * one's prepare must set the pivot values it needs rather than rely on what the previous
 * transformer left.
 */
package com.briredor.slidinglayer;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TransformerTest {

    @Test
    public void eachTransformerChangesTheViewAsItsOffsetMoves() {
        View view = new View(RuntimeEnvironment.getApplication());
        // The view is never laid out, so the measured 100 by 200 are the sizes the pivot checks
        // read.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));

        LayerTransformer alpha = new com.briredor.slidinglayer.transformer.AlphaTransformer();
        alpha.prepare(view, -1);
        alpha.transform(view, 0.25f, 0f, -1);
        // A first value of 0.25 gives an alpha of 0.25.
        assertEquals(0.25f, view.getAlpha(), 0.001f);
        alpha.transform(view, 0f, 2f, -1);
        // With a first value of 0 and a second of 2, alpha is fully opaque.
        assertEquals(1f, view.getAlpha(), 0f);

        LayerTransformer rotation = new com.briredor.slidinglayer.transformer.RotationTransformer();
        rotation.prepare(view, -1);
        // With -1, prepare puts the pivot at the bottom-right corner (100, 200).
        assertEquals(100f, view.getPivotX(), 0f);
        assertEquals(200f, view.getPivotY(), 0f);
        rotation.transform(view, 0f, 0.5f, -1);
        // A second value of 0.5 gives a rotation of 5 degrees.
        assertEquals(5f, view.getRotation(), 0.001f);
        rotation.prepare(view, -2);
        rotation.transform(view, 0f, 0f, -2);
        // After prepare(-2), a transform with both values 0 gives -10 degrees.
        assertEquals(-10f, view.getRotation(), 0.001f);

        LayerTransformer threeD = new com.briredor.slidinglayer.transformer.SlideTransformer3D();
        threeD.prepare(view, -1);
        assertEquals(100f, view.getPivotX(), 0f);
        // The 3D transformer's pivot is the view's centre row: x 100, y 100, half of 200.
        assertEquals(100f, view.getPivotY(), 0f);
        threeD.transform(view, 0.9f, 0f, -1);
        // 0.9 gives a scale of 0.99 and 0.8 gives 0.98, so the scale is 0.9 plus a tenth of the
        // value; 1 gives full size.
        assertEquals(0.99f, view.getScaleX(), 0.001f);
        assertEquals(0f, view.getRotationX(), 0.001f);
        // rotationY is 4.75 at 0.9, 2.375 at 0.8 and 0 at 1.
        assertEquals(4.75f, view.getRotationY(), 0.001f);
        threeD.transform(view, 0.8f, 0f, -1);
        assertEquals(0.98f, view.getScaleY(), 0.001f);
        assertEquals(2.375f, view.getRotationY(), 0.001f);
        threeD.transform(view, 1f, 0f, -1);
        assertEquals(1f, view.getScaleX(), 0.001f);
        assertEquals(0f, view.getRotationY(), 0.001f);
    }
}
