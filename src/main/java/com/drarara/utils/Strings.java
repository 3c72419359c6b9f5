/*
 * True for null as well as for a zero-length string; whitespace counts as content.
 */
package com.drarara.utils;

public class Strings {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
