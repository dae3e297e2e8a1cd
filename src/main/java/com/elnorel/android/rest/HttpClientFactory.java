/*
 * Builds HTTP clients that all share one pooled connection manager and one parameter set, both
 * created lazily on the first getClient call. initialize sets 35-second connect and read timeouts,
 * HTTP/1.1, UTF-8 content, and TCP_NODELAY. It registers plain HTTP on port 80 and TLS on port
 * 443, and caps the pool at 15 connections in total. Each getClient call returns a new
 * DefaultHttpClient around the shared manager, so connections are reused across clients.
 */
package com.elnorel.android.rest;

import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import ch.boye.httpclientandroidlib.conn.ssl.X509HostnameVerifier;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;

/**
 * Hands out DefaultHttpClient instances that share one pooled connection manager. To get a client, call getClient()
 */
public class HttpClientFactory {
	public static HttpParams params = null;
	public static PoolingClientConnectionManager connectionManager = null;

	public static final Object lock = new Object();

	public static final HttpClient createClient() {
		return new DefaultHttpClient(connectionManager, params);
	}

	/**
	 * The outer null check skips the lock once setup is done, and the inner check stops a second
	 * thread that was waiting on the lock from running initialize again.
	 */
	public static HttpClient getClient() {
		if (connectionManager == null) {
			synchronized (lock) {
				if (connectionManager == null) {
					initialize();
				}
			}
		}
		return createClient();
	}

	/**
	 * Callers reach this through getClient while holding lock.
	 */
	public static void initialize() {
		params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 35000);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpConnectionParams.setConnectionTimeout(params, 35 * 1000);
		HttpConnectionParams.setSoTimeout(params, 35 * 1000);
		HttpConnectionParams.setTcpNoDelay(params, true);

		final SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));

		// If TLS setup throws, the method returns before assigning connectionManager. params is
		// already set, and the next getClient call runs initialize again.
		final
		SecureSocketFactoryElnorel factory;
		try {
			final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			final SSLContext ctx = SSLContext.getInstance("TLS");
			// uses the platform's default trust managers
			ctx.init(null, null, null);
			// The browser-compatible verifier accepts a wildcard certificate name for matching
			// hosts, and the default trust managers from ctx.init check the server certificate.
			factory = new SecureSocketFactoryElnorel(ctx,
					SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		registry.register(new Scheme("https", 443, factory));

		// define a connection manager that uses connection pooling
		connectionManager = new PoolingClientConnectionManager(registry);
		// The pool allows at most 15 connections in total across all routes.
		connectionManager.setMaxTotal(15);
	}

	/**
	 * Passes the SSL context and hostname verifier straight to the library's SSLSocketFactory.
	 */
	public static class SecureSocketFactoryElnorel extends SSLSocketFactory {
		public SecureSocketFactoryElnorel(SSLContext sslContext, X509HostnameVerifier hostnameVerifier) {
			super(sslContext,
					hostnameVerifier);
		}
	}
}
