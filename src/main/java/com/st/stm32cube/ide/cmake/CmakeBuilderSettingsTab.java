/*
 * Shows and edits the CMake build settings of one CDT configuration, on a property page for a
 * project that has the CMake nature. createControls builds the widgets once. updateData loads a
 * CMakeOptions object from the selected configuration and copies its values into the widgets. Each
 * widget listener then writes user edits back into that same CMakeOptions instance, so
 * fCurrentDescription and fCurrentOptions are state shared by all methods and listeners.
 * performApply, performOK and performDefaults either copy widget values into the options or reset
 * the widgets.
 */
package com.st.stm32cube.ide.cmake;

import com.st.stm32cube.ide.cmake.utils.CMakeOptions;
import com.st.stm32cube.ide.cmake.utils.CMakeUtils;

import java.util.Arrays;
import java.util.Objects;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.ui.properties.AbstractCBuildPropertyTab;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Lays out each setting as a label and a control in a two-column grid, one row per option.
 */
public class CmakeBuilderSettingsTab extends AbstractCBuildPropertyTab {

	// Build properties label
	private static final String LBL_BUILD_DIRECTORY = "Build directory:"; //$NON-NLS-1$
	private static final String LBL_GENERATOR = "Generator:"; //$NON-NLS-1$

	private static final String LBL_OTHER_OPTS = "Other options:"; //$NON-NLS-1$
	/**
	 * Index 0 ("Unix Makefiles") is the initial selection and the value performDefaults restores.
	 */
	private static final String[] SUPPORTED_GENERATORS = { "Unix Makefiles", "Ninja" };//$NON-NLS-1$ //$NON-NLS-2$

	private static final String LBL_CMAKE_BUILD_TYPE = "CMake build type:"; //$NON-NLS-1$
	/**
	 * The empty first entry stands for no build type; performDefaults picks index 0 or index 1
	 * depending on the project's first configuration.
	 */
	private static final String[] SUPPORTED_CMAKE_BUILD_TYPE = { "", "Debug", "Release", "RelWithDebInfo",//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"MinSizeRel" }; //$NON-NLS-1$
	private static final String LBL_CMAKE_EXPORT_COMPILE_COMMANDS = "CMake export compile commands:"; //$NON-NLS-1$
	private static final String LBL_CMAKE_TOOLCHAIN_FILE = "CMake toolchain file:"; //$NON-NLS-1$


	/**
	 * Configuration whose values the widgets show; updateData and performApply compare against it
	 * to skip reloading the same configuration, and it is null after updateData receives null.
	 */
	private ICConfigurationDescription fCurrentDescription;
	/**
	 * Null until updateData runs with a configuration, which is why every listener checks it
	 * before writing.
	 */
	private CMakeOptions fCurrentOptions;

	// Controls
	private Text fTxtBuildDirectory;
	private Text fTxtMisc;
	private Combo fGenerator;
	private Combo fCmakeBuildType;
	private Button fCmakeExportCompileCommands;
	private Text fTxtCmakeToolchainFile;
	/**
	 * Re-derived from fCurrentDescription in performApply, performDefaults and performOK.
	 */
	private IProject project;

	@Override
	public boolean canBeVisible() {
		// Visible only when the page element is a resource of type PROJECT, is an IProject, and
		// lists the CMake nature id (case-insensitive); if reading the description throws, the tab
		// stays hidden.
		boolean visible = false;
		IAdaptable settingsOn = page.getElement();
		if (settingsOn instanceof IResource resource) {
			if (resource.getType() == IResource.PROJECT) {
				if (settingsOn instanceof IProject) {
					try {
						IProjectDescription description = ((IProject) settingsOn).getDescription();
						// Any matching nature id yields a non-null findFirst result, so this is an
						// "any match" test.
						if (Arrays.stream(description.getNatureIds())
								.filter(x -> x.equalsIgnoreCase(CMakeUtils.CMAKE_PROJECT_NATURE_ID)).findFirst()
								.orElse(null) != null) {
							visible = true;
						}
					} catch (CoreException e) {
					}
				}
			}
		}
		return visible;
	}

	@Override
	protected void performApply(ICResourceDescription src, ICResourceDescription dst) {
		if (dst != null) {
			// Runs only when dst holds a different configuration from the one shown; requires
			// fCurrentDescription to be set, since the project is read from it before it is
			// replaced.
			if (!Objects.equals(dst.getConfiguration(), fCurrentDescription)) {
				project = fCurrentDescription.getProjectDescription().getProject();
				fCurrentDescription = dst.getConfiguration();
				// A fresh CMakeOptions is loaded from dst and then overlaid with the widget
				// values, so what is on screen is carried onto dst.
				fCurrentOptions = new CMakeOptions();
				fCurrentOptions.load(fCurrentDescription);
				fCurrentOptions.setBuildDirectory(fTxtBuildDirectory.getText());
				fCurrentOptions.setMiscCommand(fTxtMisc.getText());
				fCurrentOptions.setGenerator(fGenerator.getText());
				fCurrentOptions.setfCmakeBuildType(fCmakeBuildType.getText());
				fCurrentOptions.setfCmakeToolchainFile(fTxtCmakeToolchainFile.getText());
				// The checkbox maps to "ON" or the empty string; updateData treats only exactly
				// "ON" as checked.
				if (fCmakeExportCompileCommands.getSelection()) {
					fCurrentOptions.setfCmakeExportCompileCommands("ON");
				} else {
					fCurrentOptions.setfCmakeExportCompileCommands("");
				}
			}
		}

	}

	@Override
	protected void performDefaults() {
		// Reloads the stored values into the options before the widgets are reset.
		fCurrentOptions.load(fCurrentDescription);

		// get project information general and toolchain
		project = fCurrentDescription.getProjectDescription().getProject();
		ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project, true);
		ICConfigurationDescription[] configsDescription = projectDescription.getConfigurations();

		// Needs at least one configuration; a first configuration named "config_default" gets no
		// build type and no toolchain file, any other gets Debug and cubeide-gcc.cmake.
		if (configsDescription[0].getName().equals("config_default")) {
			// projet generale
			fCmakeBuildType.setText(SUPPORTED_CMAKE_BUILD_TYPE[0]);
			fTxtCmakeToolchainFile.setText("");
		} else {
			// projet complet avec toolchain
			fTxtBuildDirectory.setText("Debug");
			fCmakeBuildType.setText(SUPPORTED_CMAKE_BUILD_TYPE[1]);
			fTxtCmakeToolchainFile.setText("cubeide-gcc.cmake");
		}
		// select the first configuration in the configs project
		try {
			// Makes the first configuration active and saves the project description; on
			// CoreException the trace is printed and the widget reset still completes.
			projectDescription.setActiveConfiguration(configsDescription[0]);
			CoreModel.getDefault().setProjectDescription(project, projectDescription);
		} catch (CoreException e) {
			e.printStackTrace();
		}

		// For example, a first configuration named "Debug" gives the build directory "Debug".
		fTxtBuildDirectory.setText(configsDescription[0].getName());
		fGenerator.setText(SUPPORTED_GENERATORS[0]);
		// After the checkbox is cleared the test below is always true, so the stored value becomes
		// the empty string.
		fCmakeExportCompileCommands.setSelection(false);
		if (!fCmakeExportCompileCommands.getSelection()) {
			fCurrentOptions.setfCmakeExportCompileCommands("");
		}

		fTxtMisc.setText("");
	}

