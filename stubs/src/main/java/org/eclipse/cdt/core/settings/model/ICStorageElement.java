/* Stand-in for Eclipse CDT: an element of a configuration's settings storage. */
package org.eclipse.cdt.core.settings.model;

public interface ICStorageElement {

	ICStorageElement[] getChildrenByName(String name);

	ICStorageElement createChild(String name);

	String getValue();

	void setValue(String value);
}
