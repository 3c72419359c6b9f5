/*
 * Immutable value: Lombok @Data on final fields gives a three-argument constructor, getters, and
 * equals over all three fields.
 */
package com.drarara.cms.client;

import lombok.Data;

/**
 * 访问CMS服务的凭证：服务地址（如 http://127.0.0.1:8080）、应用key和应用密钥。
 * 相等的凭证共用同一个请求执行器。
 */
@Data
public class CmsPassport {

    private final String endPoint;
    private final String accessKey;
    private final String secretKey;
}
