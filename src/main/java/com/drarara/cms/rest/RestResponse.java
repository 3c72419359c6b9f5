/*
 * Lombok @Data generates the accessors; content takes the type parameter T.
 */
package com.drarara.cms.rest;

import lombok.Data;

/**
 * 所有REST接口的JSON响应体：{"code":..,"message":..,"content":..}
 */
@Data
public class RestResponse<T> {

    private int code;
    private String message;
    private T content;
}
