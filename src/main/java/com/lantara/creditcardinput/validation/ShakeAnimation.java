package com.lantara.creditcardinput.validation;

import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * <p>Simple subclass of the {@link TranslateAnimation} class. Moves the view horizontally from
 * an x offset of -45 back to 0 over 400 milliseconds.</p>
 *
 * <p>Additionally, the animation's easing function is {@link BounceInterpolator}.</p>
 */

public class ShakeAnimation extends TranslateAnimation {

    public ShakeAnimation() {
        this(-45);
    }

    private ShakeAnimation(float fromX) {
        super(fromX, 0, 0, 0);

        setDuration(400);
        setInterpolator(new BounceInterpolator());
    }
}
