package com.selroria.common.util;

/**
 * Text helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * @return the object's text (or "null"), cut to at most maxLen characters
     */
    public static String toString(Object object, int maxLen) {
        String text = String.valueOf(object);
        // Cuts by UTF-16 units: "abcdef" with a limit of 4 gives "abcd", and a null object gives
        // "null", cut the same way.
        return text.length() <= maxLen ? text : text.substring(0, maxLen);
    }

    /**
     * @param blankIsNull true if a text of only white space counts as null
     * @return false for null (or a blank text when blankIsNull), true otherwise
     */
    public static boolean isNotNull(String text, boolean blankIsNull) {
        // isBlank also treats an empty text as blank.
        return text != null && !(blankIsNull && text.isBlank());
    }
}
