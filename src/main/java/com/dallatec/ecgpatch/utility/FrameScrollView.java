/*
 * A FrameLayout subclass with only the XML-inflation constructor and no behavior of its own.
 */
package com.dallatec.ecgpatch.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FrameScrollView extends FrameLayout {

    public FrameScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
