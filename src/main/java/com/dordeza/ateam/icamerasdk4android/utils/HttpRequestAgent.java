/*
 * Runs one HTTP GET or POST on an AsyncTask and reports the result as a JSONObject or as an error
 * string. A caller creates an agent, may set one header and add form parameters, then calls
 * commence. The request runs on a background thread through a single static client shared by all
 * agents, and the listener is called from onPostExecute on the UI thread. Only a 200 response
 * whose body parses as JSON reaches onOK; every other outcome goes to onFailed with the URL
 * appended.
 */
package com.dordeza.ateam.icamerasdk4android.utils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestAgent {

	private static String TAG = "SDK-HTTPREQUESTAGENT";

	/**
	 * Built once when the class loads and shared by every agent; its thread-safe connection
	 * manager lets several tasks execute on it at once.
	 */
	private static DefaultHttpClient client = getSSLClient();
	private String url;
	private HttpRequestBase httpReq;
	/**
	 * Holds a single header; a second setHeader call replaces the first.
	 */
	private Header header;
	/**
	 * Created lazily, so it stays null when no parameter is added, and commence then sends no
	 * body.
	 */
	private List<NameValuePair> params;
	private AsyncTask<Void, Void, String> task;

	public interface OnRequestFinishedListener {
		public void onOK(JSONObject response);
		public void onFailed(String message);
	}

	/**
	 * The URL is parsed only in doInBackground, so a malformed url surfaces through onFailed
	 * rather than as an exception here.
	 */
	public HttpRequestAgent(final String url, boolean isGet) {
		this.url = url;
		// construct the request
		if (isGet) {
			this.httpReq = new HttpGet();
		} else {
			this.httpReq = new HttpPost();
		}
	}

	public void setHeader(String name, String value) {
		this.header = new BasicHeader(name, value);
	}

	public void addParams(String name, String value) {
		if (this.params == null) {
			this.params = new ArrayList<NameValuePair>();
		} 
		this.params.add(new BasicNameValuePair(name, value));
	}

	/**
	 * timeout is in milliseconds and applies both to connecting and to each socket read; 5000 lets
	 * a stalled read wait up to five seconds.
	 */
	public void commence(final int timeout, final OnRequestFinishedListener listener) {

		this.task = new AsyncTask<Void, Void, String>() {

			String error;

			@Override
			protected String doInBackground(Void... none) 
			{
				String result = null;

				try {

					// prepare
					httpReq.setURI(URI.create(url));

					// header
					if (header != null) {
						httpReq.setHeader(header);
					}

					// entity
					if (params != null) {
						((HttpPost) httpReq).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					}

					HttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
					HttpConnectionParams.setSoTimeout(httpParams, timeout);
					// Set on this request alone, over the shared client's parameters.
					httpReq.setParams(httpParams);

					// execute
					HttpResponse res = client.execute(httpReq);

					// parse
					int status = res.getStatusLine().getStatusCode();
					// Any status other than 200, including other 2xx codes, is a failure. A 200
					// body is read line by line and joined without newlines, which the JSON
					// parsing later tolerates.
					if (status == HttpURLConnection.HTTP_OK) {
						// Bytes are decoded with the platform default charset.
						BufferedReader reader = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
						String temp;
						StringBuilder builder = new StringBuilder();
						while ((temp = reader.readLine()) != null) {
							builder.append(temp);
						}
						result = builder.toString();
					} else {
						error = "HTTP request NOT OK. Code " + status;
						// Consuming the body hands the connection back to the pool.
						if (res.getEntity() != null) res.getEntity().consumeContent();
					}
				} catch (ConnectTimeoutException cte) {
					Logger.dlog(TAG, "commence: timeout " + cte.toString());
					error = "HTTP request connect timeout.";
				} catch (SocketTimeoutException ste) {
					Logger.dlog(TAG, "commence: timeout " +  ste.toString());
					error = "HTTP request socket timeout.";
				} catch (Exception e) {
					Logger.dlog(TAG, "commence: " + e.toString());
					error = "HTTP request failed.";
				}

				// result stays null on every failure path, which is how onPostExecute tells
				// failure from success; the reason travels in the task's error field.
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					listener.onFailed(this.error + " - " + url);
				} else {
					try {
						listener.onOK(new JSONObject(result));
					} catch (JSONException e) {
						e.printStackTrace();
						listener.onFailed("Cannot parse result into JSONObject - " + url);
					}
				}
			}

		};

		// task is assigned only here, so cancelRequest needs commence to have been called, and it
		// affects only the most recent request.
		this.task.execute();
	}

	public void cancelRequest() {
		// cancel(true) returns false once the task has finished or been cancelled; a cancelled
		// task skips onPostExecute, so the listener is not called.
		if(!this.task.cancel(true)) {
			Logger.dlog(TAG, "cancelRequest: the task has already completed.");
		}
	}

	/**
	 * Registers http on port 80 and https on port 443 under HTTP/1.1 and UTF-8 defaults, using a
	 * socket factory built on a freshly loaded keystore; if any step throws, it falls back to a
	 * default client.
	 */
	public static DefaultHttpClient getSSLClient() {

		try {
			KeyStore trustStore;
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new CustomSSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams(); 
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)); 
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			Logger.dlog(TAG, "getSSLClient: " + e.toString());
			return new DefaultHttpClient();
		}
	}

}
