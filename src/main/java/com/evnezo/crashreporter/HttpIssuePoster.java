/*
 * Sends one issue as the XML body of a POST to the given URL over the app-wide HttpDataFetcher
 * client. It reads the status, drains the response, and only then turns a status other than 2xx
 * into an IOException.
 */
package com.evnezo.crashreporter;

import com.solmevo.http.HttpDataFetcher;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class HttpIssuePoster {

	/**
	 * Posts the issue XML to the tracker through the app's shared client (and its timeouts). Any
	 * answer other than 2xx is thrown as an IOException.
	 */
	public static void post(String url, String xml) throws IOException {
		HttpPost httppost = new HttpPost(url);
		StringEntity entity = new StringEntity(xml, "UTF-8");
		entity.setContentType("application/xml");
		httppost.setEntity(entity);
		// A network failure comes out of execute as an IOException before any status or body
		// exists.
		HttpResponse response = HttpDataFetcher.httpclient.execute(httppost);
		int status = response.getStatusLine().getStatusCode();
		// The body is read to the end so the connection goes back to the shared pool.
		if (response.getEntity() != null)
			EntityUtils.toByteArray(response.getEntity());
		// Example: 200 and 201 pass, while 404 or 500 throw, and so does a 1xx or 3xx status that
		// reaches this check.
		if (status < 200 || status >= 300)
			throw new IOException("Posting issue failed: " + response.getStatusLine());
	}
}
