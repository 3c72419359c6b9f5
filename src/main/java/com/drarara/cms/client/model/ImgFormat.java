package com.drarara.cms.client.model;

/**
 * Image formats PNG, JPG and TIF, each holding its lowercase extension.
 */
public enum ImgFormat {

	PNG("png"),
	JPG("jpg"),
	TIF("tif");
	private String name;
	ImgFormat(String name) {
		this.name = name;
	}
}
