/*
 * A GOAWAY frame can only be made through its nested builder. Chained setters fill the builder's
 * fields, and build() passes the builder to the private constructor, which copies each value out.
 * Fields never set keep Java's defaults: stream 0, no END_STREAM, last stream 0 and error code 0.
 */
package org.apache.mina.http2.api;

/** A GOAWAY frame: the connection ends after the last stream named, for the reason in its error code. */
public class Http2GoAwayFrame extends Http2Frame {

	private final int lastStreamID;
	private final int errorCode;
	private final byte[] data;

	private Http2GoAwayFrame(Http2GoAwayFrameBuilder builder) {
		super(builder.streamID, builder.endStream);
		lastStreamID = builder.lastStreamID;
		errorCode = builder.errorCode;
		data = builder.data;
	}

	public int getLastStreamID() {
		return lastStreamID;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** The debug data. */
	public byte[] getData() {
		return data;
	}

	public static class Http2GoAwayFrameBuilder {

		private int streamID;
		private boolean endStream;
		private int lastStreamID;
		private int errorCode;
		/**
		 * Starts empty, so getData is never null unless data(null) is called.
		 */
		private byte[] data = new byte[0];

		public static Http2GoAwayFrameBuilder builder() {
			return new Http2GoAwayFrameBuilder();
		}

		public Http2GoAwayFrameBuilder errorCode(int errorCode) {
			this.errorCode = errorCode;
			return this;
		}

		public Http2GoAwayFrameBuilder streamID(int streamID) {
			this.streamID = streamID;
			return this;
		}

		public Http2GoAwayFrameBuilder lastStreamID(int lastStreamID) {
			this.lastStreamID = lastStreamID;
			return this;
		}

		public Http2GoAwayFrameBuilder endStream() {
			endStream = true;
			return this;
		}

		public Http2GoAwayFrameBuilder data(byte[] data) {
			this.data = data;
			return this;
		}

		/**
		 * Each call makes a new frame from the builder's current values, so one builder can make
		 * several.
		 */
		public Http2GoAwayFrame build() {
			return new Http2GoAwayFrame(this);
		}
	}
}
