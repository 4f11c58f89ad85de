/*
 * Sends HTTP POST or GET requests through Apache HttpClient and reports every outcome to the
 * ResponseHandler given at construction. performPost builds a User-Agent from the device's line-1
 * number and sets a fixed Content-Type, then takes the plain or the HTTPS path. Both paths install
 * a header interceptor, build the request and pass it to execute, which turns any exception into a
 * synthetic 500 response for the same handler. getResponseHandlerByteArrayInstance supplies a
 * handler that posts one Android Message per response, with bytes under "RESPONSE" or an error
 * text under "ERROR". The client field is shared between calls and is replaced after every HTTPS
 * request.
 */
package com.skt.skaf.l001f00006.httpclient;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.skt.skaf.l001f00006.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

/**
 * 
 * 순수 Default HTTP 통신 모듈 입니다.
 *
 */
public class HttpHelper {
	private static final String TAG = "TCA";
	private static final String SUBTAG = "[HttpHelper] ";

	/**
	 * Request-kind selectors checked by performRequest and performRequestSSL; any other value
	 * builds and sends nothing.
	 */
	private static final int METHOD_POST = 1;
	private static final int METHOD_GET = 2;

	private final static String MIME_TEXT_PLAIN = "text/plain";
	private final static String MIME_FORM_ENCODED = "application/x-www-form-urlencoded";
	private final static String MIME_SKT_SWAP = "application/x-skt-swap-content";
	
	/**
	 * Not final because performRequestSSL swaps in a new client after shutting the old one down,
	 * so interceptors added to the old client do not carry over.
	 */
	private DefaultHttpClient client;
	/**
	 * Receives both real responses and the synthetic error response built in execute.
	 */
	private final ResponseHandler<byte[]> responseHandler;
	private Context context;
	
	public HttpHelper(ResponseHandler<byte[]> responseHandler,Context context) {
		this.responseHandler = responseHandler;
		// The context is used only to reach TelephonyManager when building the User-Agent.
		this.context=context;
		
		this.client = new DefaultHttpClient();
		
	}

	/**
	 * Blocks until the handler has processed the response, because execute runs the request
	 * synchronously; params may be null or empty.
	 */
	public void performPost(String url, byte[] body, Map<String, String> params, boolean ssl) {
		
		HashMap<String, String> headers = new HashMap<String, String>();
		TelephonyManager tmanager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// replace(0,3) overwrites the first three characters with the number's head and
		// replace(25,33) overwrites eight characters with the tail; an 11-character number gives 3
		// + 8 characters and keeps the template length, while a longer tail lengthens it.
		StringBuffer sbUserAgent = new StringBuffer
			("000000000000000000000000000000000;0;0;00;00;0000");
		// A null number or one shorter than three characters makes substring throw before any
		// request is sent.
		String line1number = tmanager.getLine1Number();
		String line1numberHead = line1number.substring(0, 3);
		String line1numberTail = line1number.substring(3);
		sbUserAgent.replace(0, 3, line1numberHead);
		sbUserAgent.replace(25, 33, line1numberTail);

		headers.put("User-Agent", sbUserAgent.toString());
		headers.put("Content-Type", MIME_SKT_SWAP);

		if (ssl) {
			performRequestSSL(url, body, params, headers, METHOD_POST);
		} else {
			performRequest(url, body, params, headers, METHOD_POST);
		}

	}

	private void performRequest(String url, final byte[] body, Map<String, String> params,
			final Map<String, String> headers, int methodType) {

		// 헤더 설정
		if (headers != null && headers.size() > 0) {
			client.addRequestInterceptor(new HttpRequestInterceptor() {
				public void process(HttpRequest request, HttpContext context)
						throws HttpException, IOException {
					for (String key : headers.keySet()) {

						// Removing before adding lets the value from this map replace any header
						// of the same name, so one value per key is sent even when several
						// interceptors are registered.
						if (request.containsHeader(key)) {

							request.removeHeaders(key);
							request.addHeader(key, headers.get(key));

						} else {

							request.addHeader(key, headers.get(key));

						}
					}

				}
			});
		}

		// GET일때는 파라미터가 적용 되지 않음
		if (methodType == METHOD_POST) {
			HttpPost method = new HttpPost(url);
			List<NameValuePair> nvps = null;
			// HTTP POST Parameter를 설정
			if (params != null && params.size() > 0) {
				nvps = new ArrayList<NameValuePair>();
				for (String key : params.keySet()) {
					nvps.add(new BasicNameValuePair(key, params.get(key)));
				}
			}
			if (nvps != null) {
				try {
					method.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				} catch (UnsupportedEncodingException e) {

				}
			}

			// A non-null body replaces any form entity set just above, so params are dropped
			// whenever a body is given.
			if (body != null) {
				method.setEntity(new ByteArrayEntity(body));
			}
			execute(client, method);
		} else if (methodType == METHOD_GET) {
			// GET sends neither params nor body.
			HttpGet method = new HttpGet(url);
			execute(client, method);
		}
	}

