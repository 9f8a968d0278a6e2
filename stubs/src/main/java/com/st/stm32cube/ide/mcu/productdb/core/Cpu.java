/* Stand-in for STM32CubeIDE's product database: a CPU of an MCU and its cores. */
package com.st.stm32cube.ide.mcu.productdb.core;

import java.util.ArrayList;
import java.util.List;

public class Cpu {

	private final String fId;
	private final List<Core> fCores = new ArrayList<>();

	public Cpu(String id) {
		fId = id;
	}

	public String getId() {
		return fId;
	}

	public List<Core> getCores() {
		return fCores;
	}

	public Core getCore(String id) {
		return fCores.stream().filter(core -> core.getId().equals(id)).findFirst().orElse(null);
	}
}
