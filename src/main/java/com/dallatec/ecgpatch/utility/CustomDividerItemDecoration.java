/*
 * Turns a dp gap into pixels once, then adds it before every item except the first: on top in
 * vertical lists, on the left otherwise.
 */
package com.dallatec.ecgpatch.utility;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps a gap of the given size in dp between the items of a list.
 */
public class CustomDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final int orientation;
    private final int space;

    public CustomDividerItemDecoration(Context context, int orientation, int spaceDp) {
        this.orientation = orientation;
        // At density 2.0, 8 dp gives 16 px. At density 1.5, 1.5 dp is 2.25, which rounds to 2.
        this.space = Math.round(spaceDp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Skipping position 0 puts gaps only between items, never before the first.
        if (parent.getChildAdapterPosition(view) == 0)
            return;
        if (orientation == LinearLayoutManager.VERTICAL)
            outRect.top = space;
        else
            outRect.left = space;
    }
}
