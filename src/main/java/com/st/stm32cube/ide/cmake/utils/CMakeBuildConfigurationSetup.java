package com.st.stm32cube.ide.cmake.utils;

import java.util.Map;

/*
 * Information required to setup a CMake build configuration:
 *  - the configuration name
 *  - the build location
 *  - the "make arguments"
 *  - the "CMake options"
 *  - the "tool options" map
 */
public class CMakeBuildConfigurationSetup {
	private String fConfigurationName;
	private String fBuildLocation;
	private String fMakeArguments;
	private CMakeOptions fCmakeOptions;
	private Map<String, String> fToolOptions;

	public CMakeBuildConfigurationSetup(String configurationName, String buildLocation,
			String makeArguments, CMakeOptions cmakeOptions, Map<String, String> toolOptions) {
		fConfigurationName = configurationName;
		fBuildLocation = buildLocation;
		fMakeArguments = makeArguments;
		fCmakeOptions = cmakeOptions;
		fToolOptions = toolOptions;
	}

	public String getConfigurationName() {
		return fConfigurationName;
	}

	public String getBuildLocation() {
		return fBuildLocation;
	}

	public String getMakeArguments() {
		return fMakeArguments;
	}

	public CMakeOptions getCmakeOptions() {
		return fCmakeOptions;
	}

	public Map<String, String> getToolOptions() {
		return fToolOptions;
	}
}
