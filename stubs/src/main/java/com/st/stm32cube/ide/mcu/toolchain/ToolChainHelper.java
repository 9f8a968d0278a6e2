/* Stand-in for STM32CubeIDE's tool-chain helper: the MCU tool-chain declared in the stand-in's plugin.xml. */
package com.st.stm32cube.ide.mcu.toolchain;

public class ToolChainHelper {

	private record ToolChainInfo(String getBuildOptionMcuId, String getBuildOptionCpuId, String getBuildOptionCoreId) implements IToolChainInfo {
	}

	private static final IToolChainInfo fDefault = new ToolChainInfo(
			"com.st.stm32cube.ide.mcu.gnu.managedbuild.option.target_mcu", //$NON-NLS-1$
			"com.st.stm32cube.ide.mcu.gnu.managedbuild.option.target_cpuid", //$NON-NLS-1$
			"com.st.stm32cube.ide.mcu.gnu.managedbuild.option.target_coreid"); //$NON-NLS-1$

	public static IToolChainInfo getDefaultToolChain() {
		return fDefault;
	}
}
