package com.st.stm32cube.ide.cmake.wizards.templates;

import java.util.Map;

import org.eclipse.core.resources.IProject;

public class CubeProgExtLoaderGenerator extends AbstractTemplateGenerator {

	@Override
	public boolean generate(IProject project, String toolchainId, String projectTypeId, Map<String, String> tsOptions) {

		// No files are generated for this template yet

		return false;
	}

}
