package com.lantara.creditcardinput.text;

public interface Scrubber {

    /**
     * Remove invalid characters from the provided input
     * @param input A 'dirty' input string
     * @return The scrubbed input
     */
    String scrub(final String input);
}
