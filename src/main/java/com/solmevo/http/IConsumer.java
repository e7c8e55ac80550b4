/*
 * Callback that receives downloaded data, which is null when a download fails.
 */
package com.solmevo.http;

public interface IConsumer {
	void consume(Object data);
}
