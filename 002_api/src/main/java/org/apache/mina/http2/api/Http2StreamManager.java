/*
 * Keeps the streams of one HTTP/2 server connection by id and shares a connection-wide output
 * window among them. Incoming HEADERS and PUSH_PROMISE frames create streams, CONTINUATION frames
 * are routed to the owning stream, and SETTINGS and WINDOW_UPDATE frames adjust credit. Outgoing
 * responses pass through onSendResponse, which reserves bytes from both the connection and the
 * stream window. Streams that could not finish go into pendingOutputStreams, and later
 * WINDOW_UPDATE frames resume them. createConnectionError builds a GOAWAY and caps which client
 * stream ids are still accepted.
 */
package org.apache.mina.http2.api;

import com.wowza.wms.logging.WMSLoggerFactory;
import com.wowza.wms.server.Http2ResponseMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.http2.impl.ConnectionErrorException;
import org.apache.mina.http2.impl.StreamErrorException;

public class Http2StreamManager {

	private NavigableMap<Integer, Http2Stream> streams = new ConcurrentSkipListMap<Integer, Http2Stream>();
	/**
	 * Null until a GOAWAY is built; after that, createStream refuses any higher stream id.
	 */
	private Integer lastStreamToProcess = null;
	private Http2ServerConnectionSettings settings = new Http2ServerConnectionSettings();
	/**
	 * Sorted set, so a connection-level window update serves stalled streams in ascending id
	 * order.
	 */
	private ConcurrentSkipListSet<Integer> pendingOutputStreams = new ConcurrentSkipListSet<Integer>();
	/**
	 * 65535 is the HTTP/2 default initial window size for the connection.
	 */
	private AtomicLong connectionInputWindow = new AtomicLong(65535);
	private AtomicLong connectionOutputWindow = new AtomicLong(65535);
	/**
	 * Highest ids seen or issued per side, used by isStreamClosed and as the GOAWAY last-stream
	 * id.
	 */
	private AtomicInteger lastClientInitiatedStream = new AtomicInteger(0);
	private AtomicInteger lastServerInitiatedStream = new AtomicInteger(0);
	private final boolean traceLogging;
	private static final Class<Http2StreamManager> CLASS = Http2StreamManager.class;

	public Http2StreamManager(boolean traceLogging) {
		this.traceLogging = traceLogging;
	}

	/**
	 * An unknown id gets a closed stream entry, so getStreamState later reports CLOSED instead of
	 * inferring from id order.
	 */
	public void closeStream(int streamId) {
		Http2Stream stream = streams.get(streamId);
		if (stream == null) {
			Http2Stream newStream = Http2Stream.createAndClose(streamId);
			streams.put(streamId, newStream);
		} else {
			stream.close();
		}
	}

	/**
	 * The id is recorded as the latest client stream even when it is rejected. For example, with
	 * lastStreamToProcess 5, HEADERS on 7 returns false and stores nothing.
	 */
	public boolean createStream(Http2HeadersFrame headersFrame) {

		int streamID = headersFrame.getStreamID();
		lastClientInitiatedStream.set(streamID);
		if ((lastStreamToProcess != null) && (streamID > lastStreamToProcess)) {
			return false;
		}

		Http2Stream stream = Http2Stream.createFromHeadersFrame(headersFrame, settings);
		streams.put(streamID, stream);
		return true;
	}

	public int createStream(Http2PushPromiseFrame promiseFrame) {

		// Server ids step by two from zero, so the first push stream is 2 and the next is 4.
		int newStreamId = lastServerInitiatedStream.addAndGet(2);

		Http2Stream stream = Http2Stream.createFromPushPromise(promiseFrame, newStreamId, settings);
		streams.put(newStreamId, stream);
		return newStreamId;
	}

	public Http2HeadersFrame onContinuationFrame(Http2ContinuationFrame frame) {
		int streamID = frame.getStreamID();
		Http2Stream stream = streams.get(streamID);

		if (stream != null) {
			return stream.onContinuationFrame(frame);
		}

		return null;
	}

	public Http2GoAwayFrame createConnectionError(int errorCode, String message) {

		// Set before the frame is built, so any later createStream call sees the cap; the message
		// bytes use the platform default charset.
		lastStreamToProcess = lastClientInitiatedStream.get();

		Http2GoAwayFrame.Http2GoAwayFrameBuilder builder = Http2GoAwayFrame.Http2GoAwayFrameBuilder.builder()
				.errorCode(errorCode).streamID(0)
				.lastStreamID(lastClientInitiatedStream.get()).endStream();
		if (message != null) {
			builder.data(message.getBytes());
		}

		return builder.build();
	}

	public void updateClientSettings(Http2SettingsModel settingsModel) throws Exception {

		// The previous settings are read before the update so the change in initial window can be
		// applied to every stream. For example, going from 65535 to 100000 adds 34465, and
		// dropping to 0 subtracts 65535.
		Http2SettingsModel previous = settings.getClientSettings();
		settings.updateClientSettings(settingsModel);
		long delta = (settings.getClientSettings().getInitialWindowSize() - previous
				.getInitialWindowSize());

		for (Http2Stream stream : streams.values()) {
			stream.updateOutputWindowSize(delta);
		}
	}

	/**
	 * An unknown stream id returns 0 without raising an error.
	 */
	public long updateWindow(int streamID, int windowSizeIncrement) throws Exception {
		Http2Stream stream = streams.get(streamID);
		if (stream == null) {
			return 0;
		}
		return stream.updateOutputWindowSize(windowSizeIncrement);
	}

