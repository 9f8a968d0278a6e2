/* Stand-in for STM32CubeIDE's product database: a board and its MCU. */
package com.st.stm32cube.ide.mcu.productdb.core;

public class Board {

	private final Mcu fMcu;

	public Board(String name, Mcu mcu) {
		fMcu = mcu;
	}

	public Mcu getMcu() {
		return fMcu;
	}
}
