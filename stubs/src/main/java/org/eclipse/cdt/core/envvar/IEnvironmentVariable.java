/* Stand-in for Eclipse CDT: an environment variable of a build. */
package org.eclipse.cdt.core.envvar;

public interface IEnvironmentVariable {

	String getName();

	String getValue();
}
