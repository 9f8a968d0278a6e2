package com.st.stm32cube.ide.cmake.wizards.templates;

import java.util.Map;

import org.eclipse.core.resources.IProject;

public interface ITemplateGenerator {

	/**
	 * Generate the templates in the project
	 * @param project the project
	 * @param toolchainId the toolchain id
	 * @param projectTypeId the project type id
	 * @param tsOptions the build options, holding the MCU, CPU and core ids
	 * @return the generation result
	 */
	public abstract boolean generate(IProject project, String toolchainId, String projectTypeId, Map<String, String> tsOptions);

}
