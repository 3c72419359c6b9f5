/*
 * Lombok @Data gives getters, setters, equals, hashCode and toString for these fields.
 */
package com.drarara.model;

import lombok.Data;

/**
 * 访问令牌的明文内容，由TokenUtil序列化为JSON后加密
 */
@Data
public class Token {

    private long currentTime;
    private String credential;
    private String host;
}
