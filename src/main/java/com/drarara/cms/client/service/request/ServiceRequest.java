/*
 * A CmsRequest that carries an HTTP method, a resource path, headers, an optional body stream and
 * query parameters, and exposes them to the request layer through the overridden getters.
 */
package com.drarara.cms.client.service.request;

import com.drarara.cms.client.common.request.CmsRequest;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ServiceRequest extends CmsRequest {
    private String resourcePath;

    private String httpMethod;

    private Map<String, String> headers = new HashMap<String, String>();

    private InputStream inputStream;

    private Map<String, String> parameters = new HashMap<String, String>();

    /**
     * The given headers map replaces the default empty one, so passing null makes getHeaders
     * return null. Parameters stay an empty HashMap until setParameters is called. The getters
     * return the fields themselves, so callers can add entries to them directly.
     */
    public ServiceRequest(String httpMethod, String resourcePath, Map<String, String> headers) {
        this.httpMethod = httpMethod;
        this.resourcePath = resourcePath;
        this.headers = headers;
    }

    @Override
    public String getHttpMethod() {
        return httpMethod;
    }

    @Override
    public String getResourcePath() {
        return resourcePath;
    }

    @Override
    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }
}
