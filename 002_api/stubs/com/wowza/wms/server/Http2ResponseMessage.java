/*
 * Stand-in for the media server's HTTP/2 response: a body for one stream, sent as a HEADERS frame
 * and then as DATA frames cut from the body as flow control allows.
 */
package com.wowza.wms.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.http2.api.Http2DataFrame;
import org.apache.mina.http2.api.Http2HeadersFrame;

/**
 * bytesSent only grows, by what each outputData call cuts, and getBytesRemainingInBody reads from
 * it. headersSent changes only when a caller sets it.
 */
public class Http2ResponseMessage {

	private final int streamID;
	private final byte[] body;
	private int bytesSent;
	private boolean headersSent;

	public Http2ResponseMessage(int streamID, byte[] body) {
		this.streamID = streamID;
		this.body = body;
	}

	public int getHttp2StreamID() {
		return streamID;
	}

	/**
	 * This and isSendBody are always true, so every response has both headers and a body to send.
	 */
	public boolean isSendHeader() {
		return true;
	}

	public boolean isSendBody() {
		return true;
	}

	public boolean isHeadersSent() {
		return headersSent;
	}

	public void setHeadersSent(boolean headersSent) {
		this.headersSent = headersSent;
	}

	public long getBodyLength() {
		return body.length;
	}

	public long getBytesRemainingInBody() {
		return body.length - bytesSent;
	}

	/** The HEADERS frame; its header block is ":status: 200", HPACK's static table entry 8. */
	public Http2HeadersFrame toHeader(boolean endStream) {
		return new Http2HeadersFrame(streamID, endStream, true, new byte[] { (byte) 0x88 });
	}

	/** DATA frames with the next min(allowedBytes, remaining) bytes of the body, none over maxFrameSize. */
	public List<Http2DataFrame> outputData(long allowedBytes, int maxFrameSize) {
		List<Http2DataFrame> frames = new ArrayList<Http2DataFrame>();
		// Caps the end at the body's length. For example, a 100000-byte body with 0 sent and 65535
		// allowed gives an end of 65535, cut as 16384, 16384, 16384 and 16383 with a maxFrameSize
		// of 16384. Zero or negative allowed bytes give no frames.
		long end = Math.min(body.length, bytesSent + allowedBytes);
		while (bytesSent < end) {
			int length = (int) Math.min(maxFrameSize, end - bytesSent);
			// END_STREAM is set only on the frame that reaches the body's end. An empty body never
			// gets a DATA frame, so it can end only through toHeader(true).
			frames.add(new Http2DataFrame(streamID, bytesSent + length == body.length,
					Arrays.copyOfRange(body, bytesSent, bytesSent + length)));
			bytesSent += length;
		}
		return frames;
	}
}
