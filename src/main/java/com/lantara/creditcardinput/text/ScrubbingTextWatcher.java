/*
 * Rewrites an EditText's text after each change, using whichever scrubber type the constructor
 * received, after removing spaces from the raw text. The last scrubbed result is kept in afterText
 * and handed to the previous-text scrubber as its reference. The watcher detaches itself while it
 * sets the new text, then moves the cursor to the end. The validate callback fires when the
 * scrubbed text reaches the configured length.
 */
package com.lantara.creditcardinput.text;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.lantara.creditcardinput.util.StringUtils;

public class ScrubbingTextWatcher implements TextWatcher {

    private final EditText editText;
    private Scrubber scrubber;
    private PreviousTextScrubber previousScrubber;
    /**
     * Starts as the field's current text and then holds each scrubbed result, so it is always the
     * previous output on the next change.
     */
    public String afterText;
    private OnValidateCallback callback;
    /**
     * Defaults to 0 until set; the callback fires only on an exact length match, e.g. 5 for
     * "MM/YY".
     */
    private int maxLength;

    public ScrubbingTextWatcher(Scrubber scrubber, EditText editText) {
        this.scrubber = scrubber;
        this.editText = editText;
        afterText = this.editText.getText().toString();
    }

    public ScrubbingTextWatcher(PreviousTextScrubber scrubber, EditText editText) {
        this.previousScrubber = scrubber;
        this.editText = editText;
        afterText = this.editText.getText().toString();
    }

    public void setOnValidateCallback(int maxLength, OnValidateCallback callback) {
        this.maxLength = maxLength;
        this.callback = callback;
    }

    public void setLength(int length) {
        this.maxLength = length;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {

        // Spaces are removed first so separators added by an earlier card-number pass are not
        // scrubbed again; that scrubber puts them back.
        if(scrubber != null)
            afterText = scrubber.scrub(StringUtils.removeSpaces(s.toString()));
        else if(previousScrubber != null)
            afterText = previousScrubber.scrub(StringUtils.removeSpaces(s.toString()), afterText);

        // Without detaching, setText would trigger afterTextChanged again and recurse on every
        // rewrite.
        editText.removeTextChangedListener(this);
        editText.setText(afterText);
        editText.setSelection(afterText.length());
        editText.addTextChangedListener(this);

        // Fires on each change that leaves the text at exactly maxLength, not only on the first.
        if(callback != null && afterText.length() == maxLength) {
            callback.OnValidate(afterText);
        }
    }

    public interface OnValidateCallback {
        void OnValidate(String input);
    }
}
