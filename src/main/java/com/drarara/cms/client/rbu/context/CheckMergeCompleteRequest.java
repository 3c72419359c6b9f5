/*
 * Polls the service for the merge state of one upload, using the bucket, object ID and upload ID
 * on the shared RBUContext. A SUCCESS state ends the upload chain: the response gets message OK
 * and all reply headers, and the local block directory for that upload ID is deleted. A FAILED
 * state raises an IOException, and any other state is polled again. PutObjectToMergeRequest hands
 * control here once the server has accepted the merge.
 */
package com.drarara.cms.client.rbu.context;

import com.drarara.cms.client.rbu.RBUResponse;
import com.drarara.cms.rbu.PathUtil;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class CheckMergeCompleteRequest extends RBURequest {
    private RBUContext context;
    private PathUtil pathUtil;

    public CheckMergeCompleteRequest(RBUContext rbuContext) {
        this.context = rbuContext;
        this.pathUtil = new PathUtil(this.context.getBlockRootDir().getAbsolutePath());
    }

    @Override
    public RBUResponse sendRequest() throws IOException {
        context.perf("CheckMergeCompleteRequest");
        String bucket = context.getRbuObject().getBucket();
        String objectId = this.context.getRbuObject().getObjectID();
        String uploadId = this.context.getRbuObject().getUploadID();
        String requestURL = String.format("%s/rbu/%s/%s/merge/%s", context.getServiceURL(), bucket, objectId, uploadId);
        int coding = this.context.getRbuObject().getCoding();
        // Only a coding value of 1 is sent as a query parameter; for any other value the URL ends
        // at the upload ID.
        if (1 == coding) {
            requestURL += "?coding=" + coding;
        }
        HttpGet httpGet = new HttpGet(requestURL);
        httpGet.setHeader("x-ycore-cms-token", this.context.getToken());
        try {
            HttpResponse httpResponse = this.context.getHttpClient().execute(httpGet);
            RBUResponse resp = parseRbuResponse(httpResponse);
            // parseRestResponseString throws on a non-200 status or a non-success code in the
            // body, so only a reply the service accepted reaches the state checks below.
            String mergeState = parseRestResponseString(httpResponse, resp);
            if ("SUCCESS".equals(mergeState)) {
                resp.setMessage("OK");
                resp.setHeaders(parseHttpHeaders(httpResponse));
                removeTempFiles();
                return resp;
            } else if ("FAILED".equals(mergeState)) {
                throw new IOException("put object merge failed.");
            } else {
                // Any state other than SUCCESS or FAILED gives this poll's connection back, waits one
                // second and asks again through a new request on the same context.
                httpGet.releaseConnection();
                sleep();
                return new CheckMergeCompleteRequest(this.context).sendRequest();
            }
        } finally {
            // Runs on every exit, including after the polling path has already released the
            // connection and the nested request has returned or thrown.
            httpGet.releaseConnection();
        }
    }

    private void removeTempFiles() {
        String uploadID = this.context.getRbuObject().getUploadID();
        File objectRootPath = pathUtil.getObjectRootPath(uploadID);
        // deleteQuietly swallows deletion failures, so leftover block files do not turn a finished
        // merge into an error.
        FileUtils.deleteQuietly(objectRootPath);
    }

    private Map<String, String> parseHttpHeaders(HttpResponse httpResponse) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<>();
        // If a header name repeats, the later value overwrites the earlier one in the map.
        for (Header h : httpResponse.getAllHeaders()) {
            result.put(h.getName(), h.getValue());
        }
        return result;
    }

    private void sleep() throws InterruptedIOException {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before rethrowing, so callers further up can still
            // see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("merge check interrupted.");
        }
    }

}
