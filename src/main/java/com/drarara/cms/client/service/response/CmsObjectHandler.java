/*
 * Wraps the response body stream in a CmsObject without reading it, so the connection has to stay
 * open after this handler returns.
 */
package com.drarara.cms.client.service.response;

import com.drarara.cms.client.common.request.CmsRequest;
import com.drarara.cms.client.common.response.ResponseHandler;
import com.drarara.cms.client.model.CmsObject;
import com.drarara.cms.client.service.conn.AutoReleaser;
import com.drarara.common.exception.CMSException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class CmsObjectHandler extends ResponseHandler<CmsObject> {

    @Override
    protected CmsObject handleSuccess(CmsRequest request, HttpResponse response) throws CMSException {
        return new CmsObject(super.getResponseInputStream(response));
    }

    /**
     * Instead of releasing the connection at once, this hands the request to AutoReleaser. The
     * connection is then freed by releaseConnFor for this object, or by the checker thread if
     * reading does not start in time.
     */
    @Override
    protected void releaseConnection(CmsObject successResult, HttpRequestBase httpRequest) {
        //通过CmsObject释放连接
        AutoReleaser.getInstance().registerCmsObject(successResult, httpRequest);
    }
}
