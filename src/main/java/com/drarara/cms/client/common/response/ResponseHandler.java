/*
 * Turns an HTTP response into a typed result. handleResponse checks the status and raises an error
 * on failure; otherwise it calls the subclass's handleSuccess and then the releaseConnection hook.
 * Helpers read the body as a stream or UTF-8 text and collect headers into a map. On the error
 * path the connection is released by the caller, as CmsRequestExecutor does.
 */
package com.drarara.cms.client.common.response;

import com.drarara.cms.client.common.request.CmsRequest;
import com.drarara.common.enums.CmsCodeMessage;
import com.drarara.common.exception.CMSException;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class ResponseHandler<T> {

    protected abstract T handleSuccess(CmsRequest request, HttpResponse httpResponse) throws CMSException;

    /**
     * The result is passed in so an override can decide when to release; by default the connection
     * is released right after handleSuccess.
     */
    protected void releaseConnection(T successResult, HttpRequestBase httpRequest){
        httpRequest.releaseConnection();
    }
 
    /**
     * 处理请求响应
     */
    public T handleResponse(CmsRequest request, HttpRequestBase httpRequest, HttpResponse httpResponse) throws CMSException {
        if(!isSuccess(httpResponse)){
            // throwExceptionForError always throws, so handleSuccess never sees a failed status.
            throwExceptionForError(httpResponse);
        }
        T successResult = handleSuccess(request, httpResponse);
        this.releaseConnection(successResult, httpRequest);
        return successResult;
    }

    /**
     * 响应成功情况判断：200 <= code < 400
     */
    private boolean isSuccess(HttpResponse httpResponse){
        // For example, 204 and 304 count as success, while 199 and 404 do not.
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        return (statusCode >= 200 && statusCode < 400);
    }

    /**
     * 获取请求响应输入流
     */
    protected InputStream getResponseInputStream(HttpResponse httpResponse) throws CMSException{
        try {
            // Any exception becomes CLIENT_READ_RESP_ERROR, including a NullPointerException from
            // a response that has no entity.
            return httpResponse.getEntity().getContent();
        }catch (Exception e){
            throw new CMSException(CmsCodeMessage.CLIENT_READ_RESP_ERROR, e);
        }
    }
    
    protected String readResponseAsString(HttpResponse httpResponse) throws CMSException{
    	StringBuffer sbuffer = new StringBuffer();
    	InputStreamReader reader = null;
    	try {
    		// The body is decoded as UTF-8, the charset the server answers in.
    		reader = new InputStreamReader(getResponseInputStream(httpResponse), StandardCharsets.UTF_8);
        	char[] chars = new char[1024];
        	int count;
        	// Reads 1024-character chunks until end of stream; closing the reader in finally also
        	// closes the response stream.
        	while((count = reader.read(chars)) != -1){
        		sbuffer.append(chars, 0, count);
        	}
        	return sbuffer.toString();
    	} catch(Exception e){
    		throw new CMSException(CmsCodeMessage.CLIENT_READ_RESP_ERROR, "read response as string failed", e);
    	} finally {
    		if(reader != null){
    			try {
    				reader.close();
    			}catch (IOException e){
    				// An exception thrown here replaces the string being returned, or any
    				// exception already in flight.
    				throw new CMSException(CmsCodeMessage.CLIENT_IO_ERROR, "close response reader failed", e);
    			}
    		}
    	}
    }

    /**
     * 获取请求响应头部，转换为Map
     */
    protected Map<String, String> getResponseHeaders(HttpResponse httpResponse){
        Map<String, String> result = new HashMap<String, String>();
        if(httpResponse.getAllHeaders() == null){
            return result;
        }
        for(Header header : httpResponse.getAllHeaders()){
            if(header.getValue() != null){
                // When a header name repeats, only its last value is kept, and names are
                // case-sensitive keys.
                result.put(header.getName(), header.getValue());
            }
        }
        return result;
    }

    protected void throwExceptionForError(HttpResponse httpResponse) throws CMSException { 
        int code = httpResponse.getStatusLine().getStatusCode();
        String message = httpResponse.getStatusLine().getReasonPhrase();
        // The body is not read. For example, 404 Not Found gives: get error response,
        // errorCode=404, message=Not Found.
        throw new CMSException(CmsCodeMessage.BIZ_HTTP_STATE_FAIL, String.format("get error response, errorCode=%d, message=%s", code, message), null);
    } 

}
