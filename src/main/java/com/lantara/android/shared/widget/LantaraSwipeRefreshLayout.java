/*
 * A SwipeRefreshLayout subclass that tracks which pointer is active across multi-touch events in
 * onTouchEvent. Down, pointer-down and pointer-up events are first offered to the parent's
 * onInterceptTouchEvent. When it accepts one, the pointer id is recorded and the event is not
 * passed on to the parent's onTouchEvent. A cancel whose pointer cannot be found in the event is
 * consumed without reaching the parent.
 */
package com.lantara.android.shared.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LantaraSwipeRefreshLayout extends SwipeRefreshLayout {
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public LantaraSwipeRefreshLayout(Context context) {
        super(context);
    }

    public LantaraSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            final int pointerCount =    MotionEventCompat.getPointerCount(motionEvent);

            activePointerId =   MotionEventCompat.getPointerId(motionEvent, MotionEventCompat.getActionIndex(motionEvent));

            final int pointerIndex  =   MotionEventCompat.findPointerIndex(motionEvent, activePointerId);

            // findPointerIndex gives -1 when the id is not in this event. If either bound fails,
            // the pointer cannot be read, so the event is consumed here.
            if(pointerIndex <= -1 || pointerIndex >= pointerCount) {
                return true;
            }

            super.onInterceptTouchEvent(motionEvent);
        } else if(motionEvent.getActionMasked()    ==  MotionEvent.ACTION_POINTER_DOWN && super.onInterceptTouchEvent(motionEvent)) {
            activePointerId =   MotionEventCompat.getPointerId(motionEvent, MotionEventCompat.getActionIndex(motionEvent));
            return false;
        } else if(motionEvent.getActionMasked()    ==  MotionEvent.ACTION_POINTER_UP && super.onInterceptTouchEvent(motionEvent)) {
            handlePointerUp(motionEvent);
            return false;
        } else if(motionEvent.getAction()    ==  MotionEvent.ACTION_DOWN && super.onInterceptTouchEvent(motionEvent)) {
            activePointerId =   MotionEventCompat.getPointerId(motionEvent, 0);
            return false;
        }

        return super.onTouchEvent(motionEvent);
    }

    private void handlePointerUp(MotionEvent motionEvent) {
        final   int pointerIndex    =   MotionEventCompat.getActionIndex(motionEvent);

        if(MotionEventCompat.getPointerId(motionEvent, pointerIndex) ==  activePointerId) {
            // Tracking moves to a remaining pointer: lifting index 0 moves it to index 1, and
            // lifting any other index moves it to index 0. For example, with ids 5 and 7 at
            // indices 0 and 1 and id 5 active, lifting index 0 makes id 7 active.
            final   int newPointerIndex =   pointerIndex == 0   ?   1   :   0;

            activePointerId =   MotionEventCompat.getPointerId(motionEvent, newPointerIndex);
        }
    }
}