	public Http2Stream.StreamState getStreamState(int streamID) {

		Http2Stream stream = streams.get(streamID);
		if (stream != null)
			return stream.getStreamState();
		else if (isStreamClosed(streamID))
			return Http2Stream.StreamState.CLOSED;
		else
			return Http2Stream.StreamState.IDLE;
	}

	/**
	 * Ids below the highest one of the same parity count as closed. With the last client id at 7,
	 * stream 5 is closed, while 7 and 9 are not.
	 */
	private boolean isStreamClosed(int streamID) {

		// odd stream ids are client initiated, even ones server initiated
		if (streamID % 2 != 0)
			return lastClientInitiatedStream.get() > streamID;
		else
			return lastServerInitiatedStream.get() > streamID;
	}

	/**
	 * Credit is reserved up to the whole body length before sendResponse runs; if the last frame
	 * lacks END_STREAM, the stream id is queued for later window updates.
	 */
	public List<Http2Frame> onSendResponse(Http2ResponseMessage responseMessage) {
		final Http2Stream stream = streams.get(responseMessage.getHttp2StreamID());

		List<Http2Frame> frames = stream.sendResponse(responseMessage,
				getAndUpdateWindowSize(stream, responseMessage.getBodyLength()));

		if (!isStreamEnded(frames)) {
			pendingOutputStreams.add(responseMessage.getHttp2StreamID());
		}

		return frames;
	}

	public List<Http2DataFrame> onWindowUpdate(Http2WindowUpdateFrame frame)
			throws ConnectionErrorException, StreamErrorException {
		List<Http2DataFrame> frames = new ArrayList<Http2DataFrame>();

		Integer streamId = frame.getStreamID();

		// For the connection window, each pending stream in turn takes min(connection, stream,
		// remaining). Earlier streams can use up the connection window, and later ones then get 0
		// and are skipped.
		if (isConnectionWindowUpdate(streamId)) {
			updateConnectionWindow(frame.getWindowUpdateIncrement());

			for (Integer pendingStreamId : pendingOutputStreams) {
				Http2Stream stream = streams.get(pendingStreamId);

				long allowedBytes = getAndUpdateWindowSize(stream, stream.getDataPayloadLength());
				if (allowedBytes == 0) {
					continue;
				}

				List<Http2DataFrame> dataFramesToAdd = stream.sendData(allowedBytes);

				if (isStreamEnded(dataFramesToAdd)) {
					pendingOutputStreams.remove(stream.getStreamID());
				}

				frames.addAll(dataFramesToAdd);
			}

		} else {

			Http2Stream stream = streams.get(streamId);
			if (stream == null) {
				return frames;
			}

			stream.updateOutputWindowSize(frame.getWindowUpdateIncrement());

			// A stream-level update only moves data when that stream has a stalled response
			// queued.
			if (pendingOutputStreams.contains(streamId)) {

				long allowedBytesToSend = getAndUpdateWindowSize(stream, stream.getDataPayloadLength());
				if (allowedBytesToSend == 0) {

					return Collections.emptyList();
				}

				frames = stream.sendData(allowedBytesToSend);

				if (isStreamEnded(frames)) {

					pendingOutputStreams.remove(streamId);
				}
			}
		}

		return frames;

	}

	/**
	 * An empty list counts as not ended, so the stream stays pending.
	 */
	private static boolean isStreamEnded(List<? extends Http2Frame> frames) {
		return !frames.isEmpty() && frames.get(frames.size() - 1).isEndStream();
	}

	private static boolean isConnectionWindowUpdate(int streamId) {
		return streamId == 0;
	}

	/**
	 * Raises the connection output window and throws error code 3 once the total passes
	 * Integer.MAX_VALUE.
	 */
	public long updateConnectionWindow(int increment) throws ConnectionErrorException {

		long updated = connectionOutputWindow.addAndGet(increment);
		if (updated > Integer.MAX_VALUE) {
			// 3 = FLOW_CONTROL_ERROR
			throw new ConnectionErrorException(3,
					"connection flow control window overflow");
		}
		return updated;
	}

	/**
	 * Synchronized so two reservations cannot read the same windows. For example, connection 1000,
	 * stream 400 and request 10000 give 400, leaving connection 600 and stream 0. A result of 0 or
	 * less leaves both windows untouched.
	 */
	private synchronized long getAndUpdateWindowSize(Http2Stream stream, long requestedBytes) {

		long connectionWindow = connectionOutputWindow.get();
		long streamWindow = stream.getOutputWindowSize();

		long allowedBytes = Math.min(Math.min(connectionWindow, streamWindow),
				requestedBytes);

		try {
			if (allowedBytes > 0) {
				connectionOutputWindow.addAndGet(allowedBytes * -1);
				stream.updateOutputWindowSize(allowedBytes * -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return allowedBytes;
	}

	/**
	 * Only logs the queued stalled streams when tracing is on; no stream state is changed.
	 */
	public void close() {
		if (traceLogging) {
			if (pendingOutputStreams.size() > 0) {
				for (Integer streamId : pendingOutputStreams) {
					WMSLoggerFactory.getLogger(CLASS).info(
							"Outstanding stalled stream found when closing HTTP2Connection: "
									+ streams.get(streamId));
				}
			} else {
				WMSLoggerFactory.getLogger(CLASS).info(
						"NO outstanding stalled streams found when closing HTTP2Connection");
			}
		}

	}

}
