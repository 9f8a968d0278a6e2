/* Stand-in for STM32CubeIDE's linker script generator: what a linker script is made for. */
package com.st.stm32cube.ide.mcu.linker.core.engine;

public interface IMxULinkScriptInputs {

	void setAllInRam(boolean allInRam);
}
