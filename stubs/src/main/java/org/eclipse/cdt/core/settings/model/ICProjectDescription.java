/* Stand-in for Eclipse CDT: the build settings of a project. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Declares only five of CDT's methods, lacking getActiveConfiguration and others.
 */
public interface ICProjectDescription {

	ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data) throws CoreException;

	ICConfigurationDescription[] getConfigurations();

	ICConfigurationDescription getDefaultSettingConfiguration();

	void setActiveConfiguration(ICConfigurationDescription cfg) throws CoreException;

	IProject getProject();
}
