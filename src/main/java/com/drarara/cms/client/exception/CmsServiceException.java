/*
 * Unchecked exception for service-side failures that carries a status code set after construction,
 * which defaults to zero.
 */
package com.drarara.cms.client.exception;

public class CmsServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private int statusCode;
	
	public CmsServiceException(String message) {
	    super(message);
	}
	
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

}
