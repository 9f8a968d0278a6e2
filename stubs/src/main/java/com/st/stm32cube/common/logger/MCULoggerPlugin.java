/* Stand-in for STM32CubeIDE's logger: logs to the Eclipse log under the given plug-in id. */
package com.st.stm32cube.common.logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class MCULoggerPlugin {

	public static void logException(String pluginId, Throwable exception, String message) {
		Platform.getLog(MCULoggerPlugin.class).log(new Status(IStatus.ERROR, pluginId, message, exception));
	}

	public static void logErrorMessage(String pluginId, String message) {
		Platform.getLog(MCULoggerPlugin.class).log(new Status(IStatus.ERROR, pluginId, message));
	}
}
