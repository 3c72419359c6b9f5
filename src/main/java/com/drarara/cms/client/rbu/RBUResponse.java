package com.drarara.cms.client.rbu;

import java.util.Map;

import lombok.Data;

/**
 * Result of an RBU upload: HTTP status, message and the headers of the final response.
 */
@Data
public class RBUResponse {

    private int httpCode;
    private String message;
    private Map<String, String> headers;

    /**
     * Header names are matched without regard to case, as HTTP does.
     */
    public String getHeader(String name) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey().equalsIgnoreCase(name)) {
                    return header.getValue();
                }
            }
        }
        return null;
    }
}
