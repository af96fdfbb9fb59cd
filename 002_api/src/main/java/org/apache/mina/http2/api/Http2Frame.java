/*
 * Base of every frame here: subclasses pass up the stream ID and END_STREAM flag, which stay fixed
 * once built.
 */
package org.apache.mina.http2.api;

/** An HTTP/2 frame: the stream it belongs to, and whether it ends that stream. */
public abstract class Http2Frame {

	private final int streamID;
	private final boolean endStream;

	protected Http2Frame(int streamID, boolean endStream) {
		this.streamID = streamID;
		this.endStream = endStream;
	}

	public int getStreamID() {
		return streamID;
	}

	public boolean isEndStream() {
		return endStream;
	}
}
