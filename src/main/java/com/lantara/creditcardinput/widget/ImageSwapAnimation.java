/*
 * Scales the image view along one axis from full size down to zero and back over 300 ms, around
 * its own centre. The drawable is changed once, at the midpoint when the view is edge-on, so the
 * swap is not seen. The centre comes from initialize, and the swapped flag keeps the image change
 * to one per instance.
 */
package com.lantara.creditcardinput.widget;

import android.support.annotation.DrawableRes;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * Flips an ImageView edge-on and back, swapping in the target drawable halfway through.
 */
public class ImageSwapAnimation extends Animation {

    private final ImageView imageView;
    private final int targetImage;
    private final boolean vertical;
    private boolean swapped;
    private float centerX;
    private float centerY;

    /**
     * @param vertical true to flip over the horizontal axis, false to flip sideways
     */
    public ImageSwapAnimation(ImageView imageView, @DrawableRes int targetImage, boolean vertical) {
        this.imageView = imageView;
        this.targetImage = targetImage;
        this.vertical = vertical;
        setDuration(300);
    }

    @Override public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The pivot is the centre of the view's size as passed to initialize.
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Frames past the midpoint keep arriving, and the flag makes setImageResource run only on
        // the first; it is never reset, so running this instance again does not swap again.
        if (!swapped && interpolatedTime >= 0.5f) {
            swapped = true;
            imageView.setImageResource(targetImage);
        }
        // The scale falls from 1 to 0 and back: time 0 gives 1, 0.25 gives 0.5, 0.5 gives 0 and 1
        // gives 1.
        float scale = Math.abs(1 - 2 * interpolatedTime);
        // A vertical flip scales only y, a sideways flip only x; the other axis stays at 1.
        t.getMatrix().setScale(vertical ? 1 : scale, vertical ? scale : 1, centerX, centerY);
    }
}
