/*
 * Walks one server-side connection through the stream manager. A request opens stream 1, and its
 * 100000-byte response stalls on the 65535-byte windows until two WINDOW_UPDATEs release the rest.
 * A push then reserves a stream, and a GOAWAY ends the connection. Each step prints the frames it
 * produces.
 */
package example;

import com.wowza.wms.server.Http2ResponseMessage;

import java.util.List;

import org.apache.mina.http2.api.Http2DataFrame;
import org.apache.mina.http2.api.Http2Frame;
import org.apache.mina.http2.api.Http2GoAwayFrame;
import org.apache.mina.http2.api.Http2HeadersFrame;
import org.apache.mina.http2.api.Http2PushPromiseFrame;
import org.apache.mina.http2.api.Http2StreamManager;
import org.apache.mina.http2.api.Http2WindowUpdateFrame;

/** Does the server's part for one connection: feeds its stream manager frames and prints the frames it gets back. */
public class StreamManagerExample {

	public static void main(String[] args) throws Exception {
		Http2StreamManager manager = new Http2StreamManager(true);

		// HEADERS of a GET request (HPACK static table entry 2, :method GET), ending the client's side
		manager.createStream(new Http2HeadersFrame(1, true, true, new byte[] { (byte) 0x82 }));
		System.out.println("HEADERS in: stream 1 is " + manager.getStreamState(1));

		System.out.println("response of 100000 bytes, windows of 65535:");
		// With the default windows, 65535 bytes go out now: HEADERS, then DATA frames of 16384,
		// 16384, 16384 and 16383 bytes, since 16384 is the largest frame allowed.
		print(manager.onSendResponse(new Http2ResponseMessage(1, new byte[100000])));
		System.out.println("WINDOW_UPDATE in, stream 1 +40000:");
		// Stream 1's window grows to 40000, but the connection window is still 0, so nothing is
		// expected to print.
		print(manager.onWindowUpdate(new Http2WindowUpdateFrame(1, 40000)));
		System.out.println("WINDOW_UPDATE in, connection +65535:");
		// Now min(40000, 65535, 34465 left) = 34465 bytes go out as 16384, 16384 and 1697, the
		// last with END_STREAM.
		print(manager.onWindowUpdate(new Http2WindowUpdateFrame(0, 65535)));

		int pushed = manager.createStream(new Http2PushPromiseFrame(1));
		System.out.println("PUSH_PROMISE out: stream " + pushed + " is " + manager.getStreamState(pushed));

		Http2GoAwayFrame goAway = manager.createConnectionError(0, "shutting down");
		System.out.println("GOAWAY out: stream " + goAway.getStreamID() + ", error " + goAway.getErrorCode()
				+ ", last stream " + goAway.getLastStreamID() + ", debug data \"" + new String(goAway.getData()) + "\"");
		manager.close();
	}

	private static void print(List<? extends Http2Frame> frames) {
		for (Http2Frame frame : frames) {
			boolean data = frame instanceof Http2DataFrame;
			int length = data ? ((Http2DataFrame) frame).getData().length
					: ((Http2HeadersFrame) frame).getHeaderBlockFragment().length;
			System.out.println("  " + (data ? "DATA" : "HEADERS") + " out: stream " + frame.getStreamID() + ", "
					+ length + " bytes" + (frame.isEndStream() ? ", END_STREAM" : ""));
		}
	}
}
