/* Stand-in for STM32CubeIDE's tool-chain: the ids of the build options that hold the target. */
package com.st.stm32cube.ide.mcu.toolchain;

public interface IToolChainInfo {

	String getBuildOptionMcuId();

	String getBuildOptionCpuId();

	String getBuildOptionCoreId();
}
