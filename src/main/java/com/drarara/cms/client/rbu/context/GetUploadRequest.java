/*
 * Opens a new upload cycle by asking the service for an upload ID for the bucket and object, and
 * sends the number of blocks the content will be split into. The returned ID is stored on the
 * shared RBUObject, where later requests in the chain read it, and control passes to
 * UploadBlockRequest. RBUContext starts each doUpload with this step, and the cycle counter on the
 * context caps how many times it may run.
 */
package com.drarara.cms.client.rbu.context;

import com.drarara.cms.client.rbu.RBUResponse;
import com.drarara.cms.rest.RestResponse;
import com.drarara.common.enums.CmsCodeMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import java.io.IOException;
import java.util.Map;

public class GetUploadRequest extends RBURequest {
    private RBUContext context;

    public GetUploadRequest(RBUContext context) {
        this.context = context;
    }

    @Override
    public RBUResponse sendRequest() throws IOException {
        context.perf("GetUploadRequest");
        // The counter is raised before the check, so the first three entries pass and the fourth
        // throws. It lives on the context and is never reset here, so it counts every entry made
        // with this context.
        context.newCycle();
        if (context.getCycleTimes() > 3) {
            throw new IOException("upload failed after 3 cycles.");
        }
        String bucket = context.getRbuObject().getBucket();
        String objectID = this.context.getRbuObject().getObjectID();
        String requestURL = String.format("%s/rbu/%s/%s/uploads", this.context.getServiceURL(), bucket, objectID);
        long blockCount = calcBlockCounts(this.context.getRbuObject().getContentLength(), this.context.getRbuObject().getBlockBytes());
        HttpGet httpGet = new HttpGet(requestURL);
        httpGet.setHeader("x-ycore-cms-token", this.context.getToken());
        httpGet.setHeader("X-Ycore-Blocks", "" + blockCount);

        try {
            HttpResponse httpResponse = this.context.getHttpClient().execute(httpGet);
            RBUResponse resp = parseRbuResponse(httpResponse);
            RestResponse<Map<String,String>> restResponse = parseRestResponse(httpResponse, resp, String.class, String.class);
            if (restResponse.getCode() == CmsCodeMessage.SUCCESS.getCode()) {
                String uploadId = restResponse.getContent().get("uploadId");
                this.context.getRbuObject().setUploadID(uploadId);
                httpGet.releaseConnection();
                return new UploadBlockRequest(this.context).sendRequest();
            } else {
                throw new IOException("get uploadId failed.");
            }
        } finally {
            httpGet.releaseConnection();
        }

    }

    /**
     * Ceiling division: 10 bytes in blocks of 4 gives 2 full blocks plus 1 for the remainder, so
     * 3. A totalSize of 0 gives 0 blocks, and a blockBytes of 0 throws ArithmeticException.
     */
    private long calcBlockCounts(long totalSize, long blockBytes) {
        long blockCount = totalSize/blockBytes;
        if (totalSize%blockBytes > 0) {
            blockCount = blockCount + 1;
        }
        return blockCount;
    }

}
