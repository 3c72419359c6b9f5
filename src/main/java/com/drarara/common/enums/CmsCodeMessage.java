/*
 * Pairs each outcome with a numeric code and a message; CMSException copies both when it is built
 * from a constant.
 */
package com.drarara.common.enums;

/**
 * CMS服务与客户端共用的返回码
 */
public enum CmsCodeMessage {

    SUCCESS(200, "成功"),
    HTTP_NOT_FOUND(404, "资源不存在"),
    /**
     * SdkRulesTest expects this code for a 503 status, and CmsClientTest expects it with
     * errorCode=401 in the message.
     */
    BIZ_HTTP_STATE_FAIL(1001, "HTTP响应状态异常"),
    /**
     * The tests raise 2001 for an unsupported verb such as PATCH and 2002 for a socket timeout.
     */
    CLIENT_BAD_REQUEST(2001, "客户端请求错误"),
    CLIENT_HTTP_ERROR(2002, "客户端HTTP请求失败"),
    CLIENT_IO_ERROR(2003, "客户端IO错误"),
    CLIENT_ENCODING_ERROR(2004, "客户端编码错误"),
    CLIENT_READ_RESP_ERROR(2005, "客户端读取响应失败");

    private final int code;
    private final String message;

    CmsCodeMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
