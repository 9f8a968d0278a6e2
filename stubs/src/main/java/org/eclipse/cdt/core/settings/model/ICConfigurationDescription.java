/* Stand-in for Eclipse CDT: a build configuration of a project description. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.runtime.CoreException;

public interface ICConfigurationDescription extends ICResourceDescription {

	String getId();

	String getName();

	ICStorageElement getStorage(String id, boolean create) throws CoreException;

	ICProjectDescription getProjectDescription();
}
