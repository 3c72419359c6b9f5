/*
 * Lombok @Data generates the accessors, equals, hashCode and toString for this description of one
 * resumable upload. The constructor sets the bucket, object ID, stream, total length, block size
 * and encrypt flag. uploadID and metadata stay null and coding stays zero until their setters are
 * called.
 */
package com.drarara.cms.client.rbu;

import java.io.InputStream;
import java.util.Map;

import lombok.Data;

@Data
public class RBUObject {
    
    private String bucket;
    private String objectID;
    private String uploadID;
    private InputStream inputStream;
    private long contentLength;
    private long blockBytes;
    private Map<String, String> metadata;
    private boolean isEncrypt ;//用户自己加密的数据
    private int coding;
    
    public RBUObject(String bucket, String objectID, InputStream inputStream, long contentLength, long blockBytes, boolean isEncrypt) {
        
        this.blockBytes = blockBytes;
        this.bucket = bucket;
        this.objectID = objectID;
        this.inputStream = inputStream;
        this.contentLength = contentLength;
        this.isEncrypt = isEncrypt;
    }
}
