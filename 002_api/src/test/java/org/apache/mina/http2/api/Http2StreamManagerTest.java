/*
 * Drives one server-side stream manager per test with HEADERS, CONTINUATION, PUSH_PROMISE,
 * WINDOW_UPDATE and settings, and checks stream states, returned frames and window sizes. open,
 * send and windowUpdate wrap the manager's calls, and sent folds a frame list into one number.
 * Calling updateWindow(id, 0) reads a window without changing it.
 */
package org.apache.mina.http2.api;

import static org.apache.mina.http2.api.Http2Stream.StreamState.*;
import static org.junit.Assert.*;

import com.wowza.wms.server.Http2ResponseMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.mina.http2.impl.ConnectionErrorException;
import org.apache.mina.http2.impl.StreamErrorException;
import org.junit.Test;

public class Http2StreamManagerTest {

	private final Http2StreamManager manager = new Http2StreamManager(true);

	private boolean open(int streamID) {
		// Both endStream and endHeaders are set, so the request ends with its headers and the
		// stream is at once half-closed on the remote side.
		return manager.createStream(new Http2HeadersFrame(streamID, true, true, new byte[0]));
	}

	private List<Http2Frame> send(int streamID, int bodyLength) {
		return manager.onSendResponse(new Http2ResponseMessage(streamID, new byte[bodyLength]));
	}

	private List<Http2DataFrame> windowUpdate(int streamID, int increment) throws Exception {
		return manager.onWindowUpdate(new Http2WindowUpdateFrame(streamID, increment));
	}

	/** The bytes of DATA the frames carry; -1 when the last one does not end the stream. */
	private static int sent(List<? extends Http2Frame> frames) {
		int length = 0;
		for (Http2Frame frame : frames) {
			length += frame instanceof Http2DataFrame ? ((Http2DataFrame) frame).getData().length : 0;
		}
		// The list must not be empty, and HEADERS frames count 0. For example, HEADERS plus 40000
		// bytes that end the stream give 40000, while 25535 bytes that stop short give -25535.
		return frames.get(frames.size() - 1).isEndStream() ? length : -length;
	}

