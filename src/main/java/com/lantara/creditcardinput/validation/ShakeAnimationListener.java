package com.lantara.creditcardinput.validation;

import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.view.animation.Animation;
import android.widget.TextView;

import com.lantara.creditcardinput.R;
import com.lantara.creditcardinput.util.ViewUtils;

/**
 * Class dealing with the lifecycle changes to the text view associated with shaking the view
 */
public class ShakeAnimationListener implements Animation.AnimationListener {

    private final TextView view;
    private final boolean restoreOnEnd;
    private final ColorStateList originalTextColors;
    private final ColorStateList originalHintColors;

    /**
     * Public constructor creating a new {@link ShakeAnimationListener} that will restore the
     * text color on the end of the animation
     *
     * @param view The view to restore the text on
     */
    public ShakeAnimationListener(TextView view) {
        this(view, true);
    }

    /**
     * Public constructor creating a new {@link ShakeAnimationListener}
     *
     * @param view The view to restore the text on
     * @param restoreOnEnd True to restore text on the end of the animation. False otherwise
     */
    public ShakeAnimationListener(TextView view, boolean restoreOnEnd) {
        this.view = view;
        this.restoreOnEnd = restoreOnEnd;

        originalTextColors = view.getTextColors();
        originalHintColors = view.getHintTextColors();
    }

    @Override public void onAnimationStart(Animation animation) {
        ViewUtils.vibrate(view.getContext());
        view.setTextColor(ContextCompat.getColorStateList(view.getContext(), R.color.selector_error_text));
        view.setHintTextColor(ContextCompat.getColorStateList(view.getContext(), R.color.selector_error_text));
    }

    @Override public void onAnimationEnd(Animation animation) {
        if (restoreOnEnd)
            restoreOriginalTextColor();
    }

    @Override public void onAnimationRepeat(Animation animation) {
        //do nothing
    }

    /**
     * Restores the original text color
     */
    public void restoreOriginalTextColor() {
        view.setTextColor(originalTextColors);
        view.setHintTextColor(originalHintColors);
    }
}
