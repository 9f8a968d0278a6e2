/* Stand-in for Eclipse CDT's managed build: the builder settings of a configuration. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

public interface IBuilder {

	void setManagedBuildOn(boolean on);

	void setBuildPath(String path);

	void setUseDefaultBuildArgsOnly(boolean on);

	void setArguments(String args);

	void setIncrementalBuildTarget(String target);

	void setCleanBuildTarget(String target);

	/**
	 * @return the build path, its variables resolved
	 */
	IPath getBuildLocation();
}