	@Test
	public void headersOpenStreamsAndContinuationsCompleteTheBlock() {
		open(1);
		assertEquals(HALF_CLOSED_REMOTE, manager.getStreamState(1));
		// This frame has END_STREAM but not END_HEADERS, so the stream is expected to stay OPEN
		// until the block's last CONTINUATION arrives.
		manager.createStream(new Http2HeadersFrame(3, true, false, new byte[] { 1 }));
		assertEquals(OPEN, manager.getStreamState(3));
		assertNull(manager.onContinuationFrame(new Http2ContinuationFrame(3, false, new byte[] { 2 })));
		Http2HeadersFrame headers = manager.onContinuationFrame(new Http2ContinuationFrame(3, true, new byte[] { 3 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, headers.getHeaderBlockFragment());
		assertTrue(headers.isEndHeaders());
		assertEquals(HALF_CLOSED_REMOTE, manager.getStreamState(3));
		// a request with a body stays open after its header block
		manager.createStream(new Http2HeadersFrame(5, false, true, new byte[0]));
		assertEquals(OPEN, manager.getStreamState(5));
		manager.createStream(new Http2HeadersFrame(7, false, false, new byte[0]));
		manager.onContinuationFrame(new Http2ContinuationFrame(7, true, new byte[0]));
		assertEquals(OPEN, manager.getStreamState(7));
	}

	@Test
	public void pushPromisesReserveEvenStreams() {
		for (int streamID = 2; streamID <= 6; streamID += 2) {
			assertEquals(streamID, manager.createStream(new Http2PushPromiseFrame(1)));
			assertEquals(RESERVED_LOCAL, manager.getStreamState(streamID));
		}
	}

	@Test
	public void streamStatesFollowIdsSeenAndClosed() throws Exception {
		open(5);
		manager.createStream(new Http2PushPromiseFrame(5));
		// 7 is above the highest ID seen and 4 is above the one pushed, so both are idle; 3 is
		// below 5 and was never used, so it is closed.
		assertEquals(IDLE, manager.getStreamState(7));
		assertEquals(IDLE, manager.getStreamState(4));
		assertEquals(CLOSED, manager.getStreamState(3));
		manager.closeStream(5);
		manager.closeStream(9);
		assertEquals(CLOSED, manager.getStreamState(5));
		assertEquals(CLOSED, manager.getStreamState(9));
		// a stream closed unseen still has flow-control windows
		manager.updateClientSettings(new Http2SettingsModel(70000, 16384, 4096));
		manager.updateWindow(9, 1);
	}

	@Test
	public void responseSendsHeadersThenDataUpToTheSmallerWindow() throws Exception {
		open(1);
		open(3);
		List<Http2Frame> frames = send(1, 40000);
		assertTrue(frames.get(0) instanceof Http2HeadersFrame);
		assertEquals(40000, sent(frames));
		// Stream 1 used 40000 of its 65535, leaving 25535, and the connection window is also down
		// to 25535, which caps stream 3's 40000 bytes.
		assertEquals(25535, manager.updateWindow(1, 0));
		assertEquals(-25535, sent(send(3, 40000)));
		assertEquals(0, manager.updateConnectionWindow(0));
		assertEquals(40000, manager.updateWindow(3, 0));
		// Stream 11 was never opened, and its expected window is 0 even after an increment of 5.
		assertEquals(0, manager.updateWindow(11, 5));
	}

	@Test
	public void windowUpdatesResumeStalledStreams() throws Exception {
		open(1);
		open(3);
		assertEquals(-65535, sent(send(1, 100000)));
		assertTrue(windowUpdate(0, 40000).isEmpty());
		// Stream 1 now has 50000 and the connection 40000, so all 34465 remaining bytes fit and
		// end the stream, leaving the connection 5535.
		assertEquals(34465, sent(windowUpdate(1, 50000)));
		// The connection's 5535 caps stream 3, leaving 4465 of its 10000 bytes stalled and the
		// connection window at 0.
		assertEquals(-5535, sent(send(3, 10000)));
		// a response sent while the connection window is 0 goes out with the next WINDOW_UPDATE
		open(5);
		assertEquals(1, send(5, 100).size());
		// The 10000 added cover stream 3's 4465 bytes and stream 5's 100, and both streams end:
		// 4565 bytes in all.
		assertEquals(4565, sent(windowUpdate(0, 10000)));

		try {
			// The 5435 left on the connection plus Integer.MAX_VALUE exceeds an int, which must
			// raise a connection error with code 3, FLOW_CONTROL_ERROR.
			windowUpdate(0, Integer.MAX_VALUE);
			fail();
		} catch (ConnectionErrorException e) {
			assertEquals(3, e.getErrorCode());
		}
		try {
			// Stream 1 kept 15535 of its window, so the same increment must raise a stream error
			// instead.
			windowUpdate(1, Integer.MAX_VALUE);
			fail();
		} catch (StreamErrorException e) {
			assertEquals(3, e.getErrorCode());
		}
	}

	@Test
	public void clientSettingsMoveWindowsAndApplyToNewStreams() throws Exception {
		open(1);
		manager.updateClientSettings(new Http2SettingsModel(100, 10, 4096));
		// The initial window drops from 65535 to 100, and stream 1, which sent nothing, is
		// expected to have 100.
		assertEquals(100, manager.updateWindow(1, 0));
		open(3);
		List<Http2Frame> frames = send(3, 1000);
		// A new stream starts with the 100-byte window, which goes out as ten 10-byte DATA frames
		// after the HEADERS.
		assertEquals(11, frames.size());
		assertEquals(-100, sent(frames));
	}

	@Test
	public void connectionErrorRefusesLaterStreams() {
		open(3);
		Http2GoAwayFrame goAway = manager.createConnectionError(2, "bad frame");
		assertEquals(0, goAway.getStreamID());
		assertEquals(2, goAway.getErrorCode());
		// GOAWAY goes on stream 0 and names 3, the highest stream the client opened.
		assertEquals(3, goAway.getLastStreamID());
		assertEquals("bad frame", new String(goAway.getData()));
		assertFalse(open(5));
	}

	@Test
	public void closeLogsEachStalledStreamOrThatThereIsNone() {
		final List<String> logged = new ArrayList<String>();
		Logger logger = Logger.getLogger(Http2StreamManager.class.getName());
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		logger.addHandler(handler);
		manager.close();
		open(1);
		// 70000 bytes exceed the 65535-byte windows, so 4465 stay stalled for the second close to
		// log.
		send(1, 70000);
		manager.close();
		logger.removeHandler(handler);
		assertTrue(logged.get(0).startsWith("NO outstanding stalled streams"));
		assertTrue(logged.get(1).contains("streamId=1,"));
		assertEquals(2, logged.size());
	}
}
