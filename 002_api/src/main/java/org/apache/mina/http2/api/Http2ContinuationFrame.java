/*
 * Carries one more fragment of a header block, and END_HEADERS says whether the block is complete;
 * Http2HeadersFrame.append joins it onto the HEADERS frame.
 */
package org.apache.mina.http2.api;

/** A CONTINUATION frame: the next fragment of a header block. */
public class Http2ContinuationFrame extends Http2Frame {

	private final boolean endHeaders;
	private final byte[] headerBlockFragment;

	public Http2ContinuationFrame(int streamID, boolean endHeaders, byte[] headerBlockFragment) {
		// END_STREAM is always false for this frame.
		super(streamID, false);
		this.endHeaders = endHeaders;
		this.headerBlockFragment = headerBlockFragment;
	}

	public boolean isEndHeaders() {
		return endHeaders;
	}

	public byte[] getHeaderBlockFragment() {
		return headerBlockFragment;
	}
}
