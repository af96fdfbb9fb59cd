/*
 * Hooks the received, sent and exception callbacks of a MINA handler so each one records tracing
 * data before handing control to Inspecter.callOriginal. The two message methods share one shape.
 * They fetch a traced method and label it as a server metric when the session's service is an
 * IoAcceptor. Otherwise they report an external call built from the remote host and port. They
 * then set an action name from the runtime subclass name. All tracing work sits inside a Throwable
 * catch, so failures are only logged at debug level.
 */
package org.apache.mina.core.service;

import com.tingyun.agent.proxy.ActionNamePriority;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Tingyun;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.TracedMethod;
import com.tingyun.api.agent.datastore.GenericParameters;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.core.session.IoSession;

@Inspect(type = MatchType.BaseClass)
public class IoHandlerAdapter {
    @Trace(dispatcher = true, actionType = "web")
    public void messageReceived(IoSession session, Object message) throws Exception {
        try {
            TracedMethod method = Tingyun.getTracedMethod();
            if (null == method) {
                AgentProxy.getAgent().getLogger().debug("Unable to dispatch mina. No tracer.");
                // 无 tracer ,不采集
            } else {
                // An IoAcceptor service marks the server side; a null service or any other kind
                // takes the client branch.
                if (session.getService() != null && session.getService() instanceof IoAcceptor) {
                    // server 端 
                    method.setMetricName("Mina", "Server", this.getClass().getSimpleName() + ".messageReceived");
                } else {
                    // The external report needs a host and port, so a remote address that is null
                    // or not an InetSocketAddress yields no report.
                    SocketAddress address = session.getRemoteAddress();
                    if (address != null && address instanceof InetSocketAddress) {
                        InetSocketAddress serverAddress = (InetSocketAddress) address;
                        // The runtime simple class name is used, so a subclass EchoHandler
                        // connected to port 9123 reports that host and port with uri EchoHandler.
                        method.reportAsExternal(GenericParameters.vendor("Mina").protocol("mina").instance(serverAddress.getHostName(), serverAddress.getPort()).uri(this.getClass().getSimpleName()).build());
                    }
                }
                // 类名 + 方法名
                AgentProxy.getAgent().getAction().setActionName(ActionNamePriority.FRAMEWORK_LOW,true, "MinaServer", this.getClass().getSimpleName() + ".messageReceived");
            }
        } catch (Throwable e) {
            Tingyun.getAgent().getLogger().debug(e, "Mina: messageReceived error: {}", e.getMessage());
        }
        // Placed after the catch so that a tracing failure never prevents this call.
        Inspecter.callOriginal();
    }


    @Trace(dispatcher = true, actionType = "web")
    public void messageSent(IoSession session, Object message) throws Exception {

        try {
            // Unlike messageReceived, the traced method here comes from the agent's current action
            // rather than Tingyun.getTracedMethod.
            TracedMethod method = AgentProxy.getAgent().getAction().getTracedMethod();
            if (null == method) {
                AgentProxy.getAgent().getLogger().debug("Unable to dispatch mina. No tracer.");
                // 无 tracer ,不采集
            } else {

                if (session.getService() != null && session.getService() instanceof IoAcceptor) {
                    // server 端 
                    method.setMetricName("Mina", "Server", this.getClass().getSimpleName() + ".messageSent");
                } else {
                    SocketAddress address = session.getRemoteAddress();
                    if (address != null && address instanceof InetSocketAddress) {
                        InetSocketAddress serverAddress = (InetSocketAddress) address;
                        method.reportAsExternal(GenericParameters.vendor("Mina").protocol("mina").instance(serverAddress.getHostName(), serverAddress.getPort()).uri(this.getClass().getSimpleName()).build());
                    }
                }
                // Uses SERVLET_NAME priority instead of FRAMEWORK_LOW, and runs on both branches,
                // so client sessions are also named under MinaServer.
                AgentProxy.getAgent().getAction().setActionName(ActionNamePriority.SERVLET_NAME,true, "MinaServer", this.getClass().getSimpleName() + ".messageSent");

            }
        } catch (Throwable e) {
            Tingyun.getAgent().getLogger().debug(e, "Mina: messageSent error: {}", e.getMessage());
        }
        Inspecter.callOriginal();
    }

    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        try {
            // A null cause is skipped so noticeError only receives a real throwable.
            if (cause != null) {
                Tingyun.noticeError(cause);
            }
        } catch (Throwable e) {
            Tingyun.getAgent().getLogger().debug(e, "Mina: exceptionCaught error: {}", e.getMessage());
        }
        Inspecter.callOriginal();
    }
}
