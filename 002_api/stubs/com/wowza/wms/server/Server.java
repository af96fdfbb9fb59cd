/*
 * Stand-in for the media server: only its setting to trace HTTP/2 connections, off unless the
 * system property wms.traceHttp2Connections is true.
 */
package com.wowza.wms.server;

/**
 * There is one shared instance. The property is read on every call, and Boolean.getBoolean ignores
 * case, so "TRUE" also turns tracing on.
 */
public final class Server {

	private static final Server INSTANCE = new Server();

	public static Server getInstance() {
		return INSTANCE;
	}

	public boolean traceHttp2Connections() {
		return Boolean.getBoolean("wms.traceHttp2Connections");
	}
}
