/*
 * Keeps the body bytes it is given, without copying them, and sets END_STREAM on the slice that
 * finishes the body.
 */
package org.apache.mina.http2.api;

/** A DATA frame: a slice of a body. */
public class Http2DataFrame extends Http2Frame {

	private final byte[] data;

	public Http2DataFrame(int streamID, boolean endStream, byte[] data) {
		super(streamID, endStream);
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
