/*
 * A ViewPager that leaves drags over a FrameScrollView to that view.
 */
package com.dallatec.ecgpatch.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class SelectiveViewPager extends ViewPager {

    public SelectiveViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning true for any FrameScrollView, whatever its own scroll range, stops the pager from
     * turning the page over it.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        return v instanceof FrameScrollView || super.canScroll(v, checkV, dx, x, y);
    }
}
