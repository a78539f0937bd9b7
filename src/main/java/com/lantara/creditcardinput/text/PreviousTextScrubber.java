package com.lantara.creditcardinput.text;

/**
 * A scrubber that also sees its own previous output, to tell typing from deleting.
 */
public interface PreviousTextScrubber {

    /**
     * @param input A 'dirty' input string
     * @param previousScrubbed The scrubbed text before this edit
     * @return The scrubbed input
     */
    String scrub(String input, String previousScrubbed);
}
