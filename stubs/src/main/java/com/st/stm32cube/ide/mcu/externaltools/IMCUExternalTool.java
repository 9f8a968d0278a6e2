/* Stand-in for STM32CubeIDE's external tools: an installed tool. */
package com.st.stm32cube.ide.mcu.externaltools;

public interface IMCUExternalTool {

	String getIdentifier();
}
