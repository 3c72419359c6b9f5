/*
 * Wraps an object's content stream and calls owner.markReadStart before each read. The wrapped
 * stream is closed and owner.release is called on end of stream, on a read error or on an explicit
 * close. After that, reads return -1 instead of touching the closed stream.
 */
package com.drarara.cms.client.model;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CmsObjectInputStream extends FilterInputStream {

	private static final int EOF = -1;
	private CmsObject owner;
	/**
	 * Makes close idempotent, so release runs once even when close follows an automatic close at
	 * end of stream.
	 */
	private boolean originStreamClosed = false;
	
	protected CmsObjectInputStream(CmsObject cmsObject, InputStream in) {
		super(in);
		owner = cmsObject;
	}

	@Override
	public int read() throws IOException {
		if(originStreamClosed) {
			return EOF;
		}
		owner.markReadStart();
		try {
			int superRead = super.read();
			if(superRead == EOF) {
				close();
			}
			return superRead;
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if(originStreamClosed) {
			return EOF;
		}
		owner.markReadStart();
		try {
			int readLen = super.read(b, off, len);
			if(readLen == EOF) {
				close();
			}
			return readLen;
		} catch (IOException e) {
			close();
			throw e;
		} 
	}

	@Override
	public void close() throws IOException {
		if(!originStreamClosed) {
			super.close();
			originStreamClosed = true;
			this.owner.release();
		}
	}
	
}
