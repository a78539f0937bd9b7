package com.lantara.creditcardinput.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.lantara.creditcardinput.validation.OnErrorListener;
import com.lantara.creditcardinput.validation.ShakeAnimation;
import com.lantara.creditcardinput.validation.ShakeAnimationListener;

/**
 * A subclass of {@link AppCompatEditText} which shakes the field if an error occurs
 */
public class CreditCardEditText extends AppCompatEditText implements OnErrorListener {

    /**
     * An listener that can be attached to this layout to notify observers of when the delete key
     * is invoked from the keypad
     */
    public interface OnDeleteKeyListener {
        /**
         * Callback invoked when the delete key is used from the keypad
         *
         * @param v The view that was editible when the delete key was pushed
         */
        void onDeleteKey(EditText v);
    }

    private OnDeleteKeyListener deleteKeyListener;

    private final Animation shakeAnimation = new ShakeAnimation();

    /**
     * Public constructor that initializes a credit card field
     *
     * @param context The context to associate the view with
     * @param attrs The specified attributes set in the xml file
     */
    public CreditCardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        shakeAnimation.setAnimationListener(new ShakeAnimationListener(this));
    }

    @Override public void onError() {
        startAnimation(shakeAnimation);
    }

    /**
     * Sets the listener to notify when the delete key is pushed
     *
     * @param listener The listener to notify when the delete key has been pushed
     */
    public void setOnDeleteKeyListener(OnDeleteKeyListener listener) {
        this.deleteKeyListener = listener;
    }

    @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new DeleteKeyInputConnection(super.onCreateInputConnection(outAttrs));
    }

    /**
     * Allows detection of the delete key being pushed from the keypad
     */
    class DeleteKeyInputConnection extends InputConnectionWrapper {

        /**
         * Creates a wrapper around the provided {@link InputConnection} object
         *
         * @param target The target to wrap
         */
        public DeleteKeyInputConnection(InputConnection target) {
            super(target, true);
        }

        @Override public boolean sendKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL
                    && deleteKeyListener != null)
                deleteKeyListener.onDeleteKey(CreditCardEditText.this);
            return super.sendKeyEvent(event);
        }

        @Override public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if (beforeLength == 1 && afterLength == 0 && deleteKeyListener != null)
                deleteKeyListener.onDeleteKey(CreditCardEditText.this);
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
