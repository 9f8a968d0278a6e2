/* Stand-in for Eclipse CDT: the variables that a configuration's environment holds. */
package org.eclipse.cdt.core.envvar;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

public interface IContributedEnvironment {

	IEnvironmentVariable getVariable(String name, ICConfigurationDescription cfg);
}
