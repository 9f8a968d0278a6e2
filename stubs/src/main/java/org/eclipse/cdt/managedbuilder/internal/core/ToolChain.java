/* Stand-in for Eclipse CDT's managed build: a tool-chain as declared in the build definitions, or a configuration's own copy. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.runtime.IConfigurationElement;

public class ToolChain implements IToolChain {

	private final String fId;
	private final List<Option> fOptions;

	public static class Option implements IOption {
		private final String fSuperClassId;
		private String fValue;

		Option(String superClassId, String value) {
			fSuperClassId = superClassId;
			fValue = value;
		}

		@Override
		public String getValue() {
			return fValue;
		}

		public void setValue(String value) {
			fValue = value;
		}
	}

	public ToolChain(IConfigurationElement element) {
		fId = element.getAttribute("id"); //$NON-NLS-1$
		fOptions = Arrays.stream(element.getChildren("option")) //$NON-NLS-1$
				.map(option -> new Option(option.getAttribute("superClass"), option.getAttribute("defaultValue"))).toList(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	ToolChain(ToolChain superClass) {
		fId = superClass.fId;
		fOptions = superClass.fOptions.stream().map(option -> new Option(option.fSuperClassId, option.fValue)).toList();
	}

	void store(ICStorageElement storage) {
		fOptions.forEach(option -> Configuration.child(storage, option.fSuperClassId).setValue(option.fValue));
	}

	void load(ICStorageElement storage) {
		fOptions.forEach(option -> option.fValue = Configuration.child(storage, option.fSuperClassId).getValue());
	}

	@Override
	public String getId() {
		return fId;
	}

	@Override
	public IOption getOptionBySuperClassId(String id) {
		// Matches only the superClass attribute each option was declared with, whereas CDT walks
		// each option's chain of superclasses too.
		return fOptions.stream().filter(option -> option.fSuperClassId.equals(id)).findFirst().orElse(null);
	}
}
