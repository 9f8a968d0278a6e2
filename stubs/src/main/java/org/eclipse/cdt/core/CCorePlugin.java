/* Stand-in for Eclipse CDT's core plug-in: creates projects and hands the build environment, which is this process's environment. */
package org.eclipse.cdt.core;

import java.util.Map;

import org.eclipse.cdt.core.envvar.IContributedEnvironment;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.envvar.IEnvironmentVariableManager;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class CCorePlugin implements IEnvironmentVariableManager, IContributedEnvironment {

	private static final CCorePlugin fDefault = new CCorePlugin();

	private record Variable(String getName, String getValue) implements IEnvironmentVariable {
	}

	public static CCorePlugin getDefault() {
		return fDefault;
	}

	/**
	 * Creates and opens the project in the workspace.
	 */
	public IProject createCProject(IProjectDescription description, IProject projectHandle, IProgressMonitor monitor, String bsId) throws CoreException {
		// Unlike CDT, which creates and opens the project only when needed, adds the C nature and
		// sets up a description for bsId, this stub always creates and then opens it, and ignores
		// bsId.
		projectHandle.create(description, monitor);
		projectHandle.open(monitor);
		return projectHandle;
	}

	public IEnvironmentVariableManager getBuildEnvironmentManager() {
		return this;
	}

	@Override
	public IContributedEnvironment getContributedEnvironment() {
		return this;
	}

	@Override
	public IEnvironmentVariable[] getVariables(ICConfigurationDescription cfg, boolean resolveMacros) {
		Map<String, String> env = System.getenv();
		return env.keySet().stream().map(name -> new Variable(name, env.get(name))).toArray(IEnvironmentVariable[]::new);
	}

	@Override
	public IEnvironmentVariable getVariable(String name, ICConfigurationDescription cfg) {
		String value = System.getenv(name);
		return (value == null) ? null : new Variable(name, value);
	}
}
