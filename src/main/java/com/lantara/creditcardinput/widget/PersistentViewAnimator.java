package com.lantara.creditcardinput.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewAnimator;

/**
 * A ViewAnimator that slides to a given child and keeps the shown child across a saved and
 * restored state.
 */
public class PersistentViewAnimator extends ViewAnimator {

    public PersistentViewAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows child with the given animations; does nothing if it is already shown.
     */
    public void animateTo(View child, Animation in, Animation out) {
        if (getCurrentView() == child) {
            return;
        }
        setInAnimation(in);
        setOutAnimation(out);
        setDisplayedChild(indexOfChild(child));
    }

    @Override protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        state.putInt("displayedChild", getDisplayedChild());
        return state;
    }

    @Override protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        setInAnimation(null);
        setOutAnimation(null);
        setDisplayedChild(bundle.getInt("displayedChild"));
    }
}
