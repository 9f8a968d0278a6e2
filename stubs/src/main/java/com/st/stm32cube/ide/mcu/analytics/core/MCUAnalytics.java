/* Stand-in for STM32CubeIDE's analytics service, which is not rebuilt: it records and sends nothing. */
package com.st.stm32cube.ide.mcu.analytics.core;

import org.eclipse.core.resources.IProject;

public class MCUAnalytics {

	public static void registerEvent(IProject project, String event) {
	}

	public static void registerData(IProject project, String event, String data) {
	}

	public static void sendAnalyticsData() {
	}
}
