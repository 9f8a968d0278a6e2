/* Stand-in for STM32CubeIDE's product database: the FPU of a core. */
package com.st.stm32cube.ide.mcu.productdb.core;

public class Fpu {

	private final FpuCoreEnum fFpuCore;

	Fpu(FpuCoreEnum fpuCore) {
		fFpuCore = fpuCore;
	}

	public FpuCoreEnum getFpuCore() {
		return fFpuCore;
	}
}
