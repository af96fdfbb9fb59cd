/*
 * Tracks one HTTP/2 stream's half-close flags, its flow-control credit and any response whose body
 * could not be sent in one go. Streams come from factories: a HEADERS frame for client-opened
 * streams, a PUSH_PROMISE for server-opened ones, or a bare id that starts out closed. An
 * unfinished header block is held until CONTINUATION frames complete it. sendResponse emits
 * headers plus as much body as the caller allows and keeps the unfinished message. Later sendData
 * calls drain that message as more credit arrives, and getStreamState derives the state from the
 * flags instead of storing it.
 */
package org.apache.mina.http2.api;

import com.wowza.wms.logging.WMSLoggerFactory;
import com.wowza.wms.server.Http2ResponseMessage;
import com.wowza.wms.server.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.http2.impl.StreamErrorException;

public class Http2Stream {

	/**
	 * Protocol stream states; getStreamState computes one of these from the close flags on every
	 * call.
	 */
	public enum StreamState {
		IDLE, RESERVED_LOCAL, RESERVED_REMOTE, OPEN, HALF_CLOSED_REMOTE, HALF_CLOSED_LOCAL, CLOSED
	}

	private static final Class<Http2Stream> CLASS = Http2Stream.class;

	private boolean inputClosed = false;
	private boolean outputClosed = false;
	private boolean isIdle = false;

	private final int streamId;
	private Http2HeadersFrame bufferedHeader = null;
	/**
	 * Response with body bytes still to send, or null when nothing is pending; sendData,
	 * getDataPayloadLength and toString read it.
	 */
	private Http2ResponseMessage stalledResponse;
	private boolean isServerInitiated = false;
	public AtomicLong inputCredit;
	public AtomicLong outputCredit;
	private int maxFrameSize;
	private int maxHeaderTableSize;
	private final long streamCreationTime;
	private boolean traceHttp2;

	/**
	 * With END_HEADERS the header block is complete, so END_STREAM closes input at once; otherwise
	 * the frame is kept for onContinuationFrame and input stays open.
	 */
	private Http2Stream(Http2HeadersFrame headersFrame, Http2ServerConnectionSettings settings) {
		if (headersFrame.isEndHeaders()) {
			inputClosed = headersFrame.isEndStream();
		} else {
			bufferedHeader = headersFrame;
		}

		isIdle = false;
		streamId = headersFrame.getStreamID();
		// Outbound credit and frame size come from the client's settings because they limit what
		// this side sends; inbound credit uses the server's own initial window.
		outputCredit = new AtomicLong(settings.getClientSettings().getInitialWindowSize());
		inputCredit = new AtomicLong(settings.getServerSettings().getInitialWindowSize());
		maxFrameSize = settings.getClientSettings().getMaxFrameSize();
		maxHeaderTableSize = settings.getClientSettings().getHeaderTableSize();
		streamCreationTime = System.currentTimeMillis();
		initializeLoggingValues();

	}

	private Http2Stream(Http2PushPromiseFrame promiseFrame, int newStreamId,
			Http2ServerConnectionSettings settings) {
		isIdle = false;
		// Marks the stream so getStreamState reports RESERVED_LOCAL while both directions are
		// open, and so sendResponse closes input once headers go out.
		isServerInitiated = true;
		streamId = newStreamId;
		outputCredit = new AtomicLong(settings.getClientSettings().getInitialWindowSize());
		inputCredit = new AtomicLong(settings.getServerSettings().getInitialWindowSize());
		maxFrameSize = settings.getClientSettings().getMaxFrameSize();
		maxHeaderTableSize = settings.getClientSettings().getHeaderTableSize();
		streamCreationTime = System.currentTimeMillis();
		initializeLoggingValues();
	}

	/**
	 * Leaves both credits at zero and maxFrameSize at 0; only createAndClose uses it.
	 */
	private Http2Stream(int streamId) {
		isIdle = false;
		this.streamId = streamId;
		outputCredit = new AtomicLong();
		inputCredit = new AtomicLong();
		streamCreationTime = System.currentTimeMillis();
		initializeLoggingValues();
	}

	private void initializeLoggingValues() {
		traceHttp2 = Server.getInstance().traceHttp2Connections();
	}

	public static Http2Stream createFromHeadersFrame(Http2HeadersFrame headersFrame,
			Http2ServerConnectionSettings settings) {
		return new Http2Stream(headersFrame, settings);
	}

	public static Http2Stream createFromPushPromise(Http2PushPromiseFrame promiseFrame,
			int newStreamId, Http2ServerConnectionSettings settings) {
		return new Http2Stream(promiseFrame, newStreamId, settings);
	}

	public void close() {
		outputClosed = true;
		inputClosed = true;
	}

	/**
	 * Returns the completed header frame only when this fragment carries END_HEADERS, and null
	 * while still buffering or when no header block is buffered.
	 */
	public Http2HeadersFrame onContinuationFrame(Http2ContinuationFrame frame) {
		if (bufferedHeader != null) {

			bufferedHeader.append(frame);
			if (frame.isEndHeaders()) {
				inputClosed = bufferedHeader.isEndStream();
				return bufferedHeader;
			}
		}
		return null;
	}

	public boolean isInputClosed() {
		return inputClosed;
	}

	public void closeInput() {
		inputClosed = true;
	}

	public boolean isOutboundClosed() {
		return outputClosed;
	}

	public void closeOutput() {
		outputClosed = true;
	}

