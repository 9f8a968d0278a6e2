/* Stand-in for Eclipse CDT: the build environment of a configuration. */
package org.eclipse.cdt.core.envvar;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

public interface IEnvironmentVariableManager {

	IEnvironmentVariable[] getVariables(ICConfigurationDescription cfg, boolean resolveMacros);

	IContributedEnvironment getContributedEnvironment();
}
