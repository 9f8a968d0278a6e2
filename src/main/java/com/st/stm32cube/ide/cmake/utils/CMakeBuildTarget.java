/*
 * Pairs a build target name with its command, both set once at construction and returned as given.
 */
package com.st.stm32cube.ide.cmake.utils;

public class CMakeBuildTarget {
	private String fName;
	private String fCommand;

	public CMakeBuildTarget(String name, String command) {
		fName = name;
		fCommand = command;
	}

	public String getName() {
		return fName;
	}

	public String getCommand() {
		return fCommand;
	}

}
