/* Stand-in for Eclipse CDT's managed build: a tool-chain and its options. */
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain {

	String getId();

	IOption getOptionBySuperClassId(String id);
}
