/*
 * Holds one shared constant, the JDK's UTF-8 charset, for this package.
 */
package com.drarara.cms.rbu;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class BlockStoreHelper {

    public static final Charset UTF_8 = StandardCharsets.UTF_8;
}
