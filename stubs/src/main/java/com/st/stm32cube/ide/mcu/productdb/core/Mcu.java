/* Stand-in for STM32CubeIDE's product database: an MCU and its CPUs. */
package com.st.stm32cube.ide.mcu.productdb.core;

import java.util.ArrayList;
import java.util.List;

public class Mcu {

	private final String fRefName;
	private final String fName;
	private final List<Cpu> fCpus = new ArrayList<>();

	public Mcu(String refName, String name) {
		fRefName = refName;
		fName = name;
	}

	public String getRefName() {
		return fRefName;
	}

	public String getName() {
		return fName;
	}

	public List<Cpu> getCpus() {
		return fCpus;
	}

	public Cpu getCpu(String id) {
		return fCpus.stream().filter(cpu -> cpu.getId().equals(id)).findFirst().orElse(null);
	}
}
