/*
 * A checked exception; getErrorCode returns the HTTP/2 code given at construction, e.g. 3 when the
 * connection window overflows.
 */
package org.apache.mina.http2.impl;

/** An error that ends the whole connection, with its HTTP/2 error code. */
public class ConnectionErrorException extends Exception {

	private final int errorCode;

	public ConnectionErrorException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
