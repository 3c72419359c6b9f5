/*
 * Mutable bean; the content stream is only held, not read, and contentLength must be set
 * separately to match it.
 */
package com.drarara.cms.store;

import java.io.InputStream;
import java.util.Map;

import lombok.Data;

/**
 * 调用方上传的对象
 */
@Data
public class CmsObject {

    private String bucket;
    private String id;
    private InputStream content;
    private long contentLength;
    private Map<String, String> metadata;
    private String encodeKey;
    private String tenant;
}
