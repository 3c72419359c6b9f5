/*
 * Returns a fresh random UUID as 36-character hyphenated text on each call.
 */
package com.drarara.utils;

import java.util.UUID;

public class UUIDUtils {

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }
}
