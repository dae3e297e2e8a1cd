/*
 * Sends JSON and other HTTP requests through the shared client from HttpClientFactory, with a
 * common set of headers. The constructor adds an API-key Authorization header built from the
 * stored user email, or the Facebook user id, and the stored key. It also adds a device
 * description and a User-Agent, both cached in static fields for the life of the process. Each
 * verb method copies the headers onto a new request, executes it, and passes the response to
 * buildResult. buildResult reads and caches the body, then checks the status against the expected
 * codes. The connection is released in finally after that, so the body stays readable.
 */
package com.elnorel.android.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPatch;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.facebook.AccessToken;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.util.ApplicationUtil;
import com.elnorel.android.util.TextValidator;
import com.elnorel.android.util.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestRequest {

    /**
     * Pairs a request with its response and caches the response body, because the entity stream
     * can be read only once and not at all after the connection is released.
     */
    public static class HttpResponseRequest {

        public HttpRequestBase request;
        public HttpResponse response;
        public String body;

        public void setRequest(HttpRequestBase request) {
            this.request = request;
        }

        public void setResponse(HttpResponse response) {
            this.response = response;
        }

        /**
         * Reads the body on first use and returns the cached copy afterwards. If reading fails,
         * the body becomes "", so callers never get null from here.
         */
        public String getBody() {
            if (body == null) {
                try {
                    body = RestRequest.getBody(response);
                } catch (Exception e) {
                    e.printStackTrace();
                    body = "";
                }
            }
            return body;
        }


        public HttpRequestBase getRequest() {
            return request;
        }

        public HttpResponse getResponse() {
            return response;
        }

        /**
         * Appends the request line, each header, and for POST, PUT or PATCH the request entity,
         * then the status line and the body. Calling getBody here caches the body as a side
         * effect.
         */
        @Override
        public String toString() {
            final StringBuilder result = new StringBuilder();

            result.append("request: ");
            result.append(request.getRequestLine().toString());
            for (final Header head : request.getAllHeaders()) {
                result.append(head.getName());
                result.append(" : ");
                result.append(head.getValue());
                result.append(", ");
            }

            if (request instanceof HttpEntityEnclosingRequestBase) {
                // Errors while reading the request entity are ignored, so the summary just leaves
                // it out.
                try {
                    result.append(" requestbody ");
                    result.append(EntityUtils.toString(((HttpEntityEnclosingRequestBase) request).getEntity()));
                } catch (Exception e) {

                }
            }

            result.append("\n");
            result.append("response: ");

            result.append(response.getStatusLine().toString());

            result.append(" responsebody: ");
            result.append(getBody());
            return result.toString();
        }
    }

    /**
     * Built on first use by addDeviceHeader and addUserAgentHeader and kept for the whole process,
     * so later contexts do not change them.
     */
    public static String deviceInfo;
    public static String userAgent;

    /**
     * Copied onto every outgoing request; a key added twice keeps only its last value.
     */
    public final Map<String, String> headers;

    /**
     * Authenticates by default.
     */
    public RestRequest(final Context context) throws Exception {
        this(context, true);
    }

    public RestRequest(final Context context, boolean authenticate) throws Exception {
        headers = new HashMap<String, String>();
        // Fails fast with a plain Exception when no usable credentials exist. The device and agent
        // headers are added only on success, and a missing package entry propagates as
        // NameNotFoundException.
        if (authenticate && !authenticate(context)) throw new Exception("user not authenticated");
        addDeviceHeader(context);
        addUserAgentHeader(context);
    }

    public static String getBody(final HttpResponse response) throws IOException {
        return readBody(response);
    }

    public boolean addAuthHeader(String username, String userKey) {
        if (!ApplicationUtil.isNotEmpty(userKey)) return false;
        addHeader("Authorization", String.format("ApiKey %s:%s", username, userKey));
        return true;
    }

    /**
     * Falls back to the current Facebook user id only when the stored email fails validation and a
     * token exists. A non-null email that fails validation is still used when there is no token.
     */
    public boolean authenticate(final Context context) {
        final SharedPreferences prefs = ElnorelPref.getPreferences(context);
        if (prefs == null) return false;


        String userEmail = prefs.getString("user_email", null);
        if (!TextValidator.isValidEmail(userEmail)) {
            if (AccessToken.getCurrentAccessToken() != null) {
                userEmail = AccessToken.getCurrentAccessToken().getUserId();

            }
        }
        // A missing email with no Facebook token fails here. The key check happens in
        // addAuthHeader.
        if (userEmail == null) return false;
        String userKey = prefs.getString("user_key", null);
        return addAuthHeader(userEmail, userKey);
    }

    public void addHeaders(final Map<String, String> value) {
        headers.putAll(value);
    }

    public void addHeader(final String key, final String value) {
        headers.put(key, value);
    }

    /**
     * The version code comes from the installed package. The string is built once, on the first
     * call.
     */
    public final void addUserAgentHeader(Context c) throws PackageManager.NameNotFoundException {
        if (userAgent == null) {
            userAgent = "Eversnap android " + c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        }
        addHeader("User-Agent", userAgent);
    }

    /**
     * Describes the device as "android" or "androidTablet", then the version code, the
     * manufacturer, model and release with spaces removed, and the screen diagonal.
     */
    public final void addDeviceHeader(final Context context) throws PackageManager.NameNotFoundException {
        if (deviceInfo == null) {
            final double dd = Utils.getScreenDiagonal(context);
            String sd = String.valueOf(dd);
            // Keeps at most two decimal digits: a diagonal of 5.4321 prints as "5.4321", pos is 1,
            // and the length 6 is more than 4, so it becomes "5.43". A value of 10.0 stays "10.0".
            int pos = sd.indexOf(".");
            if (sd.length() > pos + 3) {
                sd = sd.substring(0, pos + 3);
            }

            // A diagonal of 7 or more counts as a tablet.
            deviceInfo = (dd >= 7 ? "androidTablet" : "android")
                         + ", "
                         + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode
                         + ", "
                         + Build.MANUFACTURER.replace(" ", "") + " " + Build.MODEL.replace(" ", "") + " " + Build.VERSION.RELEASE.replace(" ", "")
                         + " " + sd;

        }
        addHeader("X-Device", deviceInfo);
    }

    /**
     * Returns the response body as a string rather than the wrapper. The body is read inside
     * buildResult before the finally block releases the connection.
     */
    public String put(final String url, final JSONObject requestBody, final int... expectedCodes) throws RestRequestException {
        final HttpPut request = new HttpPut(url);
        String contentType = "application/json" + ";charset=UTF-8";
        request.addHeader("Content-type", contentType);
        RestRequestUtil.addHeaders(request, headers);
        String body = null;

        try {

            final HttpClient client = HttpClientFactory.getClient();
            RestRequestUtil.setJsonBody(request, requestBody);
            final HttpResponse response = client.execute(request);
            body = buildResult(response, request, expectedCodes).getBody();

        } catch (final IOException e) {
            e.printStackTrace();
            // Only the IOException message is kept, so the status code stays 0. A
            // RestRequestException from buildResult is not an IOException, so it propagates
            // unchanged.
            throw new RestRequestException(e.getMessage());

        } finally {
            request.releaseConnection();
        }

        return body;
    }

    /**
     * Unlike the other verbs, an I/O failure is wrapped as the cause rather than just its message.
     * The explicit rethrow passes status errors through unchanged.
     */
    public HttpResponseRequest get(final String url, final int... expectedCodes) throws RestRequestException {
        final HttpGet request = new HttpGet(url);
        final String contentType = "application/json" + ";charset=UTF-8";
        request.addHeader("Content-type", contentType);
        RestRequestUtil.addHeaders(request, headers);
        try {
            final HttpClient client = HttpClientFactory.getClient();

            final HttpResponse response = client.execute(request);
            return buildResult(response, request, expectedCodes);
        } catch (final RestRequestException rre) {
            throw rre;
        } catch (final IOException e) {
            e.printStackTrace();
            throw new RestRequestException(e);
        } finally {
            request.releaseConnection();
        }
    }

    /**
     * Returns the wrapper, so callers can read both the status line and the cached body.
     */
    public HttpResponseRequest post(final String path, final JSONObject requestBody, final int... expectedCodes) throws RestRequestException {
        final HttpPost request = new HttpPost(path);
        final String contentType = "application/json" + ";charset=UTF-8";
        request.addHeader("Content-type", contentType);
        RestRequestUtil.addHeaders(request, headers);
        final HttpResponseRequest mresult;
        try {
            final HttpClient client = HttpClientFactory.getClient();
            RestRequestUtil.setJsonBody(request, requestBody);
            final HttpResponse response = client.execute(request);
            mresult = buildResult(response, request, expectedCodes);
        } catch (final IOException e) {
            e.printStackTrace();
            throw new RestRequestException(e.getMessage());
        } finally {
            request.releaseConnection();
        }
        return mresult;
    }

    /**
     * Sends no Content-type header, because the request carries no body.
     */
    public HttpResponseRequest delete(final String url, final int... expectedCodes) throws RestRequestException {
        final HttpRequestBase request = new HttpDelete(url);
        RestRequestUtil.addHeaders(request, headers);
        final HttpResponseRequest mbody;
        try {
            final HttpClient client = HttpClientFactory.getClient();
            final HttpResponse response = client.execute(request);
            mbody = buildResult(response, request, expectedCodes);
        } catch (final IOException e) {
            e.printStackTrace();
            throw new RestRequestException(e.getMessage());
        } finally {
            request.releaseConnection();
        }
        return mbody;
    }

    /**
     * Returns "" for a missing response or entity, and decodes the entity as UTF-8 otherwise.
     */
    public static String readBody(final HttpResponse response) throws IOException {
        if (response == null) return "";
        final HttpEntity entity = response.getEntity();
        if (entity == null) return "";
        return EntityUtils.toString(entity, "UTF-8");
    }

    /**
     * Same flow as post, but the body is a JSON array.
     */
    public HttpResponseRequest postArray(final String path, final JSONArray requestBody, final int... expectedCodes) throws RestRequestException {
        final HttpPost request = new HttpPost(path);
        final String contentType = "application/json" + ";charset=UTF-8";
        request.addHeader("Content-type", contentType);
        RestRequestUtil.addHeaders(request, headers);
        HttpResponseRequest mresult = null;
        try {
            final HttpClient client = HttpClientFactory.getClient();

            RestRequestUtil.setJsonBody(request, requestBody);
            final HttpResponse response = client.execute(request);
            mresult = buildResult(response, request, expectedCodes);

        } catch (final IOException e) {
            e.printStackTrace();
            throw new RestRequestException(e.getMessage());
        } finally {
            request.releaseConnection();
        }
        return mresult;
    }

    /**
     * Sends the caller's entity as it is and adds no Content-type header, so the entity or the
     * shared headers must supply one.
     */
    public String postEntity(final String url, final HttpEntity body, final int... expectedCodes) throws RestRequestException {
        String resultBody = null;

        final HttpPost request = new HttpPost(url);
        RestRequestUtil.addHeaders(request, headers);
        try {
            final HttpClient client = HttpClientFactory.getClient();
            request.setEntity(body);
            final HttpResponse response = client.execute(request);
            resultBody = buildResult(response, request, expectedCodes).getBody();

        } catch (final IOException e) {
            e.printStackTrace();
            throw new RestRequestException(e.getMessage());
        } finally {
            request.releaseConnection();
        }
        return resultBody;
    }

    /**
     * Returns only the body string, like put.
     */
    public String patch(final String path, final JSONObject requestBody, final int... expectedCodes) throws RestRequestException {
        final HttpPatch request = new HttpPatch(path);
        final String contentType = "application/json" + ";charset=UTF-8";
        request.addHeader("Content-type", contentType);

        RestRequestUtil.addHeaders(request, headers);
        String responseBody = null;
        try {
            final HttpClient client = HttpClientFactory.getClient();
            RestRequestUtil.setJsonBody(request, requestBody);
            final HttpResponse response = client.execute(request);
            final HttpResponseRequest result = buildResult(response, request, expectedCodes);
            responseBody = result.getBody();
        } catch (final IOException e) {
            e.printStackTrace();
            throw new RestRequestException(e.getMessage());
        } finally {
            request.releaseConnection();
        }
        return responseBody;
    }

    /**
     * Reads and caches the body first. With no expected codes given, any status is returned.
     * Otherwise a status passes if it matches one of the codes, or if it is 200: with codes {201},
     * a 200 or 201 is returned, while a 404 throws with status 404 and the response body attached.
     */
    public final HttpResponseRequest buildResult(final HttpResponse response, final HttpRequestBase request, final int... expectedCodes) throws RestRequestException {
        final HttpResponseRequest result = new HttpResponseRequest();
        result.setRequest(request);
        result.setResponse(response);
        try {
            // Called for its side effect. The body is read and cached before the caller's finally
            // block releases the connection, so getBody still works afterwards.
            result.toString();
        } catch (final Exception e) {
        }

        final int responseCode = response.getStatusLine().getStatusCode();
        if (expectedCodes != null && expectedCodes.length != 0) {
            for (final int code : expectedCodes) {
                if (responseCode == code || responseCode == 200) {
                    return result;
                }
            }
            RestRequestException ex = new RestRequestException("Response error! Status: " + responseCode + " " + result.getBody() + " on url " + result.getRequest().getURI().toString());
            ex.setStatusCode(responseCode);
            ex.setResponseBody(result.getBody());
            // The connection is released before throwing; the caller's finally block releases it
            // again.
            request.releaseConnection();
            throw ex;
        }
        return result;
    }
}
