/*
 * Runs one HttpConnection request on a thread of its own and returns the body by starting the
 * caller's intent. run chooses POST when method equals METHOD_POST and GET for any other value,
 * not only 0. It then puts the body in the intent and starts it from this worker thread.
 */
package com.dalmedex.mopomon.thread;

import android.content.Context;
import android.content.Intent;

import com.dalmedex.mopomon.utility.PostData;

import java.util.List;

/**
 * Fetches a url on its own thread and hands the body of the reply back by starting the given
 * intent with the extra HTTP_RESPONSE, "" when no answer came. Method 0 is a GET, 1 a POST of the
 * fields form-encoded. The callers' intents target their own activity, which takes the reply in
 * onNewIntent.
 */
public class HttpService extends Thread {
	private static final int METHOD_POST = 1;
	
	private Context context;
	private Intent intent;
	private String url;
	private int method;
	private List<PostData> postData;
	
	/**
	 * The int and the boolean play no part: every caller passes true, and none reads back anything
	 * but HTTP_RESPONSE, whatever int it gives.
	 */
	public HttpService(Context context, Intent intent, int code, String url, int method,
			List<PostData> postData, boolean flag) {
		this.context	= context;
		this.intent		= intent;
		this.url		= url;
		this.method		= method;
		this.postData	= postData;
	}
	
	@Override
	public void run() {
		String response;
		if (method == METHOD_POST) {
			response = HttpConnection.post(url, postData);
		} else {
			response = HttpConnection.get(url);
		}
		intent.putExtra("HTTP_RESPONSE", response);
		context.startActivity(intent);
	}
}
