/*
 * Plain enum; each constant's name() is the HTTP method name.
 */
package com.drarara.common.httpclient.factory;

/**
 * SDK支持的HTTP请求方法
 */
public enum HttpMethod {
    GET, POST, PUT, DELETE, HEAD
}
