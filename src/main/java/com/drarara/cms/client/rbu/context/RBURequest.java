/*
 * Base for the steps of the upload chain. Each step sends one HTTP call in sendRequest and usually
 * returns the result of the next step. The helpers turn an Apache HttpResponse into an RBUResponse
 * holding the status, then read the body as UTF-8 JSON into a RestResponse, with either string
 * content or map content.
 */
package com.drarara.cms.client.rbu.context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarara.cms.client.rbu.RBUResponse;
import com.drarara.cms.rbu.BlockStoreHelper;
import com.drarara.cms.rest.RestResponse;
import com.drarara.common.enums.CmsCodeMessage;
import org.apache.http.HttpResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public abstract class RBURequest {
    abstract public RBUResponse sendRequest() throws IOException;

    protected String parseRestResponseString(HttpResponse httpResponse, RBUResponse resp) throws IOException {
        RestResponse<String> restResponse = parseRestResponse(httpResponse, resp);
        if (restResponse.getCode() == CmsCodeMessage.SUCCESS.getCode()) {
            return restResponse.getContent();
        } else {
            throw new IOException("rest response error");
        }
    }

    protected RestResponse<String> parseRestResponse(HttpResponse httpResponse, RBUResponse rbuResp) throws IOException {
        // A status other than 200 fails before the body is read, so callers checking body codes
        // only ever see a 200 reply.
        if (rbuResp.getHttpCode() != 200) {
            throw new IOException("rbu request failed.");
        }
        String respBody = IOUtils.toString(httpResponse.getEntity().getContent(), BlockStoreHelper.UTF_8.name());
        return new Gson().fromJson(respBody, RestResponse.class);
    }

    protected <K, V> RestResponse<Map<K, V>> parseRestResponse(HttpResponse httpResponse, RBUResponse rbuResp, Class<K> kClass, Class<V> vClass) throws IOException {
        if (rbuResp.getHttpCode() != 200) {
            throw new IOException("rbu request failed.");
        }
        String respBody = IOUtils.toString(httpResponse.getEntity().getContent(), BlockStoreHelper.UTF_8.name());
        // The Class arguments are not used in this body; K and V are type variables here and are
        // erased at runtime.
        final Type objectType = new TypeToken<RestResponse<Map<K, V>>>() {}.getType();
        return new Gson().fromJson(respBody, objectType);
    }

    protected RBUResponse parseRbuResponse(HttpResponse httpResponse) {
        RBUResponse resp = new RBUResponse();
        resp.setHttpCode(httpResponse.getStatusLine().getStatusCode());
        return resp;
    }
}
