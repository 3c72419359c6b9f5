/*
 * Converts a CmsRequest into an Apache HttpClient request. The method name picks the request
 * class, and parameters go into the query string or the POST body. The body stream becomes an
 * entity, and the request's headers are copied across afterwards. Building the method must come
 * before copying headers, because the multipart POST path removes Content-Type from the request's
 * header map and that header must not be copied. Entity-building failures surface as CMSException
 * with a client error code.
 */
package com.drarara.cms.client.common;

import com.drarara.cms.client.common.request.CmsRequest;
import com.drarara.cms.client.common.util.HttpUtil;
import com.drarara.common.enums.CmsCodeMessage;
import com.drarara.common.exception.CMSException;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import com.drarara.common.httpclient.factory.HttpMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

public class HttpRequestFactory {

	private  static final String DEFAULT_ENCODING = "UTF-8";
	
	/**
	 * cms request构造http request
	 */
	public static HttpRequestBase createHttpRequest(CmsRequest request, String serviceUrl) throws CMSException {
		HttpRequestBase httpRequest = makeHttpRequest(request, serviceUrl);
		configureHeaders(httpRequest, request);		
		return httpRequest;
	}	
	
	private static HttpRequestBase makeHttpRequest(CmsRequest request, String serviceUrl) throws CMSException{
		String uri = makeRequestUri(request, serviceUrl);
		HttpRequestBase result;
		// Names are compared case-sensitively with the string form of the HttpMethod constants;
		// any other name is rejected with CLIENT_BAD_REQUEST.
		if (request.getHttpMethod().equals(HttpMethod.POST.toString())) {
			result = makePostMethod(request, uri);
		} else if (request.getHttpMethod().equals(HttpMethod.PUT.toString())) {
			result = makePutMethod(request, uri);
		} else if (request.getHttpMethod().equals(HttpMethod.GET.toString())) {
			result = new HttpGet(uri);
		} else if (request.getHttpMethod().equals(HttpMethod.DELETE.toString())) {
			result = new HttpDelete(uri);
		} else if (request.getHttpMethod().equals(HttpMethod.HEAD.toString())) {
			result = new HttpHead(uri);
		} else {
			throw new CMSException(CmsCodeMessage.CLIENT_BAD_REQUEST, "Unsupported HTTP method name: " + request.getHttpMethod(), null);
		}
		return result;
	}
	
    private static String makeRequestUri(CmsRequest request, String serviceUrl) {
        String uri = serviceUrl + request.getResourcePath();
        if (!request.getHttpMethod().equals(HttpMethod.POST.toString())) {
            String encodedParams = HttpUtil.encodeParameters(request);
            if (encodedParams != null) uri += "?" + encodedParams;
        }
        return uri;
    }
    
    private static HttpPut makePutMethod(CmsRequest request, String uri) throws CMSException {
        HttpPut method = new HttpPut(uri);
        // Expect: 100-continue lets the server refuse the request before the body is streamed.
        method.getParams().setParameter(
                "http.protocol.expect-continue", true);

        long contentLength = request.getContentLength();
        // The request's Content-Type header becomes the MIME type, with a UTF-8 charset attached.
        ContentType contentType = ContentType.create(request.getContentType(), Charset.forName(DEFAULT_ENCODING));
        
        if (request.getInputStream() != null) {
        	HttpEntity entity = new InputStreamEntity(request
                    .getInputStream(), contentLength, contentType);
            // A length of -1 comes from a missing or "0" Content-Length header. It causes the
            // whole stream to be read into memory so the entity has a known length.
            if (contentLength == -1) {
                entity = newBufferedHttpEntity(entity);
            }
            method.setEntity(entity);
        }

        return method;
    }
    
    private static HttpPost makePostMethod(CmsRequest request, String uri) throws CMSException{

        HttpPost method;
        
        String encodedParams = HttpUtil.encodeParameters(request);
        long contentLength = request.getContentLength();
        ContentType contentType = ContentType.create(request.getContentType(), Charset.forName(DEFAULT_ENCODING));
        
        // With a body stream present, the parameters cannot share the body, so they move to the
        // query string.
        if (request.getInputStream() != null) {
            if (encodedParams != null) {
            	uri += "?" + encodedParams;
            }
            method = new HttpPost(uri);
            InputStream inputStream = request.getInputStream();
            if (ContentType.MULTIPART_FORM_DATA.getMimeType().equals(contentType.getMimeType())) {
            	//在使用表单发送文件的时候必须先将ContentType设置成MULTIPART_FORM_DATA，再通过MultipartEntity设置compatible来实现
            	request.getHeaders().remove("Content-Type");
            	// Content-Type has just been removed from the header map, so configureHeaders,
            	// which runs later, will not copy it. The multipart entity then sends its own type
            	// with the part boundary, and the caller's map is changed in place. The stream
            	// becomes a single part named file, and the content length is not used.
            	MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				InputStreamBody inputStreamBody = new InputStreamBody(inputStream, "file");
            	multipartEntity.addPart("file", inputStreamBody);
            	method.setEntity(multipartEntity);
            } else {
            	// Unlike PUT, a POST body with length -1 is not buffered; the stream is passed on
            	// with an unknown length.
            	method.setEntity(new InputStreamEntity(inputStream, contentLength, contentType));
            }
        } else {
            method = new HttpPost(uri);
            // Without a body stream, the encoded parameters are the whole body; with none, there is no body.
            if (encodedParams != null) method.setEntity(newStringEntity(encodedParams));
        }

        return method;
    }
    
    public static void configureHeaders(HttpRequestBase httpRequest, CmsRequest request) {
        // A null header map means nothing is added, not even Host.
        if (request.getHeaders() == null) return;

        // Copy the provided headers over to the HTTP request
        httpRequest.addHeader("Host", httpRequest.getURI().getHost());
        // Host is taken from the URI's host name, so a caller's Host header is skipped below
        // rather than sent twice.
        for (Map.Entry<String, String> headerEntry : request.getHeaders().entrySet()) {
            // Ignore any Content-Length headers - the entity supplies that
            if (headerEntry.getKey().equalsIgnoreCase("Content-Length")) {
                continue;
            }
            if (headerEntry.getKey().equalsIgnoreCase("Host")) {
                continue;
            }
            httpRequest.addHeader(headerEntry.getKey(), headerEntry.getValue());
        }
    }
    
    /**
     * BufferedHttpEntity reads the wrapped stream to its end, and an IOException while reading
     * becomes CLIENT_IO_ERROR.
     */
    private static HttpEntity newBufferedHttpEntity(HttpEntity entity) throws CMSException {
        try {
            return new BufferedHttpEntity(entity);
        } catch (IOException e) {
            throw new CMSException(CmsCodeMessage.CLIENT_IO_ERROR, "Unable to create HTTP entity: " + e.getMessage(), e);
        }
    }

    /**
     * Only the POST form-parameter body uses this; an encoding failure becomes
     * CLIENT_ENCODING_ERROR.
     */
    private static HttpEntity newStringEntity(String s) throws CMSException {
        try {
            return new StringEntity(s);
        } catch (UnsupportedEncodingException e) {
            throw new CMSException(CmsCodeMessage.CLIENT_ENCODING_ERROR, "Unable to create HTTP entity: " + e.getMessage(), e);
        }
    }
	
}
