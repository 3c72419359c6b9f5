/*
 * Holds the state shared by one resumable upload: the HTTP client, the credentials used for the
 * endpoint and tokens, the local block directory, the object being uploaded and a cycle counter.
 * Each request in the chain receives this context, reads and updates the object on it, and builds
 * the next request with it. doUpload runs the whole chain from its first request, and each step
 * records a timing entry between perfStart and perfEnd.
 */
package com.drarara.cms.client.rbu.context;

import com.drarara.cms.client.CmsPassport;
import com.drarara.cms.client.rbu.RBUObject;
import com.drarara.cms.client.rbu.RBUResponse;
import com.drarara.cms.client.security.TokenUtil;
import org.apache.http.client.HttpClient;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class RBUContext {
    private HttpClient httpClient;
    private CmsPassport cmsPassport;
    private File blockRootDir;
    private RBUObject rbuObject;
    private RBURequest currentRequest;
    private int cycleTimes = 0;
    private FileChannel channel;
    private List<ContextPerf> perfList;

    public RBUContext(HttpClient httpClient, CmsPassport cmsPassport, File blockRootDir, RBUObject rbuObject) throws IOException {
        this.httpClient = httpClient;
        this.cmsPassport = cmsPassport;
        this.blockRootDir = blockRootDir;

        this.rbuObject = rbuObject;
        // The chain always begins with GetUploadRequest. The stream check comes after this, and a
        // missing input stream fails construction with an IOException.
        this.currentRequest = new GetUploadRequest(this);
        if (rbuObject.getInputStream() == null) {
            throw new IOException("rbu InputStream required.");
        }
    }

    public void newCycle() {
        this.cycleTimes++;
    }

    public int getCycleTimes() {
        return cycleTimes;
    }

    public RBUResponse doUpload() throws IOException {
        // perfStart must run first, because perf adds to a list that exists only after it; it also
        // discards any list from an earlier doUpload.
        this.perfStart();
        RBUResponse rbuResponse = this.currentRequest.sendRequest();
        this.perfEnd();
        return rbuResponse;
    }

    private void perfStart() {
        this.perfList = new ArrayList<>();
    }

    public ContextPerf perf(String method) {
        ContextPerf perf = new ContextPerf(method);
        this.perfList.add(perf);
        return perf;
    }
    public void perfEnd() {
        long endTime = System.currentTimeMillis();
        ContextPerf prePerf = null;
        // Each entry's cost is the gap to the next entry's start, and the last entry runs up to
        // now. For example, entries at 0, 40 and 100 ms with perfEnd at 130 get costs of 40, 60
        // and 30.
        for(ContextPerf perf : this.perfList) {
            if (prePerf != null) {
                prePerf.setCost(perf.getStartTime()-prePerf.getStartTime());
            }
            prePerf = perf;
        }
        prePerf.setCost(endTime-prePerf.getStartTime());

        perfPrint();
    }

    private void perfPrint() {
        StringBuffer logBuffer = new StringBuffer();
        logBuffer.append("uploadID" + this.getRbuObject().getUploadID() + " perf\n");
        for(ContextPerf perf : this.perfList) {
            logBuffer.append(perf.toString() + "\n");
        }
    }

    public RBURequest getCurrentRequest() {
        return currentRequest;
    }
    public HttpClient getHttpClient() {
        return httpClient;
    }

    public String getServiceURL() {
        return this.cmsPassport.getEndPoint();
    }

    public File getBlockRootDir() {
        return blockRootDir;
    }

    public FileChannel getChannel() {
        return channel;
    }

    public void setChannel(FileChannel channel) {
        this.channel = channel;
    }

    public RBUObject getRbuObject() {
        return rbuObject;
    }

    public void setRbuObject(RBUObject rbuObject) {
        this.rbuObject = rbuObject;
    }

    public CmsPassport getCmsPassport() {
        return cmsPassport;
    }

    public void setCmsPassport(CmsPassport cmsPassport) {
        this.cmsPassport = cmsPassport;
    }

    public String getToken() throws IOException {
        String ak = getCmsPassport().getAccessKey();
        String sk = getCmsPassport().getSecretKey();
        // A token is generated afresh on every call from the endpoint and the key pair, and each
        // request asks for one per HTTP call.
        return TokenUtil.genToken(getServiceURL(), ak, sk);
    }

    public String tempFileName() {
        return this.getRbuObject().getUploadID() + ".temp";
    }

    public String indexTempName(int index) {
        return this.getRbuObject().getUploadID() + ".temp" + index;
    }
}
