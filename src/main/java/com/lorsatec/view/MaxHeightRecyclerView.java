/*
 * A RecyclerView whose height can be capped through a layout attribute; while the cap is positive,
 * measuring passes AT_MOST the cap as the height spec, so the list wraps its content up to that
 * height.
 */
package com.lorsatec.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class MaxHeightRecyclerView  extends RecyclerView
{
    private int maxHeight = 0;

    public MaxHeightRecyclerView(Context context) {
        // Without attributes maxHeight stays 0, and measuring behaves like a plain RecyclerView.
        super(context);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        final TypedArray attributes = context.obtainStyledAttributes(attrs, com.atomslabs.camsees.gcm.R.styleable.MaxHeightRecyclerView);
        // Reads the first attribute of the styleable; a missing value keeps 0, which means no cap.
        maxHeight = attributes.getLayoutDimension(0, maxHeight);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // When capped, the parent's own height mode and size are replaced entirely by AT_MOST
        // maxHeight.
        final int heightMode = maxHeight > 0
                ? MeasureSpec.AT_MOST : MeasureSpec.getMode(heightSpec);
        final int heightSize = maxHeight > 0
                ? maxHeight : MeasureSpec.getSize(heightSpec);
        final int finalHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(heightSize, heightMode);
        super.onMeasure(widthSpec, finalHeightMeasureSpec);
    }
}
