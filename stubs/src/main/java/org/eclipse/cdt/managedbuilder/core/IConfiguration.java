/* Stand-in for Eclipse CDT's managed build: a build configuration. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

public interface IConfiguration {

	String getId();

	String getName();

	IResource getOwner();

	IBuilder getBuilder();

	IToolChain getToolChain();
}
