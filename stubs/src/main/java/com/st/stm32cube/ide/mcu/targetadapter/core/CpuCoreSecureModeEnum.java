/* Stand-in for STM32CubeIDE's target adapter: the security mode of a core. */
package com.st.stm32cube.ide.mcu.targetadapter.core;

public enum CpuCoreSecureModeEnum {
	NonSecure
}
