/* Stand-in for Eclipse CDT: the data behind a configuration description, given by its build system. */
package org.eclipse.cdt.core.settings.model.extension;

public abstract class CConfigurationData {

	public abstract String getId();

	public abstract String getName();
}
