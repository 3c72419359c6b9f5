package com.drarara.cms.client.model;

import com.drarara.cms.client.service.conn.AutoReleaser;

import java.io.InputStream;

/**
 * Object returned by downloads and image calls. Its content is the response stream; reading it to
 * the end, closing it or calling release gives the connection back. Equality is identity, because
 * AutoReleaser keys its map by the object.
 */
public class CmsObject {

	private final CmsObjectInputStream objectContent;
	private final long createTimestamp = System.currentTimeMillis();
	private volatile boolean readStarted = false;

	public CmsObject(InputStream in) {
		this.objectContent = new CmsObjectInputStream(this, in);
	}

	public CmsObjectInputStream getObjectContent() {
		return objectContent;
	}

	public long getCreateTimestamp() {
		return createTimestamp;
	}

	public void markReadStart() {
		readStarted = true;
	}

	public boolean isReadStarted() {
		return readStarted;
	}

	public void release() {
		AutoReleaser.getInstance().releaseConnFor(this);
	}
}
