/*
 * Turns a successful HTTP response into an FFmpegFormat. It parses the body as a RestResponse JSON
 * envelope and returns the envelope's content.
 */
package com.drarara.cms.client.service.response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarara.cms.client.common.request.CmsRequest;
import com.drarara.cms.client.common.response.ResponseHandler;
import com.drarara.cms.client.model.FFmpegFormat;
import com.drarara.cms.rest.RestResponse;
import com.drarara.common.enums.CmsCodeMessage;
import com.drarara.common.exception.CMSException;
import org.apache.http.HttpResponse;

public class AvInfoHandler extends ResponseHandler<FFmpegFormat> {
    @Override
    protected FFmpegFormat handleSuccess(CmsRequest request, HttpResponse response) throws CMSException {
        String responseJson = super.readResponseAsString(response);
        RestResponse<FFmpegFormat> result = new Gson().fromJson(responseJson, new TypeToken<RestResponse<FFmpegFormat>>() {}.getType());
        // A response that succeeded at the HTTP level can still carry a failure code in its
        // envelope. That case becomes a CMSException with the envelope's code, a fixed message and
        // null as the third argument.
        if (result.getCode() != CmsCodeMessage.SUCCESS.getCode()) {
            throw new CMSException(result.getCode(), "查询video信息失败", null);
        }
        return result.getContent();
    }
}
