/* Stand-in for STM32CubeIDE's product database: a core of a CPU, with the flash and RAM it runs from. */
package com.st.stm32cube.ide.mcu.productdb.core;

public class Core {

	private final String fId;
	private final String fCpuCore;
	private final Fpu fFpu;
	private final long[] fMemory;

	/**
	 * @param memory flash origin and size, RAM origin and size
	 */
	public Core(String id, String cpuCore, FpuCoreEnum fpu, long[] memory) {
		fId = id;
		fCpuCore = cpuCore;
		fFpu = new Fpu(fpu);
		fMemory = memory;
	}

	public String getId() {
		return fId;
	}

	/**
	 * @return the core, named as GCC's -mcpu
	 */
	public String getCpuCore() {
		return fCpuCore;
	}

	public Fpu getFpu() {
		return fFpu;
	}

	public long getFlashOrigin() {
		return fMemory[0];
	}

	public long getFlashSize() {
		return fMemory[1];
	}

	public long getRamOrigin() {
		return fMemory[2];
	}

	public long getRamSize() {
		return fMemory[3];
	}
}
