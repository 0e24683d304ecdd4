/*
 * WebView that acts as a nested-scrolling child, so a scrolling parent can consume vertical drags
 * before and after the page scrolls. onTouchEvent turns each move into a pre-scroll dispatch and a
 * scroll dispatch, tracks how far the parent has moved this view in the window, and shifts events
 * by that amount so the page sees steady coordinates. Every NestedScrollingChild method delegates
 * to one NestedScrollingChildHelper.
 */
package com.dorrazo.nissa.sabyan.cengdev;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
 
    /**
     * Y of the previous touch, corrected for any movement of this view reported by the parent.
     */
    private int lastTouchY;
    /**
     * Total vertical movement of this view in the window during the current gesture; reset on
     * ACTION_DOWN and added to every event's location.
     */
    private int scrollOffset;
 
    private NestedScrollingChildHelper nestedHelper;
 
    /**
     * Out-arrays reused for each dispatch; index 1 holds the vertical value.
     */
    private final int[] scrollOffsetInWindow = new int[2];
    private final int[] scrollConsumed = new int[2];
 
    public NestedScrollWebView(Context context) {
        super(context);
        initNestedHelper();
    }
 
    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedHelper();
    }
 
    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initNestedHelper();
    }
 
    private void initNestedHelper() {
        // The helper must exist before setNestedScrollingEnabled, which delegates to it.
        this.nestedHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }
 
    @Override public boolean onTouchEvent(MotionEvent event) {
        boolean eventHandled = false;
        // Copy that move events are offset and passed through, so extra parent offsets leave the
        // original alone; it is recycled before returning.
        MotionEvent e = MotionEvent.obtain(event);
 
        final int actionMasked = event.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            scrollOffset = 0;
        }
 
        int eventY = (int) event.getY();
        event.offsetLocation(0, scrollOffset);
        e.offsetLocation(0, scrollOffset);
 
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = eventY;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                eventHandled = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                eventHandled = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive dY means the finger moved up and the content should scroll down; last
                // 500 and now 470 gives dY 30.
                int dY = lastTouchY - eventY;
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, dY, scrollConsumed, scrollOffsetInWindow)) {
                    dY -= scrollConsumed[1];
                    e.offsetLocation(0, scrollOffsetInWindow[1]);
                    scrollOffset += scrollOffsetInWindow[1];
                }
 
                int oldY = getScrollY();
                lastTouchY = eventY - scrollOffsetInWindow[1];
                // Scrolling is clamped at the top, and what the page cannot take stays in dY as
                // unconsumed; scrollY 10 with dY -30 gives newScrollY 0, consumed -10 and leftover
                // -20.
                int newScrollY = Math.max(0, oldY + dY);
                dY -= newScrollY - oldY;
 
                // NestedScroll
                if (dispatchNestedScroll(0, newScrollY - oldY, 0, dY, scrollOffsetInWindow)) {
                    lastTouchY -= scrollOffsetInWindow[1];
                    e.offsetLocation(0, scrollOffsetInWindow[1]);
                    scrollOffset += scrollOffsetInWindow[1];
                }
                eventHandled = super.onTouchEvent(e);
                break;
        }
        e.recycle();
        return eventHandled;
    }
 
    /**
     * Each NestedScrollingChild method forwards unchanged to the helper built in initNestedHelper.
     */
    @Override public void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }
 
    @Override public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }
 
    @Override public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes);
    }
 
    @Override public void stopNestedScroll() {
        nestedHelper.stopNestedScroll();
    }
 
    @Override public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent();
    }
 
    @Override public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }
 
    @Override public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }
 
    @Override public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }
 
    @Override public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
