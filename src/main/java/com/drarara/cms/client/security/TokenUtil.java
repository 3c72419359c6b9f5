/*
 * Builds an access token for the CMS client. A Token carrying the current time, the access key and
 * the endpoint's host is serialized to JSON. That JSON is RC4-converted with the secret key
 * through EncryptUtil, a dot and the access key are appended, and the result is URL-safe Base64
 * encoded.
 */
package com.drarara.cms.client.security;

import com.google.gson.Gson;
import com.drarara.cms.client.CmsPassport;
import com.drarara.model.Token;
import com.drarara.utils.EncryptUtil;
import com.drarara.utils.Strings;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidParameterException;

public class TokenUtil {
    private static final Gson GSON = new Gson();

    public static String genToken (CmsPassport passport) throws IOException, InvalidParameterException {
        return genToken(passport.getEndPoint(), passport.getAccessKey(), passport.getSecretKey());
    }

    public static String genToken (String endpoint, String accKey, String secretKey) throws IOException,
            InvalidParameterException {
        // Any empty argument is rejected before any work is done.
        if (Strings.isEmpty(endpoint) || Strings.isEmpty(accKey) || Strings.isEmpty(secretKey)) {
            throw new InvalidParameterException("参数为空");
        }
        // An endpoint that is not a valid URL throws MalformedURLException here, which callers
        // receive as the declared IOException.
        URL url = new URL(endpoint);
        long currentTime = System.currentTimeMillis();
        Token token = new Token();
        token.setCurrentTime(currentTime);
        token.setCredential(accKey);
        token.setHost(url.getHost());

        String encStr = EncryptUtil.convertRC4(GSON.toJson(token), secretKey);

        // The access key is added in plain form after the converted part, so the string encoded
        // below has the shape converted-text, dot, access key.
        encStr += "." + accKey;
        return EncryptUtil.safeUrlBase64Encode(encStr.getBytes("utf-8"));
    }

    public static void main (String[] args) throws IOException {
        String token = genToken("http://192.168.0.72:6080/cms", "YOUR_ACCESS_KEY", "YOUR_SECRET_KEY");
        System.out.println(token);
    }
}
