/* Stand-in for the media server's logger factory: hands on to java.util.logging. */
package com.wowza.wms.logging;

import java.util.logging.Logger;

/**
 * Loggers are named by the class's full name, and the tests rely on this.
 */
public final class WMSLoggerFactory {

	public static Logger getLogger(Class<?> forClass) {
		return Logger.getLogger(forClass.getName());
	}
}
