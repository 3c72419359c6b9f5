/*
 * Turns a CmsRequest's parameter map into form-encoded text, one key=value pair per entry, in the
 * map's iteration order, joined with &.
 */
package com.drarara.cms.client.common.util;

import com.drarara.cms.client.common.request.CmsRequest;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpUtil {

	/**
	 * The request's parameters as a UTF-8 URL-encoded query string, or null where there are none.
	 */
	public static String encodeParameters(CmsRequest request) {
		Map<String, String> parameters = request.getParameters();
		if (parameters == null || parameters.isEmpty()) {
			return null;
		}
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		// As SdkRulesTest shows, fops set to "a b/中" becomes fops=a+b%2F%E4%B8%AD: a space becomes
		// +, not %20.
		return URLEncodedUtils.format(pairs, StandardCharsets.UTF_8);
	}
}
