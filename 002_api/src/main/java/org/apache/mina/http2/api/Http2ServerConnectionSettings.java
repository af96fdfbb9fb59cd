/*
 * The server's model stays the same object for the connection's whole life, while each client
 * update replaces the whole model. The field is volatile so that other threads read the newest
 * model, and models have only final fields.
 */
package org.apache.mina.http2.api;

/** The SETTINGS in force on a server's connection: the client's, and the server's own. */
public class Http2ServerConnectionSettings {

	private volatile Http2SettingsModel clientSettings = new Http2SettingsModel();
	private final Http2SettingsModel serverSettings = new Http2SettingsModel();

	public Http2SettingsModel getClientSettings() {
		return clientSettings;
	}

	public Http2SettingsModel getServerSettings() {
		return serverSettings;
	}

	/** Puts the client's new SETTINGS in place of the old ones, which stay as they were. */
	public void updateClientSettings(Http2SettingsModel settings) {
		clientSettings = settings;
	}
}
