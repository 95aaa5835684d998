/*
 * Sends one blocking GET or form POST and returns the reply body as a string. get and post only
 * build the request; execute runs it on a new DefaultHttpClient and turns any exception into "",
 * which HttpService hands on unchanged.
 */
package com.dalmedex.mopomon.thread;

import android.util.Log;

import com.dalmedex.mopomon.utility.PostData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Blocking requests to the server, so callers run them off the main thread. Each returns the body
 * of the reply, or "" when no answer came.
 */
public class HttpConnection {
	
	public static String get(String url) {
		return execute(new HttpGet(url));
	}
	
	/**
	 * Posts the fields form-encoded.
	 */
	public static String post(String url, List<PostData> postData) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for (PostData data : postData) {
			nameValuePairs.add(new BasicNameValuePair(data.getName(), data.getValue()));
		}
		HttpPost httpPost = new HttpPost(url);
		// Fields are encoded as UTF-8, so a non-ASCII value such as "é" reaches the server as
		// %C3%A9.
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, StandardCharsets.UTF_8));
		return execute(httpPost);
	}
	
	private static String execute(HttpUriRequest request) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			// The body is read whatever the status code, so an error page comes back as ordinary
			// text; only an exception gives "". "UTF-8" applies only when the reply declares no
			// charset.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			Log.e("HttpConnection", "No answer from " + request.getURI() + ": " + e.getMessage());
			return "";
		}
	}
}
