/* Stand-in for Eclipse CDT's managed build: a project type declared in the build definitions. */
package org.eclipse.cdt.managedbuilder.core;

public interface IProjectType {
}
