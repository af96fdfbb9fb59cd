/*
 * Holds three SETTINGS values, fixed at construction with no range checks, so new values need a
 * new model. The no-argument constructor gives a 65535-byte initial window, 16384-byte frames and
 * a 4096-byte header table.
 */
package org.apache.mina.http2.api;

/** The SETTINGS of one end of a connection, from HTTP/2's defaults (RFC 7540 section 6.5.2) on. */
public class Http2SettingsModel {

	private final int initialWindowSize;
	private final int maxFrameSize;
	private final int headerTableSize;

	public Http2SettingsModel() {
		this(65535, 16384, 4096);
	}

	public Http2SettingsModel(int initialWindowSize, int maxFrameSize, int headerTableSize) {
		this.initialWindowSize = initialWindowSize;
		this.maxFrameSize = maxFrameSize;
		this.headerTableSize = headerTableSize;
	}

	public int getInitialWindowSize() {
		return initialWindowSize;
	}

	public int getMaxFrameSize() {
		return maxFrameSize;
	}

	public int getHeaderTableSize() {
		return headerTableSize;
	}
}
