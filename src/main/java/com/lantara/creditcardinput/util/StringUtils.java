package com.lantara.creditcardinput.util;

import java.util.regex.Pattern;

public class StringUtils {
    
    private static final Pattern nonDigitPattern = Pattern.compile("[^0-9]");

    /**
     * Whether or not the string matches any of the target names
     *
     * @param potentialName The name to check
     * @param names The possible name the string should match
     * @return True if the string matches any of the possible names or false otherwise
     */
    public static boolean hasAnyName(String potentialName, String[] names) {
        if (potentialName != null) {
            for (String name : names) {
                if (potentialName.equals(name))
                    return true;
            }
        }

        return false;
    }

    /**
     * Whether or not a character sequence begins with any number of strings
     *
     * @param string A {@link CharSequence} to check the prefixes of
     * @param prefixes An array of prefix strings to check for
     * @return True if {@code string} begins with any of the prefixes from {@code prefixes} or false
     * if it does not
     */
    public static boolean hasAnyPrefix(CharSequence string, String... prefixes) {
        if (string != null) {
            for (String prefix : prefixes) {
                if (string.toString().startsWith(prefix))
                    return true;
            }
        }

        return false;
    }

    /**
     * Whether or not a character sequence is null or empty whitespace
     *
     * @param string The char sequence to check
     * @return True if the char sequence is null or whitespace or false otherwise
     */
    public static boolean isBlank(CharSequence string) {
        return string == null || string.toString().trim().length() == 0;
    }

    /**
     * Whether or not a character sequence is null or empty
     *
     * @param string The char sequence to check for emptiness
     * @return True if the char sequence is null or empty or false if it contains at least 1 char
     */
    public static boolean isEmpty(CharSequence string) {
        return string == null || string.length() == 0;
    }

    /**
     * Remove non-digits from string
     *
     * @param string The string to clear of non digits
     * @return A {@link String} representation of {@code string} with all non-digits
     * removed
     */
    public static String removeNonDigits(CharSequence string) {
        return removeMatches(string, nonDigitPattern);
    }

    private static String removeMatches(CharSequence input, Pattern pattern) {
        return replaceMatches(input, pattern, "");
    }

    /**
     * Utility method to replace matches in a provided {@link CharSequence} with a provided string
     *
     * @param input The char sequence to perform replacement in
     * @param pattern The matching pattern to use
     * @param replace The new string to use
     * @return The replacement string
     */
    private static String replaceMatches(CharSequence input,
                                         Pattern pattern,
                                         String replace) {
        return pattern.matcher(input).replaceAll(replace);
    }

    /**
     * Remove spaces from string
     *
     * @param string The string to clear of spaces
     * @return A {@link String} representation of {@code string} with all spaces removed
     */
    public static String removeSpaces(CharSequence string) {
        return removeMatches(string, spacePattern);
    }

    private static final Pattern spacePattern = Pattern.compile(" ");
}