	@Override
	protected void performOK() {
		// initialisation project handling
		project = fCurrentDescription.getProjectDescription().getProject();
		ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project, true);
		ICConfigurationDescription[] configsDescription = projectDescription.getConfigurations();

		// Reloads the current configuration's options, then overwrites each value with the widget
		// contents, using the same checkbox mapping as performApply.
		fCurrentOptions.load(fCurrentDescription);
		fCurrentOptions.setBuildDirectory(fTxtBuildDirectory.getText());
		fCurrentOptions.setMiscCommand(fTxtMisc.getText());
		fCurrentOptions.setGenerator(fGenerator.getText());
		fCurrentOptions.setfCmakeBuildType(fCmakeBuildType.getText());
		fCurrentOptions.setfCmakeToolchainFile(fTxtCmakeToolchainFile.getText());
		if (fCmakeExportCompileCommands.getSelection()) {
			fCurrentOptions.setfCmakeExportCompileCommands("ON");
		} else {
			fCurrentOptions.setfCmakeExportCompileCommands("");
		}

	}

	@Override
	protected void updateData(ICResourceDescription cfg) {
		// A null cfg clears both fields and blanks every widget, so the listeners stop writing
		// until a configuration is selected again.
		if (cfg != null) {
			if (!Objects.equals(cfg.getConfiguration(), fCurrentDescription)) {
				fCurrentDescription = cfg.getConfiguration();
				fCurrentOptions = new CMakeOptions();
				fCurrentOptions.load(fCurrentDescription);
				// setText on the text fields fires their modify listeners, which write the same
				// values back into fCurrentOptions.
				fTxtBuildDirectory.setText(fCurrentOptions.getBuildDirectory());
				fTxtMisc.setText(fCurrentOptions.getMiscCommand());
				// On a read-only Combo, setText only takes effect when the value matches one of
				// its items, so an unknown stored value leaves the previous selection.
				fGenerator.setText(fCurrentOptions.getfGenerator());
				fCmakeBuildType.setText(fCurrentOptions.getfCmakeBuildType());
				fTxtCmakeToolchainFile.setText(fCurrentOptions.getfCmakeToolchainFile());
				// Needs a non-null getter result; any value other than exactly "ON" leaves the box
				// unchecked.
				fCmakeExportCompileCommands.setSelection(fCurrentOptions.getfCmakeExportCompileCommands().equals("ON"));
			}
		} else {
			fCurrentDescription = null;
			fCurrentOptions = null;
			fTxtBuildDirectory.setText(""); //$NON-NLS-1$
			fTxtMisc.setText(""); //$NON-NLS-1$
			fGenerator.setText(""); //$NON-NLS-1$
			fCmakeBuildType.setText(""); //$NON-NLS-1$
			fTxtCmakeToolchainFile.setText(""); //$NON-NLS-1$
			fCmakeExportCompileCommands.setSelection(false);

		}

	}

	/**
	 * This tab has no buttons whose state depends on the data.
	 */
	@Override
	protected void updateButtons() {}

	@Override
	protected void createControls(Composite parent) {
		super.createControls(parent);
		// Two columns: labels on the left, controls on the right filling the available width.
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(usercomp);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(usercomp);

		// Build directory tab
		Label lblBuildDirectory = new Label(usercomp, SWT.NONE);
		lblBuildDirectory.setText(LBL_BUILD_DIRECTORY);

		// go with this form to modify existing value
		fTxtBuildDirectory = new Text(usercomp, SWT.BORDER | SWT.SINGLE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fTxtBuildDirectory);
		// Pushes every keystroke straight into fCurrentOptions.
		fTxtBuildDirectory.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (fCurrentOptions != null) {
					fCurrentOptions.setBuildDirectory(fTxtBuildDirectory.getText());

				}

			}
		});

		// Generator Tab
		Label lblGenerator = new Label(usercomp, SWT.NONE);
		lblGenerator.setText(LBL_GENERATOR);

		fGenerator = new Combo(usercomp, SWT.READ_ONLY);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fGenerator);
		fGenerator.setItems(SUPPORTED_GENERATORS);
		// Initial selection shown until updateData loads real values.
		fGenerator.select(0);
		fGenerator.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				if (fCurrentOptions != null) {
					fCurrentOptions.setGenerator(fGenerator.getText());

				}

			}

		});

		Label lblCmakeBuildType = new Label(usercomp, SWT.NONE);
		lblCmakeBuildType.setText(LBL_CMAKE_BUILD_TYPE);

		fCmakeBuildType = new Combo(usercomp, SWT.READ_ONLY);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fCmakeBuildType);
		fCmakeBuildType.setItems(SUPPORTED_CMAKE_BUILD_TYPE);
		fCmakeBuildType.select(0);
		// Uses a selection listener instead of a modify listener, so only user choices update the
		// options, not programmatic setText calls.
		fCmakeBuildType.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (fCurrentOptions != null) {
					fCurrentOptions.setfCmakeBuildType(fCmakeBuildType.getText());

				}
			}
		});

		Label lblCmakeExportCompileCommands = new Label(usercomp, SWT.NONE);
		lblCmakeExportCompileCommands.setText(LBL_CMAKE_EXPORT_COMPILE_COMMANDS);
		fCmakeExportCompileCommands = new Button(usercomp, SWT.CHECK);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fCmakeExportCompileCommands);
		// Applies the same "ON"/empty mapping each time the user toggles the box.
		fCmakeExportCompileCommands.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				if (fCurrentOptions != null) {
					boolean btnSelected = fCmakeExportCompileCommands.getSelection();
					if (btnSelected) {
						fCurrentOptions.setfCmakeExportCompileCommands("ON");
					} else {
						fCurrentOptions.setfCmakeExportCompileCommands("");
					}

				}

			}

		});
		Label lblCmakeToolchaineFile = new Label(usercomp, SWT.NONE);
		lblCmakeToolchaineFile.setText(LBL_CMAKE_TOOLCHAIN_FILE);

		fTxtCmakeToolchainFile = new Text(usercomp, SWT.BORDER | SWT.SINGLE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fTxtCmakeToolchainFile);
		// Writes the toolchain file path into the options as it is typed.
		fTxtCmakeToolchainFile.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (fCurrentOptions != null) {
					fCurrentOptions.setfCmakeToolchainFile(fTxtCmakeToolchainFile.getText());

				}

			}
		});

		Label lblMisc = new Label(usercomp, SWT.NONE);
		lblMisc.setText(LBL_OTHER_OPTS);

		fTxtMisc = new Text(usercomp, SWT.BORDER | SWT.SINGLE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fTxtMisc);
		// Free-form extra options, stored as typed.
		fTxtMisc.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (fCurrentOptions != null) {
					fCurrentOptions.setMiscCommand(fTxtMisc.getText());

				}
			}
		});

	}

}
