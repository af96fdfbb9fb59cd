/*
 * Holds a HEADERS frame's fragment and END_HEADERS flag, which append changes in place as
 * CONTINUATION frames arrive. END_STREAM is held by the base class and never changes.
 */
package org.apache.mina.http2.api;

import java.util.Arrays;

/** A HEADERS frame: the start of a header block, which CONTINUATION frames may go on with. */
public class Http2HeadersFrame extends Http2Frame {

	private boolean endHeaders;
	private byte[] headerBlockFragment;

	public Http2HeadersFrame(int streamID, boolean endStream, boolean endHeaders, byte[] headerBlockFragment) {
		super(streamID, endStream);
		this.endHeaders = endHeaders;
		this.headerBlockFragment = headerBlockFragment;
	}

	public boolean isEndHeaders() {
		return endHeaders;
	}

	public byte[] getHeaderBlockFragment() {
		return headerBlockFragment;
	}

	/** Adds a CONTINUATION frame's fragment to this header block, and takes its END_HEADERS. */
	public void append(Http2ContinuationFrame frame) {
		byte[] fragment = frame.getHeaderBlockFragment();
		// The new array is as long as both together and starts with the old bytes; for example
		// {1}, then {2}, then {3} gives {1, 2, 3}.
		byte[] block = Arrays.copyOf(headerBlockFragment, headerBlockFragment.length + fragment.length);
		System.arraycopy(fragment, 0, block, headerBlockFragment.length, fragment.length);
		headerBlockFragment = block;
		endHeaders = frame.isEndHeaders();
	}
}
