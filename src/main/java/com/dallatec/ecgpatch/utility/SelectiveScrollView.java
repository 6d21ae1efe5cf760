/*
 * A ScrollView that only passes its inflation arguments through, adding no behaviour of its own.
 */
package com.dallatec.ecgpatch.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SelectiveScrollView extends ScrollView {
    public SelectiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
