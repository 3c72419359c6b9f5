/*
 * Holds an object's user metadata map and content length for the client; the setter stores the
 * caller's map reference as given.
 */
package com.drarara.cms.client;

import java.util.Map;

public class ObjectMetadata {
    private Map<String, String> userMetadata;

    /**
     * -1 marks the length as not set.
     */
    private long contentLength = -1;

    public void setUserMetadata(Map<String, String> userMetadata) {
        this.userMetadata = userMetadata;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public long getContentLength() {
        return contentLength;
    }

    public Map<String, String> getUserMetadata() {
        return userMetadata;
    }
}
