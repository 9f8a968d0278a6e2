/* Stand-in for STM32CubeIDE's target adapter: a core in a security mode. */
package com.st.stm32cube.ide.mcu.targetadapter.core;

import com.st.stm32cube.ide.mcu.productdb.core.Core;

public class CpuCoreMode {

	private final Core fCore;

	public CpuCoreMode(Core core, CpuCoreSecureModeEnum mode) {
		fCore = core;
	}

	public Core getCore() {
		return fCore;
	}
}
