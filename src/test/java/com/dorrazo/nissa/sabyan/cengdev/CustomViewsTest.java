/*
 * Drives NestedScrollWebView and MaxTextureSizeLinearLayout with hand-made touch events and
 * canvases inside an Html78110 screen. Anonymous FrameLayout parents accept or consume nested
 * scrolling, and one test swaps WebView's own onTouchEvent for a recorder through a Robolectric
 * shadow to see the coordinates the view passes on.
 */
package com.dorrazo.nissa.sabyan.cengdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * A fully set-up Html78110 screen supplies the context, and the layout holding webView1 for
     * the texture test.
     */
    private final Activity activity = Robolectric.buildActivity(Html78110.class).setup().get();

    @Test
    public void webViewHandsVerticalDragsToItsNestedScrollingParent() {
        List<String> parentCalls = new ArrayList<>();
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                // Accepts only vertical scrolls, so the drag below must report the vertical axis
                // for this parent to be bound.
                return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                parentCalls.add("pre " + dy);
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                parentCalls.add("scroll " + dyConsumed);
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(activity);
        parent.addView(webView);

        long now = SystemClock.uptimeMillis();
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 500, 0));
        assertTrue(webView.hasNestedScrollingParent());
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 480, 0));
        // From 500 to 480 is a dy of 20; the parent consumes none in pre-scroll, so the view
        // reports all 20 as consumed by itself.
        assertEquals(List.of("pre 20", "scroll 20"), parentCalls);
        webView.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 480, 0));
        assertTrue(!webView.hasNestedScrollingParent());
    }

    /** Records the y of each touch that the WebView itself is given. */
    @Implements(WebView.class)
    public static class TouchRecordingWebView extends ShadowWebView {
        static final List<Float> touchYs = new ArrayList<>();

        /**
         * Replaces WebView.onTouchEvent, so it sees only events that NestedScrollWebView passes up
         * to its superclass; returning true marks them handled.
         */
        @Implementation(methodName = "onTouchEvent")
        public boolean recordTouch(MotionEvent event) {
            touchYs.add(event.getY());
            return true;
        }
    }

    @Test
    @Config(shadows = TouchRecordingWebView.class)
    public void dragAfterTheParentMovedTheViewPassesThePageTheSameCoordinates() {
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                // Consumes the whole dy once, while the view is still at top 0, by moving it up by
                // that amount; later moves find top -20 and consume nothing.
                if (target.getTop() == 0) {
                    target.offsetTopAndBottom(-dy);
                    consumed[1] = dy;
                }
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(activity);
        parent.addView(webView);
        activity.setContentView(parent);

        long now = SystemClock.uptimeMillis();
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 500, 0));
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 480, 0));
        // The parent moved the view 20 up, so the finger at 470 in it is 450 in the gesture's frame.
        webView.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 10, 470, 0));
        webView.onTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 10, 470, 0));
        // Trace: the DOWN at 500 passes unchanged; after the first move shifts the view 20 up,
        // each later y arrives 20 less, so 480 becomes 460 and 470 becomes 450 for both the MOVE
        // and the UP.
        assertEquals(List.of(500f, 460f, 450f, 450f), TouchRecordingWebView.touchYs);
    }

    @Test
    public void layoutRecordsTheMaximumBitmapSizeOnAHardwareDraw() {
        MaxTextureSizeLinearLayout layout = (MaxTextureSizeLinearLayout) activity.findViewById(R.id.webView1).getParent();
        // The fields are static, so they are zeroed to make the first check meaningful.
        TextureLimits.maxWidth = 0;
        TextureLimits.maxHeight = 0;
        layout.onDraw(new Canvas());
        assertEquals(0, TextureLimits.maxWidth);

        layout.onDraw(new Canvas() {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 2048; }
        });
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        // After recording, the layout is expected to have switched its own drawing off.
        assertTrue(layout.willNotDraw());
    }
}
