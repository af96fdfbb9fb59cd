/*
 * A checked exception whose code is fixed at construction, e.g. 3 when one stream's window would
 * overflow.
 */
package org.apache.mina.http2.impl;

/** An error that ends one stream, with its HTTP/2 error code. */
public class StreamErrorException extends Exception {

	private final int errorCode;

	public StreamErrorException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
