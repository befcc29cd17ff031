/*
 * Draws divider bars between RecyclerView children in a color from resources, without reserving
 * layout space for them. In a vertical list it draws a full-width bar under each child except the
 * last. In a horizontal list it draws a bar to the right of every child, as tall as that child.
 * Divider thickness is computed once in the constructor.
 */
package com.ixbevo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

import com.ixbevo.weatheron.R;

public class ListDividerDecoration extends RecyclerView.ItemDecoration{
	
    // 1: vertical list, 0: horizontal list
    private int orientation = 1;
    
    /**
     * Holds the divider thickness in pixels once the constructor has run.
     */
    private int dividerSize = 1;
    
    private Paint paint;
    
    public ListDividerDecoration(Context context, int orientation) {
        this.orientation = orientation;
        // The orientation is stored before it is checked, but any value other than 0 or 1 throws,
        // so no instance exists with an invalid orientation.
        if (orientation != 1 && orientation != 0) {
            throw new IllegalArgumentException("请传入正确的参数");
        }
        // Both values passed to applyDimension are 1, which converts 1 dp to pixels. At density
        // 3.0 that gives 3 px, truncated to int.
        this.dividerSize =(int) TypedValue.applyDimension(dividerSize, 1, context.getResources().getDisplayMetrics());
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(ContextCompat.getColor(context, R.color.scene_divider));
        this.paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (this.orientation == 1) {
            this.drawVertical(canvas, parent);
        } else {
            this.drawHorizontal(canvas, parent);
        }
    }

    private void drawVertical(Canvas canvas, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        // The loop stops one short, so no divider is drawn below the last visible child. With zero
        // or one child, nothing is drawn.
        for (int i = 0; i < childCount - 1; i++) {

            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The bar starts just below the child's bottom margin and spans the parent's width
            // inside its padding.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + this.dividerSize;
            canvas.drawRect(left, top, right, bottom, paint);
        }

    }


    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        int childCount = parent.getChildCount();

        // Unlike the vertical case, every child gets a divider, including the last. It sits past
        // the child's right margin and spans only the child's own top and bottom, not the padded
        // height.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getRight() + params.rightMargin;
            int right = left + this.dividerSize;
            canvas.drawRect(left, child.getTop(), right, child.getBottom(), paint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Both branches set zero insets, so the dividers take no space, and the margins decide
        // whether they show between items.
        if (this.orientation == 1) {
            outRect.set(0, 0, 0, 0);
        }else {
            outRect.set(0, 0, 0, 0);
        }
    }
}
