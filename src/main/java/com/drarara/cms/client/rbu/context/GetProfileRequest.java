/*
 * Asks the service for the profile of the current upload and branches the chain on its answer. A
 * success reply whose completed flag is yes goes straight to the merge step. Otherwise the block
 * state from the reply is passed to UploadBlockRequest so it can resume. A not-found code starts
 * block upload with no prior state, and any other code raises an IOException.
 */
package com.drarara.cms.client.rbu.context;

import com.drarara.cms.client.rbu.RBUResponse;
import com.drarara.cms.rest.RestResponse;
import com.drarara.common.enums.CmsCodeMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import java.io.IOException;
import java.util.Map;

public class GetProfileRequest extends RBURequest {
    private RBUContext context;

    public GetProfileRequest(RBUContext rbuContext) {
        this.context = rbuContext;
    }

    @Override
    public RBUResponse sendRequest() throws IOException {
        context.perf("GetProfileRequest");
        String bucket = context.getRbuObject().getBucket();
        String objectId = this.context.getRbuObject().getObjectID();
        String uploadId = this.context.getRbuObject().getUploadID();
        String requestURL = String.format("%s/rbu/%s/%s/profile?uploadId=%s",
                this.context.getServiceURL(), bucket, objectId, uploadId);
        HttpGet httpGet = new HttpGet(requestURL);
        httpGet.setHeader("x-ycore-cms-token", this.context.getToken());
        try {
            HttpResponse httpResponse = this.context.getHttpClient().execute(httpGet);
            RBUResponse resp = parseRbuResponse(httpResponse);
            // The body is read as a string-to-string map; a success reply must carry the
            // completed-flag key, since its value is compared with equals.
            RestResponse<Map<String,String>> restResponse = parseRestResponse(httpResponse, resp, String.class, String.class);
            // The reply is read, so the connection goes back before the chain goes on.
            httpGet.releaseConnection();
            if (restResponse.getCode() == CmsCodeMessage.SUCCESS.getCode()) {
                String completed = restResponse.getContent().get("X-Ycore-Blocks-Complete");
                String blockState = restResponse.getContent().get("BlockState");
                if (completed.equals("yes")) {
                    return new PutObjectToMergeRequest(this.context).sendRequest();
                } else {
                    return new UploadBlockRequest(this.context, blockState).sendRequest();
                }
            } else if (restResponse.getCode() == CmsCodeMessage.HTTP_NOT_FOUND.getCode()){
                return new UploadBlockRequest(this.context).sendRequest();
            } else {
                throw new IOException("get obect profile failed.");
            }
        } finally {
            httpGet.releaseConnection();
        }
    }
}
