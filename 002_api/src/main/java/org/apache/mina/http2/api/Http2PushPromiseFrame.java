/*
 * Holds only the stream it is sent on, and never sets END_STREAM.
 */
package org.apache.mina.http2.api;

/** A PUSH_PROMISE frame, on the stream that a server-pushed stream is promised for. */
public class Http2PushPromiseFrame extends Http2Frame {

	public Http2PushPromiseFrame(int streamID) {
		super(streamID, false);
	}
}
