/*
 * Reads a RestResponse envelope whose content is a single string. A code other than the success
 * code raises a CMSException with the server's code and message. A success envelope with no
 * content field returns null, because Gson leaves that field unset.
 */
package com.drarara.cms.client.service.response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarara.cms.client.common.request.CmsRequest;
import com.drarara.cms.client.common.response.ResponseHandler;
import com.drarara.cms.rest.RestResponse;
import com.drarara.common.enums.CmsCodeMessage;
import com.drarara.common.exception.CMSException;
import org.apache.http.HttpResponse;

public class RestResponseHandler extends ResponseHandler<String> {
    @Override
    protected String handleSuccess(CmsRequest request, HttpResponse response) throws CMSException {
        String responseJson = super.readResponseAsString(response);
        RestResponse<String> result = new Gson().fromJson(responseJson, new TypeToken<RestResponse<String>>() {}.getType());
        if (result.getCode() != CmsCodeMessage.SUCCESS.getCode()) {
            throw new CMSException(result.getCode(), result.getMessage());
        }
        return result.getContent();
    }
}
