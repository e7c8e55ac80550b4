/*
 * Fetches URL bodies over HTTP or HTTPS through one shared client built once in the static
 * initializer. The client uses a thread-safe connection manager, so tasks on several threads can
 * call get at once. It also keeps one cookie store, so cookies set by one response are sent with
 * later requests from any caller. get returns the body bytes only for a non-empty body with a
 * status below 300. readStream is a separate helper that reads any stream into bytes.
 */
package com.solmevo.http;

import com.evnezo.crashreporter.MemLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;

public class HttpDataFetcher {

	public static final DefaultHttpClient httpclient;
	
	static {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		BasicHttpParams params = new BasicHttpParams();
		// Both values are in milliseconds: a socket read with no data gives up after 30 seconds,
		// and connecting gives up after 10 seconds.
		params.setParameter("http.socket.timeout", 30000);
		params.setParameter("http.connection.timeout", 10000);
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		CookieStore cookieStore = new BasicCookieStore();
		
		httpclient = new DefaultHttpClient(cm, params);
		httpclient.setCookieStore(cookieStore);
	}
    

	
	public static byte[] get(String url) throws IOException {
		try {
			MemLog.d("ctv", String.format("Downloading %s", url));
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			if(entity != null) {
				byte output[] = EntityUtils.toByteArray(entity);
				// A missing entity, a zero-length body or an error status returns null, never an empty
				// array or the error page.
				if(output.length > 0 && response.getStatusLine().getStatusCode() < 300)
					return output;
			}
		}
		catch(IOException ex){
			// The failure is logged and rethrown, so the caller decides what to do with it;
			// DownloadAndConsumeTask turns it into null.
			MemLog.w("ctv", String.format("Downloading %s", url), ex);
			throw ex;
		}
		return null;
	}
	
	
	public static byte[] readStream(InputStream is) throws IOException {
		byte readChunk[] = new byte[2*1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream(10*1024);
		int readChunkSize = 0;
		// Reads in 2 KB chunks until the end of the stream. The 10 KB capacity only sizes the
		// first buffer, which grows as needed. The stream is not closed here.
		while(true) {
			readChunkSize = is.read(readChunk);
			if(readChunkSize == -1)
				break;
			baos.write(readChunk, 0, readChunkSize);
		}
		return baos.toByteArray();
	}
	
}
