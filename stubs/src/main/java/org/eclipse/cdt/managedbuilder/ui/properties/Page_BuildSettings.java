/*
 * Stand-in for Eclipse CDT's build settings property page: hosts the tabs contributed to the extension point
 * org.eclipse.cdt.ui.cPropertyTab for this page, on a writable copy of the project's description.
 */
package org.eclipse.cdt.managedbuilder.ui.properties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.dialogs.PropertyPage;

public class Page_BuildSettings extends PropertyPage {

	private final List<AbstractCBuildPropertyTab> fTabs = new ArrayList<>();
	private IProject fProject;
	private ICProjectDescription fDescription;

	@Override
	protected Control createContents(Composite parent) {
		fProject = getElement().getAdapter(IProject.class);
		fDescription = CoreModel.getDefault().getProjectDescription(fProject, true);
		TabFolder folder = new TabFolder(parent, SWT.NONE);
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.cdt.ui.cPropertyTab")) { //$NON-NLS-1$
			if (fDescription == null || !getClass().getName().equals(element.getAttribute("parent"))) { //$NON-NLS-1$
				continue;
			}
			try {
				AbstractCBuildPropertyTab tab = (AbstractCBuildPropertyTab) element.createExecutableExtension("class"); //$NON-NLS-1$
				tab.page = this;
				if (tab.canBeVisible()) {
					TabItem item = new TabItem(folder, SWT.NONE);
					item.setText(element.getAttribute("name")); //$NON-NLS-1$
					Composite composite = new Composite(folder, SWT.NONE);
					composite.setLayout(new FillLayout());
					tab.createControls(composite);
					item.setControl(composite);
					// Tabs only ever see the default setting configuration; CDT's page offers a
					// selector for each configuration, or all of them.
					tab.updateData(fDescription.getDefaultSettingConfiguration());
					fTabs.add(tab);
				}
			} catch (CoreException e) {
				Platform.getLog(getClass()).log(e.getStatus());
			}
		}
		return folder;
	}

	@Override
	protected void performDefaults() {
		fTabs.forEach(AbstractCBuildPropertyTab::performDefaults);
		super.performDefaults();
	}

	@Override
	protected void performApply() {
		if (fDescription != null) {
			ICProjectDescription applied = CoreModel.getDefault().getProjectDescription(fProject, true);
			fTabs.forEach(tab -> tab.performApply(fDescription.getDefaultSettingConfiguration(), applied.getDefaultSettingConfiguration()));
			CoreModel.getDefault().setProjectDescription(fProject, applied);
		}
	}

	@Override
	public boolean performOk() {
		if (fDescription != null) {
			fTabs.forEach(AbstractCBuildPropertyTab::performOK);
			CoreModel.getDefault().setProjectDescription(fProject, fDescription);
		}
		return true;
	}
}
