/*
 * A checked client exception that carries an HTTP-style status code, defaulting to 406. Every
 * constructor goes through the three-argument one, where a wrapped CmsClientSystemException's
 * status code replaces the one passed in.
 */
package com.drarara.cms.client.s3;

public class CmsClientSystemException extends Exception {


    private static final long serialVersionUID = 1L;
    private int statusCode = 406;

    public CmsClientSystemException(String message, Throwable t) {
        this(406, message, t);
    }

    public CmsClientSystemException(int statusCode, String message) {
        this(statusCode, message, null);
    }

    public CmsClientSystemException(String message) {
        this(406, message, null);
    }


    public CmsClientSystemException(Throwable t) {
        this(406, t.getMessage(), t);
    }

    public CmsClientSystemException(int statusCode, String message, Throwable t) {
        super(message, t);
        this.statusCode = statusCode;
        // Example: statusCode 500 with a cause whose status is 404 leaves this exception at 404.
        if (t instanceof CmsClientSystemException) {
            CmsClientSystemException systemException = (CmsClientSystemException) t;
            this.statusCode = systemException.getStatusCode();
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
