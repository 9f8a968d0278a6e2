/* Stand-in for STM32CubeIDE's project creation utilities. */
package com.st.stm32cube.common.projectcreation.core;

import java.util.Arrays;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;

public class ProjectUtilities {

	/**
	 * Adds the nature to the project's description.
	 */
	public static void setProjectNature(IProject project, String natureId) throws CoreException {
		IProjectDescription description = project.getDescription();
		if (!Arrays.asList(description.getNatureIds()).contains(natureId)) {
			description.setNatureIds(Stream.concat(Arrays.stream(description.getNatureIds()), Stream.of(natureId)).toArray(String[]::new));
			project.setDescription(description, null);
		}
	}
}
