/*
 * Carries the ETag string recorded for an uploaded object.
 */
package com.drarara.cms.client.model;

public class PutObjectResult {

	private String ETag;

	public void setETag(String eTag) {
		ETag = eTag;
	}

	public String getETag() {
		return ETag;
	}
	
}