	/**
	 * Order matters: the both-closed check must come before the half-closed checks. For example,
	 * with input closed and output open the result is HALF_CLOSED_REMOTE, and with both open on a
	 * pushed stream it is RESERVED_LOCAL.
	 */
	public StreamState getStreamState() {
		if (isIdle)
			return StreamState.IDLE;
		else if (inputClosed && outputClosed)
			return StreamState.CLOSED;
		else if (inputClosed)
			return StreamState.HALF_CLOSED_REMOTE;
		else if (outputClosed)
			return StreamState.HALF_CLOSED_LOCAL;
		else if (isServerInitiated)
			return StreamState.RESERVED_LOCAL;
		else
			return StreamState.OPEN;
	}

	/**
	 * Gives a closed record for an id that has no live stream, so later lookups report CLOSED.
	 */
	public static Http2Stream createAndClose(int streamId) {

		Http2Stream stream = new Http2Stream(streamId);
		stream.close();
		return stream;

	}

	/**
	 * The increment may be negative, as when credit is consumed or the initial window shrinks. The
	 * sum is stored before the check, so 2147483000 plus 1000 is kept as 2147484000 and then error
	 * code 3 is thrown.
	 */
	public long updateOutputWindowSize(long increment) throws StreamErrorException {
		long updated = outputCredit.addAndGet(increment);
		if (updated > Integer.MAX_VALUE) {
			// 3 = FLOW_CONTROL_ERROR
			throw new StreamErrorException(3, "stream overflow");
		}
		return updated;
	}

	public long getOutputWindowSize() {
		return outputCredit.get();
	}

	public int getStreamID() {
		return streamId;
	}

	/**
	 * Body frames are requested first, limited by allowedBytes and maxFrameSize. If the last frame
	 * lacks END_STREAM, or no frame fit (for example allowedBytes 0), the message is kept as
	 * stalledResponse for sendData. Otherwise nothing remains pending.
	 */
	public List<Http2Frame> sendResponse(Http2ResponseMessage responseMessage, long allowedBytes) {
		final List<Http2Frame> frames = new ArrayList<Http2Frame>();
		boolean sendBody = responseMessage.isSendBody() && responseMessage.getBodyLength() != 0;

		if (sendBody) {
			frames.addAll(responseMessage.outputData(allowedBytes, maxFrameSize));

			if (!frames.isEmpty()) {
				if (frames.get(frames.size() - 1).isEndStream()) {
					stalledResponse = null;
					if (traceHttp2) {
						WMSLoggerFactory
								.getLogger(CLASS)
								.info("Stream: " + getStreamID() + ", sending ENTIRE response "
										+ getTimeDiffFromCreation() + " milliseconds after creation");
					}
				} else {
					if (traceHttp2) {
						WMSLoggerFactory.getLogger(CLASS).info(
								"Stream: " + getStreamID() + ", sending INITIAL PARTIAL response"
										+ getTimeDiffFromCreation() + " milliseconds after creation");
					}
					stalledResponse = responseMessage;

				}
			} else {
				stalledResponse = responseMessage;
			}

		}

		if (responseMessage.isSendHeader() && !responseMessage.isHeadersSent()) {
			// Headers go in at index 0 so they precede any data frames; the flag passed is true
			// exactly when no body frames follow.
			frames.add(0, responseMessage.toHeader(!sendBody));
			responseMessage.setHeadersSent(true);
			if (isServerInitiated) {
				closeInput();
			}
		}
		return frames;
	}

	private long getTimeDiffFromCreation() {
		return System.currentTimeMillis() - streamCreationTime;
	}

	/**
	 * Synchronized with getDataPayloadLength and toString, which also read stalledResponse.
	 * Returns an empty list when nothing is pending, and clears the pending message once a frame
	 * with END_STREAM is produced.
	 */
	public synchronized List<Http2DataFrame> sendData(long allowedToSend) {
		final ArrayList<Http2DataFrame> frames = new ArrayList<Http2DataFrame>();

		if (stalledResponse == null) {
			return frames;
		}

		List<Http2DataFrame> dataFrames = stalledResponse.outputData(allowedToSend, maxFrameSize);

		if (!dataFrames.isEmpty()) {
			if (dataFrames.get(dataFrames.size() - 1).isEndStream()) {
				stalledResponse = null;
				if (traceHttp2) {
					WMSLoggerFactory
							.getLogger(CLASS)
							.info("Stream: " + getStreamID() + ", sending FINAL part of response "
									+ getTimeDiffFromCreation() + " milliseconds after creation");
				}
			} else {
				if (traceHttp2) {
					WMSLoggerFactory
							.getLogger(CLASS)
							.info("Stream: " + getStreamID() + ", sending PARTIAL part of response "
									+ getTimeDiffFromCreation() + " milliseconds after creation");
				}
			}

		}
		return dataFrames;

	}

	/**
	 * Remaining body bytes, used by the manager as the requested amount so it reserves no more
	 * window than the response still needs.
	 */
	public synchronized long getDataPayloadLength() {
		if (stalledResponse != null) {
			return stalledResponse.getBytesRemainingInBody();
		}
		return 0;
	}

	@Override
	public synchronized String toString() {
		return "Http2Stream [inputClosed=" + inputClosed + ", outputClosed="
				+ outputClosed + ", isIdle=" + isIdle + ", streamId=" + streamId
				+ ", isServerInitiated=" + isServerInitiated
				+ ", inputCredit=" + inputCredit + ", outputCredit="
				+ outputCredit + ", maxFrameSize=" + maxFrameSize
				+ ", maxHeaderTableSize=" + maxHeaderTableSize
				+ ", stalledResponse=" + stalledResponse
				+ (stalledResponse != null ? ("bytes remaining in response: " + stalledResponse
						.getBytesRemainingInBody()) : "") + "]";
	}

}
