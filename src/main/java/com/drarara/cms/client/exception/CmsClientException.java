/*
 * Unchecked exception for client-side failures, such as metadata charset errors. isRetryable
 * reports true for every instance unless a subclass overrides it.
 */
package com.drarara.cms.client.exception;

public class CmsClientException extends RuntimeException {

	private static final long serialVersionUID = 1001L;

	public CmsClientException(String message, Throwable t) {
		super(message, t);
	}

	public CmsClientException(String message) {
		super(message);
	}

	public CmsClientException(Throwable t) {
		super(t);
	}

	/**
	 * 如果重试会成功， 返 true
	 * 
	 * @return boolean
	 */
	public boolean isRetryable() {
		return true;
	}

}
