/*
 * Stand-in for STM32CubeIDE's external tools: the installed OpenSTLinux SDKs are the sub-folders of the folder
 * named by the system property openstlinux.sdk.dir, or else the environment variable OPENSTLINUX_SDK_DIR.
 */
package com.st.stm32cube.ide.mcu.externaltools;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class MCUExternalToolsPlugin {

	public static List<IMCUExternalTool> getOpenSTLinuxSDKLocations() {
		String root = System.getProperty("openstlinux.sdk.dir", System.getenv("OPENSTLINUX_SDK_DIR")); //$NON-NLS-1$ //$NON-NLS-2$
		File[] sdks = (root == null) ? null : new File(root).listFiles(File::isDirectory);
		if (sdks == null) {
			return List.of();
		}
		return Arrays.stream(sdks).map(File::getName).sorted().map(name -> (IMCUExternalTool) () -> name).toList();
	}
}
