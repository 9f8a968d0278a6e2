/* Stand-in for Eclipse CDT's managed build: the configurations of a project. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedProject {

	IConfiguration[] getConfigurations();
}
