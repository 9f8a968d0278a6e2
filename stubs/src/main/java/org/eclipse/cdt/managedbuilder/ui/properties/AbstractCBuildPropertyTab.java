/* Stand-in for Eclipse CDT's build settings tab: the base of the tabs that Page_BuildSettings hosts. */
package org.eclipse.cdt.managedbuilder.ui.properties;

import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractCBuildPropertyTab {

	protected Page_BuildSettings page;
	protected Composite usercomp;

	protected void createControls(Composite parent) {
		// Unlike CDT's tab, which also lays out a button area, this makes one bare composite.
		usercomp = new Composite(parent, SWT.NONE);
	}

	public boolean canBeVisible() {
		return true;
	}

	protected abstract void performApply(ICResourceDescription src, ICResourceDescription dst);

	protected abstract void performDefaults();

	protected void performOK() {
	}

	protected abstract void updateData(ICResourceDescription cfg);

	protected abstract void updateButtons();
}
