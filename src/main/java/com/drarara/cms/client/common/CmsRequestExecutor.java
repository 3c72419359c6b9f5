/*
 * Sends CmsRequest objects over HTTP on behalf of one passport. Each request is built against the
 * passport's endpoint and given a token header, then executed, and a ResponseHandler turns the
 * response into a result. Executors are cached per passport in a static map, so one passport
 * shares one HttpClient. The request's body stream is closed after every attempt, whether the
 * request failed to build, failed in transit or succeeded.
 */
package com.drarara.cms.client.common;

import com.drarara.cms.client.CmsPassport;
import com.drarara.cms.client.common.request.CmsRequest;
import com.drarara.cms.client.common.response.ResponseHandler;
import com.drarara.cms.client.s3.CmsClientSystemException;
import com.drarara.cms.client.security.TokenUtil;
import com.drarara.common.enums.CmsCodeMessage;
import com.drarara.common.exception.CMSException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import com.drarara.common.httpclient.factory.HttpClientFactory;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CmsRequestExecutor {

	private CmsPassport passport;
	private HttpClient httpClient;
	private static Map<CmsPassport, CmsRequestExecutor> clients = 
			new ConcurrentHashMap<CmsPassport, CmsRequestExecutor>();
	
	/**
	 * Synchronized so two threads cannot both create an executor for the same passport. Once one
	 * is cached, later calls return it, and their socketTimeout and maxConnections are not
	 * applied.
	 */
	public static synchronized CmsRequestExecutor getExecutor(CmsPassport passport, int socketTimeout, int maxConnections) 
			throws CmsClientSystemException {
		CmsRequestExecutor client = clients.get(passport);
		if (client == null) {
			client = new CmsRequestExecutor(passport, socketTimeout, maxConnections);
			clients.put(passport, client);
		}
		return client;
	}
	
	public CmsRequestExecutor(CmsPassport passport, int socketTimeout, int maxConnections) throws CmsClientSystemException {
		this.passport = passport;
		this.httpClient = HttpClientFactory.createHttpClient(socketTimeout, maxConnections);
	}
	
	/**
	 * Swaps in a new HttpClient for later calls; the long timeout is narrowed to int.
	 */
	public void setHttpParams(long socketTimeout, int maxConnections){
		this.httpClient = HttpClientFactory.createHttpClient((int) socketTimeout, maxConnections);
	}

	public <T> T execRequest(CmsRequest request, ResponseHandler<T> handler) throws CMSException {
		HttpRequestBase httpRequest;
		try {
			httpRequest = HttpRequestFactory.createHttpRequest(request, this.passport.getEndPoint());
		} catch (CMSException | RuntimeException e) {
			// A request that cannot be built is never sent, so its body stream is closed here.
			this.closeRequestInputStream(request);
			throw e;
		}
		try {
			httpRequest.addHeader("x-ycore-cms-token", TokenUtil.genToken(this.passport));
			HttpResponse httpResponse = this.httpClient.execute(httpRequest);
			return handler.handleResponse(request, httpRequest, httpResponse);
		} catch (Throwable t) {
			// Every failure releases the connection here, including an error status thrown by the
			// handler. Throwables other than CMSException, Errors included, are wrapped as
			// CLIENT_HTTP_ERROR.
			httpRequest.releaseConnection();
			if(t instanceof CMSException) throw (CMSException)t;
			throw new CMSException(CmsCodeMessage.CLIENT_HTTP_ERROR, t);
		} finally {
			this.closeRequestInputStream(request);
		}
	}
	
	/**
	 * Runs a request only for its outcome: the placeholder success result is dropped, but an error
	 * status still throws.
	 */
	public void execRequest(CmsRequest request) throws CMSException {
		this.<Object> execRequest(request, new ResponseHandler<Object>() {
			@Override
			protected Object handleSuccess(CmsRequest request, HttpResponse httpResponse)
					throws CMSException {
				return new Object();
			}
		});
	}
	
	private void closeRequestInputStream(CmsRequest request) {
		if (request.getInputStream() != null) {
			try {
				request.getInputStream().close();
			} catch (IOException e) {
			}
		}
	}
	
}
