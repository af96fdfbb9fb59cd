/*
 * Prints what the agent records as one handler answers three MINA callbacks twice, first as a
 * server and then as a client. main builds a single EchoHandler and DummySession and passes both
 * to run twice. Between the rounds it gives the session a socket connector as its service and a
 * peer address, and that is the only difference between the rounds. run starts a fresh traced
 * action on the calling thread before each callback, so each callback's reports land in an action
 * of their own.
 */
package example;

import com.tingyun.api.agent.Tingyun;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * Does the agent's part: drives a user's handler, woven with the template, through MINA's DummySession
 * on the server side and then on the client side. The agent stand-in prints each report.
 */
public class HandlerExample {

    /** A user's handler: the template runs first, where the weaver splices it in, then its own work. */
    public static class EchoHandler extends IoHandlerAdapter {
        @Override
        public void messageReceived(IoSession session, Object message) throws Exception {
            super.messageReceived(session, message);
            System.out.println("EchoHandler received " + message);
        }

        @Override
        public void messageSent(IoSession session, Object message) throws Exception {
            super.messageSent(session, message);
            System.out.println("EchoHandler sent " + message);
        }

        @Override
        public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
            super.exceptionCaught(session, cause);
            System.out.println("EchoHandler caught " + cause);
        }
    }

    public static void main(String[] args) throws Exception {
        EchoHandler handler = new EchoHandler();
        DummySession session = new DummySession();
        System.out.println("-- server side: the session's service is an IoAcceptor");
        run(handler, session);

        NioSocketConnector connector = new NioSocketConnector();
        try {
            // The connector only serves as the session's service and is never connected; the
            // finally block disposes it even if a callback throws.
            session.setService(connector);
            session.setRemoteAddress(new InetSocketAddress("localhost", 9123));
            System.out.println("-- client side: peer " + session.getRemoteAddress());
            run(handler, session);
        } finally {
            connector.dispose();
        }
    }

    private static void run(EchoHandler handler, IoSession session) throws Exception {
        // Starting an action replaces the thread's current one, so the next callback does not add
        // to the previous callback's reports.
        Tingyun.getAgent().startAction(true);
        handler.messageReceived(session, "ping");
        Tingyun.getAgent().startAction(true);
        handler.messageSent(session, "pong");
        Tingyun.getAgent().startAction(true);
        handler.exceptionCaught(session, new IOException("connection reset"));
    }
}
