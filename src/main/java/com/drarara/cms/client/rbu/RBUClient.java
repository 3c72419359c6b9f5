/*
 * Uploads an RBUObject by building a fresh RBUContext for each call and returning that context's
 * response. Every call shares the client's HttpClient, passport and block directory. After each
 * upload, whether it succeeds or throws, the context's channel and the object's input stream are
 * closed. setSpeedLimit applies to the static FlowControllers.RBU_UPLOAD limiter, so it is not
 * tied to this instance.
 */
package com.drarara.cms.client.rbu;

import com.drarara.cms.client.CmsPassport;
import com.drarara.cms.client.rbu.context.RBUContext;
import com.drarara.common.flowctrl.FlowControllers;
import org.apache.http.client.HttpClient;
import com.drarara.common.httpclient.factory.HttpClientFactory;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;

public class RBUClient {
    
    private CmsPassport cmsPassport;
    /**
     * Resolves under java.io.tmpdir, for example /tmp/rbuclient when tmpdir is /tmp, and is handed
     * to every context.
     */
    private File blockRootDir = new File(SystemUtils.JAVA_IO_TMPDIR + File.separator + "rbuclient" );
    private HttpClient httpClient;
    private int speedLimitKbs;
    private Thread speedCtrlThread;
    
    /**
     * Builds one pooled HttpClient that every upload from this instance reuses.
     */
    public RBUClient(int socketTimeout, int maxConnections) {
        this.httpClient = HttpClientFactory.createHttpClient(socketTimeout, maxConnections);
    }
    
    /**
     * setCmsPassport must be called first, because the field starts null and is passed to the
     * context unchanged.
     */
    public RBUResponse upload(RBUObject rbuObject) throws IOException {
        RBUContext context = null;
        try {
            context = new RBUContext(httpClient, cmsPassport, blockRootDir, rbuObject);
            return context.doUpload();
        } finally {
            // context stays null if the RBUContext constructor throws. The stream close uses
            // closeQuietly, so an IOException there cannot replace the upload's own result or
            // exception.
            if (context != null) {
                if (context.getChannel() != null) {
                    context.getChannel().close();
                }
                if (context.getRbuObject() != null && context.getRbuObject().getInputStream() != null) {
                    IOUtils.closeQuietly(context.getRbuObject().getInputStream());
                }
            }
        }
    }
    
    public void setSpeedLimit(int kbs) {
    	FlowControllers.RBU_UPLOAD.setLimitedKBps(kbs);
    }
    
    public CmsPassport getCmsPassport() {
        return cmsPassport;
    }

    public void setCmsPassport(CmsPassport cmsPassport) {
        this.cmsPassport = cmsPassport;
    }
}
