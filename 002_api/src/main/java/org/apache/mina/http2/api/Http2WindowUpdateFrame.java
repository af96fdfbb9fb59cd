/*
 * Holds the increment exactly as given, with no range check, and never sets END_STREAM; the tests
 * expect an increment that overflows a window to be rejected.
 */
package org.apache.mina.http2.api;

/** A WINDOW_UPDATE frame: raises the flow-control window of a stream, or of the connection on stream 0. */
public class Http2WindowUpdateFrame extends Http2Frame {

	private final int windowUpdateIncrement;

	public Http2WindowUpdateFrame(int streamID, int windowUpdateIncrement) {
		super(streamID, false);
		this.windowUpdateIncrement = windowUpdateIncrement;
	}

	public int getWindowUpdateIncrement() {
		return windowUpdateIncrement;
	}
}