	private void performRequestSSL(String url, final byte[] body, Map<String, String> params,
			final Map<String, String> headers, int type) {

		// Https Connection을 위한 Connection scheme 설정
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		// Registers the default SSL factory for "https" on port 443 on this client's registry;
		// registering again under the same name replaces the earlier scheme.
		Scheme scheme = new Scheme("https", socketFactory, 443);
		client.getConnectionManager().getSchemeRegistry().register(scheme);

		// 헤더 설정
		if (headers != null && headers.size() > 0) {
			client.addRequestInterceptor(new HttpRequestInterceptor() {
				public void process(HttpRequest request, HttpContext context)
						throws HttpException, IOException {
					for (String key : headers.keySet()) {

						if (request.containsHeader(key)) {

							request.removeHeaders(key);
							request.addHeader(key, headers.get(key));

						} else {

							request.addHeader(key, headers.get(key));
						}

					}
				}
			});
		}

		if (type == METHOD_POST) {

			HttpPost method = new HttpPost(url);
			List<NameValuePair> nvps = null;
			if (params != null && params.size() > 0) {
				nvps = new ArrayList<NameValuePair>();
				for (String key : params.keySet()) {
					nvps.add(new BasicNameValuePair(key, params.get(key)));
				}
			}
			if (nvps != null) {
				try {
					method.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				} catch (UnsupportedEncodingException e) {

				}
			}

			if (body != null) {
				method.setEntity(new ByteArrayEntity(body));
			}

			execute(client, method);
		} else if (type == METHOD_GET) {
			HttpGet method = new HttpGet(url);
			execute(client, method);

		}

		// Runs only after execute returns, and execute catches every exception, so the connection
		// manager is always shut down after the request.
		client.getConnectionManager().shutdown();
		client = new DefaultHttpClient();	// a shut-down manager takes no more requests
	}

	private void execute(HttpClient client, HttpRequestBase method) {

		// Status 500 sends the synthetic response into the handler's non-200 branch.
		BasicHttpResponse errorResponse = new BasicHttpResponse(new ProtocolVersion(
				"HTTP_ERROR", 1, 1), 500, "ERROR");

		try {
			// Any exception lands in the catch, including one thrown by the handler itself, so the
			// handler can be called twice for one request.
			client.execute(method, responseHandler);
		} catch (Exception e) {

			errorResponse.setReasonPhrase(e.getMessage());
			try {
				// Exceptions from this second call are dropped, so execute never throws.
				responseHandler.handleResponse(errorResponse);
			} catch (Exception e1) {

			}
		}
	}

	

	public static ResponseHandler<byte[]> getResponseHandlerByteArrayInstance(final Handler handler) {
		ResponseHandler<byte[]> responseHandler = new ResponseHandler<byte[]>() {

			@Override
			public byte[] handleResponse(HttpResponse response) {

				// Each call posts exactly one message, carrying either "RESPONSE" or "ERROR" in
				// its bundle.
				Message message = handler.obtainMessage();
				final Bundle bundle = new Bundle();

				HttpEntity entity = response.getEntity();
				byte[] result = null;
				
				// Only status 200 with an entity counts as success; a 200 without entity, any
				// other status and the synthetic 500 all take the error branch.
				if (entity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					
					try {

						result = Utils.inputStreamToByteArray(entity.getContent(),
								(int) entity.getContentLength());
						bundle.putByteArray("RESPONSE", result);
						message.setData(bundle);
						handler.sendMessage(message);

					} catch (IOException e) {

						String error = "서버와의 통신중 오류가 발생하였습니다.";
						Log.e(TAG, SUBTAG + e.getMessage());
						bundle.putByteArray("ERROR", error.getBytes());
						message.setData(bundle);
						handler.sendMessage(message);
					}

				} else {
					Log.e(TAG, SUBTAG + " HTTP error or empty response entity");
                    // The reason phrase, which holds the exception message for a synthetic
                    // response, is only logged; the Handler receives fixed text.
                    String error = "Error - " + response.getStatusLine().getReasonPhrase();
					Log.e(TAG, SUBTAG + error);
					bundle.putByteArray("ERROR", "서버와의 통신중 오류가 발생하였습니다.".getBytes());
					message.setData(bundle);
					handler.sendMessage(message);

				}
				// Null on every error path; non-null only after the body was read.
				return result;
			}
		};
		return responseHandler;
	}

}
