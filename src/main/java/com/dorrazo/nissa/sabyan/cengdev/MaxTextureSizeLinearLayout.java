/*
 * Layout that records the canvas's maximum bitmap width and height in TextureLimits on its first
 * draw, then stops drawing itself.
 */
package com.dorrazo.nissa.sabyan.cengdev;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout  extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Drawing is turned on so that onDraw runs at least once.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Limits are read only from hardware-accelerated canvases on API 14+; otherwise
        // TextureLimits keeps its values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }

        // Turning drawing off makes this a one-time probe; later frames skip this onDraw.
        setWillNotDraw(true);
    }
}
