/*
 * Checks the pieces beneath CmsClient without a CMS server. These are HttpRequestFactory's mapping
 * of a ServiceRequest to an HttpClient request, and the response handlers' mapping of HTTP status
 * and body codes to CMSException codes. They also cover AutoReleaser's once-only release,
 * UserMetadataUtil's reversible encoding, CmsRequestExecutor's timeout update, and CmsSyncPolicy
 * ids. Only the executor test opens a socket, to a local JDK HttpServer that answers slowly.
 */
package com.drarara.cms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarara.cms.client.common.CmsRequestExecutor;
import com.drarara.cms.client.common.HttpRequestFactory;
import com.drarara.cms.client.common.response.ResponseHandler;
import com.drarara.cms.client.common.util.UserMetadataUtil;
import com.drarara.cms.client.model.CmsObject;
import com.drarara.cms.client.model.CmsSyncPolicy;
import com.drarara.cms.client.service.conn.AutoReleaser;
import com.drarara.cms.client.service.request.ServiceRequest;
import com.drarara.cms.client.service.response.AvInfoHandler;
import com.drarara.cms.client.service.response.RestListResponseHandler;
import com.drarara.cms.client.service.response.RestResponseHandler;
import com.drarara.common.enums.CmsCodeMessage;
import com.drarara.common.exception.CMSException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

/**
 * The rules that the jobs rest on: request building, response handling, connection release and metadata encoding.
 */
public class SdkRulesTest {

    /**
     * Used only to build request URIs; no request built on it is sent.
     */
    private static final String SERVICE_URL = "http://127.0.0.1:8080";

