/*
 * Runnable that downloads one URL and passes the body to the consumer; an I/O failure or unusable
 * response passes null, and fail passes null without fetching.
 */
package com.solmevo.http;

import java.io.IOException;

public class DownloadAndConsumeTask implements Runnable {

	private final String url;
	private final IConsumer consumer;
		
	public DownloadAndConsumeTask(String url, IConsumer consumer) {
		this.url = url;
		this.consumer = consumer;
	}
		
	@Override
	public void run() {
		byte[] res = null;
		try {
			res = HttpDataFetcher.get(url);
		} 
		catch(IOException ex) {
		}
		consumer.consume(res);
	}
	
	public void fail() {
		consumer.consume(null);
	}
	
}
