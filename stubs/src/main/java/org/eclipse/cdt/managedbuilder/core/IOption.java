/* Stand-in for Eclipse CDT's managed build: an option of a tool-chain. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {

	String getValue();
}
