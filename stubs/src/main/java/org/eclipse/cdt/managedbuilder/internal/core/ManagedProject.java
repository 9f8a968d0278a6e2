/* Stand-in for Eclipse CDT's managed build: a project's configurations. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.core.resources.IProject;

public class ManagedProject implements IManagedProject {

	private final IProject fOwner;
	private final List<IConfiguration> fConfigurations = new ArrayList<>();

	/**
	 * projectType is ignored here, while CDT's managed project keeps it as its project type.
	 */
	public ManagedProject(IProject owner, IProjectType projectType) {
		fOwner = owner;
	}

	IProject getOwner() {
		return fOwner;
	}

	void addConfiguration(IConfiguration configuration) {
		fConfigurations.add(configuration);
	}

	@Override
	public IConfiguration[] getConfigurations() {
		return fConfigurations.toArray(new IConfiguration[0]);
	}
}
