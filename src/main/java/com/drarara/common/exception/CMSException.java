/*
 * Checked exception that carries an int code beside its message and cause. Every constructor ends
 * in the (int, String, Throwable) one, which sets both.
 */
package com.drarara.common.exception;

import com.drarara.common.enums.CmsCodeMessage;

/**
 * CMS调用失败，code为CmsCodeMessage或服务端返回的错误码
 */
public class CMSException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    /**
     * Uses the constant's own text as the exception message.
     */
    public CMSException(CmsCodeMessage codeMessage, Throwable t) {
        this(codeMessage.getCode(), codeMessage.getMessage(), t);
    }

    /**
     * Keeps the constant's code but replaces its message.
     */
    public CMSException(CmsCodeMessage codeMessage, String message, Throwable t) {
        this(codeMessage.getCode(), message, t);
    }

    public CMSException(int code, String message, Throwable t) {
        super(message, t);
        this.code = code;
    }

    /**
     * Passes a null cause.
     */
    public CMSException(int code, String message) {
        this(code, message, null);
    }

    public int getCode() {
        return code;
    }
}
