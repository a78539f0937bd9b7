package com.lantara.android.template;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.util.AttributeSet;
import android.view.View;

/**
 * The ride setup sheet's behaviour: a bottom sheet that may always be hidden.
 */
public class CustomBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    public CustomBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHideable(true);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> CustomBottomSheetBehavior<V> from(V view) {
        return (CustomBottomSheetBehavior<V>) BottomSheetBehavior.from(view);
    }
}
