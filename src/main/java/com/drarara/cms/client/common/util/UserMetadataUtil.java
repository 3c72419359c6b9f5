/*
 * Converts user metadata values to and from UTF-8 form encoding, and marks encoded maps with an
 * "x-ycore-meta-encoded" entry. Encoding builds a new map of encoded values plus that marker. The
 * map overload returns the new map, and the ObjectMetadata overload sets it back on the metadata.
 * Decoding removes the marker and decodes every remaining value. Keys are never encoded.
 * addMetaPrefix renames each key for sending.
 */
package com.drarara.cms.client.common.util;

import com.drarara.cms.client.ObjectMetadata;
import com.drarara.cms.client.exception.CmsClientException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UserMetadataUtil {

	/**
	 * A null or empty input gives an empty map with no marker. Otherwise each value is
	 * form-encoded, so "a b" becomes "a+b" and "+" becomes "%2B".
	 */
	public static Map<String, String> encodeUserMetadata(Map<String, String> userMeta) {
		
		if(userMeta == null || userMeta.isEmpty()){
			return new HashMap<String, String>();
		}
		
		Map<String, String> encodedMeta = new HashMap<String, String>();
		for(Map.Entry<String, String> entry : userMeta.entrySet()) {
			try {
				encodedMeta.put(entry.getKey(), URLEncoder.encode(entry.getValue(), "utf-8"));
			} catch(UnsupportedEncodingException e) {
				// UTF-8 is a standard charset every JVM supports, so this wrapper is not expected
				// to be reached.
				throw new CmsClientException("unsupported metadata charset", e);
			}
		}
		//in order to decode
		encodedMeta.put("x-ycore-meta-encoded", "yes");
		return encodedMeta;
	}
	
	/**
	 * Mutates the map the metadata hands back by removing the marker. It then installs a new map
	 * and does not check that the marker was present, so every value goes through URLDecoder.
	 */
	public static void decodeUserMetadata(ObjectMetadata metadata) {
		Map<String, String> userMeta = metadata.getUserMetadata();
		if(userMeta == null || userMeta.isEmpty()){
			return;
		}
		//remove meta-encoded key
		userMeta.remove("x-ycore-meta-encoded");
		
		Map<String, String> decodedMeta = new HashMap<String, String>();
		for(Map.Entry<String, String> entry : userMeta.entrySet()) {
			try {
				decodedMeta.put(entry.getKey(), URLDecoder.decode(entry.getValue(), "utf-8"));
			} catch(UnsupportedEncodingException e) {
				throw new CmsClientException("unsupported metadata charset", e);
			}
		}
		metadata.setUserMetadata(decodedMeta);
	}
	
	/**
	 * In-place counterpart of the map version: a null metadata or an empty map is left untouched
	 * and gets no marker.
	 */
	public static void encodeUserMetadata(ObjectMetadata metadata){
		if(metadata == null) {
			return;
		}
		Map<String, String> userMeta = metadata.getUserMetadata();
		if(userMeta == null || userMeta.isEmpty()){
			return;
		}
		Map<String, String> encodedMeta = new HashMap<String, String>();
		for(Map.Entry<String, String> entry : userMeta.entrySet()) {
			try {
				encodedMeta.put(entry.getKey(), URLEncoder.encode(entry.getValue(), "utf-8"));
			} catch(UnsupportedEncodingException e) {
				throw new CmsClientException("unsupported metadata charset", e);
			}
		}
		
		//in order to decode
		encodedMeta.put("x-ycore-meta-encoded", "yes");
		metadata.setUserMetadata(encodedMeta);
	}
	
	/**
	 * Copies each entry under a prefixed key; "author" becomes "x-cms-object-meta-author". The
	 * input map is not changed.
	 */
	public static Map<String, String> addMetaPrefix(Map<String, String> metadata){
		Map<String, String> result = new HashMap<String, String>();
		for(String key : metadata.keySet()){
			result.put("x-cms-object-meta-" + key, metadata.get(key));
		}
		return result;
	}
}
