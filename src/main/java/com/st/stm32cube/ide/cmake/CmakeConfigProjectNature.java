package com.st.stm32cube.ide.cmake;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The nature of the projects set up for CMake.
 * CMakeUtils sets the CMake configure builder itself, so the nature adds nothing.
 */
public class CmakeConfigProjectNature implements IProjectNature {

	private IProject fProject;

	@Override
	public void configure() {
	}

	@Override
	public void deconfigure() {
	}

	@Override
	public IProject getProject() {
		return fProject;
	}

	@Override
	public void setProject(IProject project) {
		fProject = project;
	}
}