    /**
     * Builds a POST to /p whose only header is the given Content-Type; the body and parameters may
     * be null or empty.
     */
    private static ServiceRequest post(String contentType, InputStream body, Map<String, String> parameters) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", contentType);
        ServiceRequest request = new ServiceRequest("POST", "/p", headers);
        request.setInputStream(body);
        request.setParameters(parameters);
        return request;
    }

    @Test
    public void unsupportedMethodIsABadRequest() {
        try {
            // An unsupported verb is rejected while the request is built, before anything is sent,
            // with CLIENT_BAD_REQUEST (2001).
            HttpRequestFactory.createHttpRequest(new ServiceRequest("PATCH", "/p", new HashMap<String, String>()), SERVICE_URL);
            fail("PATCH is not supported");
        } catch (CMSException e) {
            assertEquals(CmsCodeMessage.CLIENT_BAD_REQUEST.getCode(), e.getCode());
        }
    }

    @Test
    public void postParametersGoInTheQueryBesideABodyStreamElseInTheBody() throws Exception {
        // With a body stream present, the parameters go into the URL query instead of the body.
        HttpRequestBase withStream = HttpRequestFactory.createHttpRequest(post("application/octet-stream",
                new ByteArrayInputStream(new byte[] {1}), Collections.singletonMap("isEncrypt", "true")), SERVICE_URL);
        assertEquals("isEncrypt=true", withStream.getURI().getRawQuery());

        HttpRequestBase form = HttpRequestFactory.createHttpRequest(post("application/x-www-form-urlencoded",
                null, Collections.singletonMap("fops", "a b/中")), SERVICE_URL);
        // Without a stream, a form POST puts the parameters in the body and leaves the query
        // empty.
        assertNull(form.getURI().getRawQuery());
        // UTF-8 form encoding: a space becomes +, a slash %2F, and the CJK character its three
        // UTF-8 bytes.
        assertEquals("fops=a+b%2F%E4%B8%AD", EntityUtils.toString(((HttpPost) form).getEntity()));

        HttpRequestBase empty = HttpRequestFactory.createHttpRequest(post("application/x-www-form-urlencoded",
                null, new HashMap<String, String>()), SERVICE_URL);
        // No parameters means no entity at all, not an empty one.
        assertNull(((HttpPost) empty).getEntity());
    }

    @Test
    public void multipartPostSendsNoContentTypeOfTheCallers() throws Exception {
        HttpRequestBase request = HttpRequestFactory.createHttpRequest(post("multipart/form-data",
                new ByteArrayInputStream(new byte[] {1}), new HashMap<String, String>()), SERVICE_URL);
        // The caller's Content-Type is dropped, because a multipart type must carry the boundary
        // that only the entity knows.
        assertNull(request.getFirstHeader("Content-Type"));
        String entityType = ((HttpPost) request).getEntity().getContentType().getValue();
        assertTrue(entityType, entityType.startsWith("multipart/form-data; boundary="));
    }

    /**
     * Builds a canned response with the given status and a UTF-8 body; the reason phrase is never
     * checked.
     */
    private static HttpResponse response(int status, String body) {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "reason");
        response.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        return response;
    }

    @Test
    public void errorStatusBecomesBizHttpStateFail() {
        try {
            // A 503 status fails as 1001 even though the body is parseable JSON.
            new RestResponseHandler().handleResponse(null, new HttpGet(SERVICE_URL), response(503, "{}"));
            fail("503 must fail");
        } catch (CMSException e) {
            assertEquals(CmsCodeMessage.BIZ_HTTP_STATE_FAIL.getCode(), e.getCode());
        }
    }

    @Test
    public void bodyCodeOtherThanSuccessBecomesThatCode() {
        // HTTP 200, but the JSON code is not 200.
        String body = "{\"code\":404,\"message\":\"对象不存在\"}";
        // All three handlers turn the body code itself, here 404, into the CMSException code.
        for (ResponseHandler<?> handler : Arrays.asList(new RestResponseHandler(), new RestListResponseHandler(), new AvInfoHandler())) {
            try {
                handler.handleResponse(null, new HttpGet(SERVICE_URL), response(200, body));
                fail(handler.getClass().getSimpleName() + " must fail");
            } catch (CMSException e) {
                assertEquals(404, e.getCode());
            }
        }
    }

    /**
     * Counts releaseConnection calls instead of releasing anything, so release-once behavior can
     * be asserted.
     */
    private static class CountingRequest extends HttpGet {
        int released;

        CountingRequest() {
            super(SERVICE_URL);
        }

        @Override
        public void releaseConnection() {
            released++;
        }
    }

    @Test
    public void objectStreamReleasesOnceAtEndOfStreamOrClose() throws Exception {
        CountingRequest readRequest = new CountingRequest();
        CmsObject read = new CmsObject(new ByteArrayInputStream(new byte[] {1, 2}));
        // Registering ties the object to its request in the shared AutoReleaser singleton, which
        // performs the release.
        AutoReleaser.getInstance().registerCmsObject(read, readRequest);
        InputStream in = read.getObjectContent();
        // Reading to end of stream releases the connection once.
        assertEquals(2, IOUtils.toByteArray(in).length);
        assertEquals(1, readRequest.released);
        // Closing after end of stream adds no second release, and reading a closed stream returns
        // -1 instead of throwing.
        in.close();
        assertEquals(-1, in.read());
        assertEquals(1, readRequest.released);

        CountingRequest unreadRequest = new CountingRequest();
        CmsObject unread = new CmsObject(new ByteArrayInputStream(new byte[] {1, 2}));
        AutoReleaser.getInstance().registerCmsObject(unread, unreadRequest);
        // Closing without reading also releases exactly once.
        unread.getObjectContent().close();
        assertEquals(1, unreadRequest.released);
    }

    @Test
    public void metadataEncodingRoundTripsAndEveryKeyIsPrefixed() {
        // The value mixes space, &, = and %, characters that have meaning in query and header
        // syntax.
        Map<String, String> original = Collections.singletonMap("title", "春天 & 秋天=100%");
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setUserMetadata(original);
        // Encodes in place: the stored map is replaced by an encoded one that differs from the
        // original.
        UserMetadataUtil.encodeUserMetadata(metadata);
        assertNotEquals(original, metadata.getUserMetadata());
        UserMetadataUtil.decodeUserMetadata(metadata);
        // Decoding restores exactly the original map.
        assertEquals(original, metadata.getUserMetadata());
        // The Map overload returns the encoded map with an added marker key, and addMetaPrefix
        // prefixes every key, so one user key yields two.
        assertEquals(new HashSet<>(Arrays.asList("x-cms-object-meta-title", "x-cms-object-meta-x-ycore-meta-encoded")),
                UserMetadataUtil.addMetaPrefix(UserMetadataUtil.encodeUserMetadata(original)).keySet());
    }

    @Test
    public void setHttpParamsTakesEffectOnTheNextRequest() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each response is delayed by 1000 ms.
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // A passport with its own keys gets an executor not shared with other tests; the
            // one-hour socket timeout (3600 * 1000 ms) lets the first request wait out the delay.
            CmsRequestExecutor executor = CmsRequestExecutor.getExecutor(
                    new CmsPassport("http://127.0.0.1:" + server.getAddress().getPort(), "slow-ak", "slow-sk"), 3600 * 1000, 50);
            executor.execRequest(new ServiceRequest("GET", "/object/download/k/b/o", null));
            // Lowers the socket timeout to 100 ms, and the next request on the same executor must
            // honour it.
            executor.setHttpParams(100, 1);
            try {
                executor.execRequest(new ServiceRequest("GET", "/object/download/k/b/o", null));
                fail("the 100 ms socket timeout must end the request");
            } catch (CMSException e) {
                // The timeout surfaces as CLIENT_HTTP_ERROR (2002).
                assertEquals(CmsCodeMessage.CLIENT_HTTP_ERROR.getCode(), e.getCode());
            }
        } finally {
            // Stops the server even after a failed assertion.
            server.stop(0);
        }
    }

    @Test
    public void generateIdAssignsOnceAndEachPolicyGetsItsOwn() {
        CmsSyncPolicy policy = new CmsSyncPolicy("tenant", "bucket", "0 0 * * *", "http://sync", "http://notify");
        // generateID returns the policy itself, so getId can be chained onto it.
        String id = policy.generateID().getId();
        assertNotNull(id);
        // A second call keeps the id already assigned.
        assertEquals(id, policy.generateID().getId());
        // A policy built with identical fields still gets a different id.
        assertNotEquals(id, new CmsSyncPolicy("tenant", "bucket", "0 0 * * *", "http://sync", "http://notify").generateID().getId());
    }
}
