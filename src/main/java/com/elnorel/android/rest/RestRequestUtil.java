/*
 * Copies header maps onto requests and attaches JSON objects or arrays as UTF-8 string entities.
 * Null arguments are skipped without error.
 */
package com.elnorel.android.rest;

import ch.boye.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.message.AbstractHttpMessage;

import java.nio.charset.UnsupportedCharsetException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestRequestUtil {

	/**
	 * Appends each header, so a name already on the request, such as the Content-type that
	 * RestRequest sets, ends up sent twice.
	 */
	public static void addHeaders(final AbstractHttpMessage request, final Map<String, String> headers) {
		if (headers == null || request == null) return;
		for (final String headerKey : headers.keySet()) {
			request.addHeader(headerKey, headers.get(headerKey));
		}
	}

	/**
	 * A null body leaves the request without an entity, so the request is sent with no body. If
	 * the charset is rejected, the error is printed and no entity is set.
	 */
	public static void setJsonBody(HttpEntityEnclosingRequestBase request, JSONObject requestBody) {
		if (requestBody == null || request == null) return;
		try {
			StringEntity entity = new StringEntity(requestBody.toString(), "UTF-8");
			request.setEntity(entity);
		} catch (final UnsupportedCharsetException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Same behaviour as the object overload, for a JSON array.
	 */
	public static void setJsonBody(HttpEntityEnclosingRequestBase request, JSONArray requestBody) {
		if (requestBody == null || request == null) return;
		try {
			StringEntity entity = new StringEntity(requestBody.toString(), "UTF-8");
			request.setEntity(entity);
		} catch (final UnsupportedCharsetException e) {
			e.printStackTrace();
		}
	}
}
