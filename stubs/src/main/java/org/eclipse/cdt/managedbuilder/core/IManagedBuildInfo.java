/* Stand-in for Eclipse CDT's managed build: the build information of a project. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {

	void setManagedProject(IManagedProject project);

	IManagedProject getManagedProject();
}
