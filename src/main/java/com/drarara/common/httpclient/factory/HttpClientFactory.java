/*
 * Builds a new Apache HttpClient with its own connection pool on every call.
 */
package com.drarara.common.httpclient.factory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * 创建使用连接池的HTTP客户端
 */
public class HttpClientFactory {

    /**
     * @param socketTimeout 读超时，单位毫秒
     * @param maxConnections 连接池总连接数，同时也是每个路由的最大连接数
     */
    public static HttpClient createHttpClient(int socketTimeout, int maxConnections) {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(maxConnections);
        // Otherwise HttpClient's default of two connections per route would cap a client for a
        // single server below maxConnections.
        connectionManager.setDefaultMaxPerRoute(maxConnections);
        return HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(RequestConfig.custom().setSocketTimeout(socketTimeout).build())
                .build();
    }
}
