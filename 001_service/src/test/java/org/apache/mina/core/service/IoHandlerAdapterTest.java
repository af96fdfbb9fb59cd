/*
 * Checks what the agent records when EchoHandler's three callbacks run on a DummySession, first as
 * a server session and then, after clientSide, as a client one. Each test starts a traced or
 * untraced action and holds on to its report list. It then runs callbacks and compares that list,
 * which fills while the callbacks run. JUnit makes a new instance for each test, so handler and
 * session start fresh, and any connector made by clientSide is disposed afterwards.
 */
package org.apache.mina.core.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.tingyun.api.agent.Tingyun;

import example.HandlerExample.EchoHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.List;

import org.apache.mina.core.session.DummySession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.apache.mina.transport.vmpipe.VmPipeAddress;
import org.junit.After;
import org.junit.Test;

public class IoHandlerAdapterTest {
    private final EchoHandler handler = new EchoHandler();
    private final DummySession session = new DummySession();
    private NioSocketConnector connector;

    @After
    public void disposeConnector() {
        // Null in tests that stay on the server side.
        if (connector != null) {
            connector.dispose();
        }
    }

    /**
     * Turns the session into a client one by giving it a socket connector as its service and the
     * peer as its remote address.
     */
    private void clientSide(SocketAddress peer) {
        connector = new NioSocketConnector();
        session.setService(connector);
        session.setRemoteAddress(peer);
    }

    /**
     * The list is taken before the callback and still fills, because getReports hands back the
     * action's own list.
     */
    private List<String> received() throws Exception {
        List<String> reports = Tingyun.getAgent().startAction(true).getReports();
        handler.messageReceived(session, "ping");
        return reports;
    }

    @Test
    public void serverReceiveNamesMetricAndAction() throws Exception {
        assertEquals(asList("metric Mina/Server/EchoHandler.messageReceived",
                "action FRAMEWORK_LOW MinaServer/EchoHandler.messageReceived"), received());
    }

    @Test
    public void clientReceiveReportsExternalCallOnlyToInetPeer() throws Exception {
        clientSide(new InetSocketAddress("localhost", 9123));
        assertEquals(asList("external Mina mina localhost:9123 EchoHandler",
                "action FRAMEWORK_LOW MinaServer/EchoHandler.messageReceived"), received());

        // A VmPipeAddress is not an InetSocketAddress, and the expected reports drop the external
        // call, leaving only the action name.
        session.setRemoteAddress(new VmPipeAddress(1));
        assertEquals(asList("action FRAMEWORK_LOW MinaServer/EchoHandler.messageReceived"), received());
    }

    @Test
    public void sentIsNamedAtServletNamePriority() throws Exception {
        // One action covers all four calls, so the server-side pair and the client-side pair
        // follow each other in order.
        List<String> reports = Tingyun.getAgent().startAction(true).getReports();
        handler.messageSent(session, "pong");
        clientSide(new InetSocketAddress("localhost", 9123));
        handler.messageSent(session, "pong");
        assertEquals(asList("metric Mina/Server/EchoHandler.messageSent",
                "action SERVLET_NAME MinaServer/EchoHandler.messageSent",
                "external Mina mina localhost:9123 EchoHandler",
                "action SERVLET_NAME MinaServer/EchoHandler.messageSent"), reports);
    }

    @Test
    public void caughtExceptionIsNoticedUnlessNull() throws Exception {
        List<String> reports = Tingyun.getAgent().startAction(true).getReports();
        // A null cause must add nothing; only the IOException's toString becomes an error report.
        handler.exceptionCaught(session, null);
        handler.exceptionCaught(session, new IOException("reset"));
        assertEquals(asList("error java.io.IOException: reset"), reports);
    }

    @Test
    public void agentFailuresOnlyLogAtDebug() throws Exception {
        // An untraced action has no traced method, so each callback is expected to log a debug
        // line instead of reporting.
        List<String> reports = Tingyun.getAgent().startAction(false).getReports();
        handler.messageReceived(session, "ping");
        handler.messageSent(session, "pong");
        assertEquals(Collections.nCopies(2, "debug Unable to dispatch mina. No tracer."), reports);

        reports = Tingyun.getAgent().startAction(true).getReports();
        // A session whose getService throws must not pass the exception on to the caller; its
        // message is expected in a debug line.
        handler.messageReceived(new DummySession() {
            @Override
            public IoService getService() {
                throw new IllegalStateException("disposed");
            }
        }, "ping");
        assertEquals(asList("debug Mina: messageReceived error: disposed"), reports);
    }
}
