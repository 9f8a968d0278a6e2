/* Stand-in for STM32CubeIDE's product database: the FPU of a core, named as GCC's -mfpu. */
package com.st.stm32cube.ide.mcu.productdb.core;

public enum FpuCoreEnum {
	None("none"), //$NON-NLS-1$
	FPV4_SP_D16("fpv4-sp-d16"), //$NON-NLS-1$
	FPV5_SP_D16("fpv5-sp-d16"), //$NON-NLS-1$
	FPV5_D16("fpv5-d16"); //$NON-NLS-1$

	private final String fGccName;

	FpuCoreEnum(String gccName) {
		fGccName = gccName;
	}

	@Override
	public String toString() {
		return fGccName;
	}
}
