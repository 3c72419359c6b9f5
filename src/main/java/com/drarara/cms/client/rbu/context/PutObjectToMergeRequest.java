/*
 * Asks the service to merge the uploaded blocks into the final object. The upload ID and encrypt
 * flag go in the query, and each user metadata entry goes in as a request header. On a success
 * code it frees its connection and hands over to CheckMergeCompleteRequest, whose result it
 * returns.
 */
package com.drarara.cms.client.rbu.context;

import com.drarara.cms.client.rbu.RBUResponse;
import com.drarara.cms.rest.RestResponse;
import com.drarara.common.enums.CmsCodeMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

import java.io.IOException;
import java.util.Map;

public class PutObjectToMergeRequest extends RBURequest {
    private RBUContext context;

    public PutObjectToMergeRequest(RBUContext context) {
        this.context = context;
    }

    @Override
    public RBUResponse sendRequest() throws IOException {
        context.perf("PutObjectToMergeRequest");
        String bucket = context.getRbuObject().getBucket();
        String objectID = context.getRbuObject().getObjectID();
        String uploadId = context.getRbuObject().getUploadID();
        String requestURL = String.format("%s/rbu/%s/%s/merge?uploadId=%s&isEncrypt=%s", context.getServiceURL(), bucket, objectID, uploadId, this.context.getRbuObject().isEncrypt());
        HttpPost httpPost = new HttpPost(requestURL);
        httpPost.setHeader("x-ycore-cms-token", this.context.getToken());
        try {
            Map<String, String> userMetadata = this.context.getRbuObject().getMetadata();
            if (null != userMetadata) {
                for(Map.Entry<String, String> e : userMetadata.entrySet()) {
                    // setHeader replaces any earlier header with the same name rather than adding
                    // a second one.
                    httpPost.setHeader(e.getKey(), e.getValue());
                }
            }
            HttpResponse httpResponse = this.context.getHttpClient().execute(httpPost);
            RBUResponse resp = parseRbuResponse(httpResponse);
            RestResponse<String> restResponse = parseRestResponse(httpResponse, resp);
            if (restResponse.getCode() == CmsCodeMessage.SUCCESS.getCode()) {

                httpPost.releaseConnection();
                return new CheckMergeCompleteRequest(this.context).sendRequest();
            } else {
                throw new IOException("put object to merge failed." + "get response: ");
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            httpPost.releaseConnection();
        }

    }
}
