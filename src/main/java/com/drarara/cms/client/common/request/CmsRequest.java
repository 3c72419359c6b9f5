/*
 * Describes one CMS call in the abstract: method name, resource path, parameters, headers and an
 * optional body stream. The body's length and type are read back from the headers.
 */
package com.drarara.cms.client.common.request;

import java.io.InputStream;
import java.util.Map;

public abstract class CmsRequest {

    public abstract String getHttpMethod();

    public abstract String getResourcePath();

    public abstract Map<String, String> getParameters();

    public abstract Map<String, String> getHeaders();

    public abstract InputStream getInputStream();

    /**
     * cms request实现者，确保CONTENT_LENGTH等头都已经写入getHeaders()的map中
     */
    public long getContentLength(){
        // A missing or "0" value gives -1, and a non-numeric value throws NumberFormatException;
        // getHeaders() must not return null here.
        String cStr = getHeaders().get("Content-Length");
        if(cStr != null && !"0".equals(cStr)){
            return Long.parseLong(cStr);
        }
        return -1;
    }

    /**
     * cms request实现者，确保CONTENT_LENGTH等头都已经写入getHeaders()的map中
     */
    public String getContentType(){
        return getHeaders().get("Content-Type");
    }

}
