/*
 * Parses the body of a successful response directly as a JSON array of strings. There is no
 * RestResponse envelope and no code check, and an empty body gives null from Gson.
 */
package com.drarara.cms.client.service.response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarara.cms.client.common.request.CmsRequest;
import com.drarara.cms.client.common.response.ResponseHandler;
import com.drarara.common.exception.CMSException;
import org.apache.http.HttpResponse;

import java.util.List;

public class IndexQueryResponseHandler extends ResponseHandler<List<String>> {
    @Override
    protected List<String> handleSuccess(CmsRequest request, HttpResponse response) throws CMSException {
        String responseJson = super.readResponseAsString(response);
        return new Gson().fromJson(responseJson, new TypeToken<List<String>>() {}.getType());
    }
}
