/*
 * Horizontal scroller that snaps to pages of scrollSize pixels. setListener stores the listener
 * and installs the touch handling, so snapping is active only after it is called. Each lift or
 * cancel of a touch rounds the scroll position to a page boundary, stores it as currentScrollX,
 * scrolls there smoothly and reports it to the listener.
 */
package com.veltania.core.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class HorizontalScrollWidget extends HorizontalScrollView {

    public interface OnScrollListener {
        void onScrolled(int scrollToPosition);
    }

    private int currentScrollX = 0;
    private int scrollSize;
    private OnScrollListener scrollListener;
    private GestureDetector gestureDetector;

    public HorizontalScrollWidget(Context context, AttributeSet attrSet, int defStyle) {
        super(context, attrSet, defStyle);
    }

    public void setupTouchHandling() {
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The gesture detector can claim an event first. Its onFling returns false, so a
                // fling alone does not skip the snapping below.
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {

                    // snap the scroll position to a multiple of the scroll size
                    int scrollX = getScrollX();
                    Log.v("Settings", "_scrollSize: " + scrollSize + " / _currentScrollX: " + currentScrollX + " / scrollX: " + getScrollX());
                    // scrollSize must already be set to a nonzero value. Rounding follows the
                    // direction of travel: with scrollSize 100 and currentScrollX 200, scrollX 250
                    // gives modulo 50 and snaps to 300, while scrollX 150 snaps back to 100.
                    int modulo = scrollX % scrollSize;
                    if (modulo != 0) {
                        if (scrollX > currentScrollX) {
                            scrollX += scrollSize;
                        }
                        scrollX -= modulo;
                    }
                    Log.v("Settings", "modulo: " + modulo + " / scrollX: " + scrollX);
                    setCurrentScrollX(scrollX);

                    return true;
                }

                return false;
            }
        });

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    public int getCurrentScrollX() {
        return currentScrollX;
    }

    /**
     * Records the target before scrolling, so the next snap decides direction against this page
     * rather than the mid-animation position.
     */
    public void setCurrentScrollX(int currentScrollX) {
        this.currentScrollX = currentScrollX;
        smoothScrollTo(currentScrollX, 0);
        if (scrollListener != null) {
            scrollListener.onScrolled(currentScrollX);
        }
    }

    public int getScrollSize() {
        return scrollSize;
    }

    public void setScrollSize(int scrollSize) {
        this.scrollSize = scrollSize;
    }

    public void setListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
        setupTouchHandling();
    }

    public HorizontalScrollWidget(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

}
