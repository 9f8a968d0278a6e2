/*
 * Runs a JFace new-project wizard that creates a CMake-based project either from a template or
 * around an existing CMake source tree, then hands the collected values to CMakeUtils setup tasks
 * run under the wizard's progress monitor. When no use case is preset, a selection page comes
 * first, and its radio state decides, through getUseCase and getPagesForUseCase, which ordered
 * page list the Next, Back and Finish logic walks. With a preset use case that page is never
 * created. Each input page validates itself through the shared status enums and reports
 * completion, and canFinish requires every page of the active list to be complete. One toolchain
 * page instance is shared by both lists; configurePage refills its toolchain choices whenever
 * navigation lands on it, and performFinish reads the selected subpage's toolchain id, project
 * type and build options.
 */
package com.st.stm32cube.ide.cmake.wizards;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.cmake.utils.CMakeBuildConfigurationSetup;
import com.st.stm32cube.ide.cmake.utils.CMakeBuildTarget;
import com.st.stm32cube.ide.cmake.utils.CMakeOptions;
import com.st.stm32cube.ide.cmake.utils.CMakeUtils;
import com.st.stm32cube.ide.cmake.wizards.templates.CmakeTemplate;
import com.st.stm32cube.ide.mcu.analytics.core.MCUAnalytics;
import com.st.stm32cube.ide.mcu.externaltools.IMCUExternalTool;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.ide.core.TargetHelper;
import com.st.stm32cube.ide.mcu.productdb.core.Core;
import com.st.stm32cube.ide.mcu.productdb.core.Cpu;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;
import com.st.stm32cube.ide.mcu.toolchain.ui.TargetWidget;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * The wizard for creating CubeIDE cmake based projects.
 * Used as standalone new project wizard but also, with a preset use-case,
 * as a sub-wizard to be embedded in other CubeIDE wizards.
 *
 */
@SuppressWarnings("restriction")
public class STM32CmakeWizard
	  extends Wizard implements INewWizard
{
	/**
	 * Used both as the window title and as the title of every error, confirm and information
	 * dialog the wizard and its pages open.
	 */
	private static final String DIALOG_TITLE = "New STM32 CMake Project";
	// === Supported use-cases ===
	
	// List of wizard pages defining the use-case "Project from template" 
	private List<IWizardPage> ucFromTemplatePages = new ArrayList<>();
	// List of wizard pages defining the use-case "Project with existing sources"
	private List<IWizardPage> ucWithExistingPages = new ArrayList<>();
	
	// The work-space location, returned by ResourcesPlugin.getWorkspace().getRoot().getLocation()
	private IPath fWorkspaceLoc = ResourcesPlugin.getWorkspace().getRoot().getLocation();
	
	// The initial use case as passed to the constructor 
	private UseCase fUseCase;
	
	// The container to which the project will be added (e.g. Project Explorer selection on which the wizard started) 
	private IContainer fContainer;


	// The employed use-case
	public enum UseCase
	{
		/**
		 * This is also what the selection page reports whenever its existing-sources radio is not
		 * selected.
		 */
		PROJECT_FROM_TEMPLATE,
		PROJECT_WITH_EXISTING
	}

	// The default / parametrised default constructor
	public STM32CmakeWizard()
	{
		// A null use case makes addPages build the standalone flow with the use-case selection
		// page. A null container makes both input pages base the default project location on the
		// workspace root.
		this(null, null);
	}
	
	/**
	 * A non-null useCase fixes the flow and skips the selection page. The container, when given,
	 * becomes the parent folder for the default project location on both input pages.
	 */
	public STM32CmakeWizard(UseCase useCase, IContainer container) {
		fUseCase = useCase;
		fContainer = container;
	}

	/**
	 * Pages are registered with addPage under fixed IDs and then fetched back by ID into
	 * per-use-case lists. The order of each list is the navigation order used by getNextPage,
	 * getPreviousPage and canFinish.
	 */
	@Override
	public void addPages()
	{
		if (fUseCase == null)
		{
			// case where the wizard is not used as an embedded sub-wizard 

			// For new use-cases here the individual wizard pages list needs to be created and added 
			// Use-case selection page
			addPage(new UseCaseSelectionPage(PAGE_ID_USE_CASE_SELECTION));
			// Project from template page
			addPage(new FromTemplatePage(PAGE_ID_PROJECT_FROM_TEMPLATE_TEMPLATE_SELECT, fContainer));
			// Tool-chain settings page
			addPage(new ToolchainSettingsPage(PAGE_ID_TARGET_SETTINGS, false));
			// Project with existing CMake sources page
			addPage(new WithExistingPage(PAGE_ID_PROJECT_WITH_EXISTING_NAME_LOCATION, fContainer));

			// Both standalone lists begin with the same selection page and end with the same
			// toolchain page instance, so the two flows share that page's state; only the middle
			// page differs.
			ucFromTemplatePages.add(getPage(PAGE_ID_USE_CASE_SELECTION));
			ucFromTemplatePages.add(getPage(PAGE_ID_PROJECT_FROM_TEMPLATE_TEMPLATE_SELECT));
			ucFromTemplatePages.add(getPage(PAGE_ID_TARGET_SETTINGS));
			ucWithExistingPages.add(getPage(PAGE_ID_USE_CASE_SELECTION));
			ucWithExistingPages.add(getPage(PAGE_ID_PROJECT_WITH_EXISTING_NAME_LOCATION));
			ucWithExistingPages.add(getPage(PAGE_ID_TARGET_SETTINGS));
		}
		else
		{
			// Use-case dependent wizard pages (without use-case selection)
			switch (fUseCase)
			{
			// With a preset use case only that case's list is filled. The other list stays empty
			// and is never consulted, because getUseCase always returns the preset value.
			case PROJECT_FROM_TEMPLATE:
				// Project from template page
				addPage(new FromTemplatePage(PAGE_ID_PROJECT_FROM_TEMPLATE_TEMPLATE_SELECT, fContainer));
				// Tool-chain settings page
				addPage(new ToolchainSettingsPage(PAGE_ID_TARGET_SETTINGS, false));
				ucFromTemplatePages.add(getPage(PAGE_ID_PROJECT_FROM_TEMPLATE_TEMPLATE_SELECT));
				ucFromTemplatePages.add(getPage(PAGE_ID_TARGET_SETTINGS));
				break;
			case PROJECT_WITH_EXISTING:
				// Project with existing CMake sources page
				addPage(new WithExistingPage(PAGE_ID_PROJECT_WITH_EXISTING_NAME_LOCATION, fContainer));
				// Tool-chain settings page
				addPage(new ToolchainSettingsPage(PAGE_ID_TARGET_SETTINGS, false));
				ucWithExistingPages.add(getPage(PAGE_ID_PROJECT_WITH_EXISTING_NAME_LOCATION));
				ucWithExistingPages.add(getPage(PAGE_ID_TARGET_SETTINGS));
				break;
			}
	    }

	}

	/**
	 * Dispatches on the use case active at the moment Finish is pressed. Returning false keeps the
	 * wizard open; this happens when the setup task fails or, for existing sources, when the user
	 * declines to reuse an existing build directory.
	 */
	@Override
	public boolean performFinish()
	{
		boolean ret = true;
		
		switch (getUseCase())
		{
		case PROJECT_FROM_TEMPLATE:
			ret = doFinishUcFromTemplate();
			break;
		case PROJECT_WITH_EXISTING:
			ret = doFinishUcWithExisting();
			break;
		}
		
		return ret;
	}
	
	/**
	 * Reads the name, location and template from the template page, and the toolchain id, project
	 * type and build options from the toolchain subpage currently selected. It then runs the setup
	 * task built by CMakeUtils inside the wizard container.
	 */
	private boolean doFinishUcFromTemplate()
	{
		boolean ret = true;
		
		// The casts hold because addPages registers these IDs with these page types in every flow
		// that can reach this method.
		FromTemplatePage templatePage =(FromTemplatePage) getPage(PAGE_ID_PROJECT_FROM_TEMPLATE_TEMPLATE_SELECT);
		ToolchainSettingsPage toolchainPage = (ToolchainSettingsPage) getPage(PAGE_ID_TARGET_SETTINGS);
	
		// Collect the data necessary for CMake project setup
		String projectName = templatePage.getProjectName();
		IPath projectLocation = templatePage.getProjectLocation();
		CmakeTemplate template = templatePage.getTemplate();
		
		// getToolchainPage returns the subpage stored under the combo's current text. Finish is
		// only enabled once the toolchain page is complete, and that requires a selected subpage.
		ToolchainSettingsPage.ToolchainSettingsSubpage tsControls = toolchainPage.getToolchainPage();
		String tsToolchainId = tsControls.getToolchainId();
		String tsProjectTypeId = tsControls.getProjectTypeId();
		// On the MCU subpage, getOptions refreshes the map from the device widget at this moment,
		// so the options reflect the final device selection.
		Map<String, String> tsOptions = tsControls.getOptions();

		if (projectName != null) 
		{
			// Setup monitored CMake project setup task 
			
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			// getProject only returns a handle. exists() tells whether a project of that name is
			// already in the workspace; if so, no setup task is run.
			if (!project.exists() )
			{
				try
				{
					// run(fork=true, cancelable=true) executes the task off the UI thread and
					// offers a cancel button. Failures inside the task arrive wrapped in
					// InvocationTargetException and cancellation arrives as InterruptedException;
					// both are logged and turned into a false result.
					getContainer().run(true, true, CMakeUtils.createCmakeTemplateSetupTask(template, projectName, projectLocation, tsToolchainId, tsProjectTypeId, tsOptions));
				}
				catch (InvocationTargetException | InterruptedException e)
				{
					ret = false;
					MCULoggerPlugin.logException("com.st.stm32cube.ide.cmake", e, "Failed to setup project"); //$NON-NLS-1$
				}
			}
			else
			{
				// project already exists
				MessageDialog.openError(getShell(), DIALOG_TITLE, "Project '" + projectName + "' already exists in workspace.");
			}
			
			// MCU Analytics handling
			IToolChainInfo tcInfo = ToolChainHelper.getDefaultToolChain();
		    // Analytics runs whenever the name is non-null, after either the setup attempt or the
		    // already-exists message. The MCU is looked up under the default toolchain's MCU
		    // option id. With the OpenSTLinux subpage the options map holds only the SDK version,
		    // so this lookup yields null.
		    String mcuOptStr = tsOptions.get(tcInfo.getBuildOptionMcuId());
			// The option string is resolved to an Mcu and its name is taken; when no Mcu is found,
			// the recorded value is null.
			String mcu = TargetHelper.getMcu(mcuOptStr).map(Mcu::getName).orElse(null);
	        MCUAnalytics.registerEvent(project, "project_cmak_CubeIde"); //$NON-NLS-1$
	        MCUAnalytics.registerData(project, "project_cmak_CubeIde", mcu); //$NON-NLS-1$
	        MCUAnalytics.sendAnalyticsData();
		}
		else 
		{
			MessageDialog.openError(getShell(), DIALOG_TITLE, "Project creation failed.");
		}
		
		return ret;
	}

	/**
	 * Follows the same flow as the template case. The difference is that the CDT build
	 * configuration and the CMake generate target are built here from the source and build
	 * directories before the project setup task runs.
	 */
	private boolean doFinishUcWithExisting()
	{
		boolean ret = true;
		
		WithExistingPage nameLocationPage = (WithExistingPage) getPage(PAGE_ID_PROJECT_WITH_EXISTING_NAME_LOCATION);
		ToolchainSettingsPage toolchainPage = (ToolchainSettingsPage) getPage(PAGE_ID_TARGET_SETTINGS);
	
		// Collect the data necessary for CMake project setup
		String projectName = nameLocationPage.getProjectName();
		IPath projectLocation = nameLocationPage.getProjectLocation();
		IPath buildDirectory = nameLocationPage.getBuildDirectory();
		IPath sourceDirectory = nameLocationPage.getSourceLocation();
		boolean sourceAtLocation = nameLocationPage.getSourceAtLocation();
		
		ToolchainSettingsPage.ToolchainSettingsSubpage tsControls = toolchainPage.getToolchainPage();
		String tsToolchainId = tsControls.getToolchainId();
		String tsProjectTypeId = tsControls.getProjectTypeId();
		Map<String, String> tsOptions = tsControls.getOptions();
		
		// The build directory may already exist, because the page accepts PATH_EXIST as a valid
		// state. Here the user must confirm, and cancelling returns false so the wizard stays open
		// for a different directory.
		File buildDirectoryFile = buildDirectory.toFile();
		if (buildDirectoryFile.exists() && 
			!MessageDialog.openConfirm(getShell(), DIALOG_TITLE, "Specified build directory already exists and might be corrupted/overwritten. Proceed?"))
		{
			return false;
		}
		
		if (ret)
		{
			if (projectName != null) 
			{
				// Setup monitored CMake project setup task 
	            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
				if (!project.exists())
				{
					// fSourceAtLocation is set by the page when CMake sources were detected at the
					// project location itself. In that case the source directory equals the
					// project location.
					if (sourceAtLocation) // project located in source root 
					{
						// Create CDT configurations using the additionally specified build directory
						IPath buildDirectorySourceRelative = buildDirectory.makeRelativeTo(sourceDirectory);	
						String cdtConfigurationName = buildDirectorySourceRelative.lastSegment();
						// Resolves through the workspace_loc variable to the project's own folder,
						// which here is the source root. For example, project demo gives
						// ${workspace_loc:/demo}.
						String cdtConfigurationBuildDirectory = "${workspace_loc:" + project.getFullPath() + "}";
						// -C makes make change into the build directory before building. VERBOSE=1
						// prints full commands, and -j with no number lets make run jobs without a
						// limit.
						String makeArgs = "-C " + buildDirectorySourceRelative.toString() + " VERBOSE=1 -j";
						String cmakeSrcArg = ".";
						String cmakeBuildArg = buildDirectorySourceRelative.toString();
						
						// One configuration is created using the Unix Makefiles generator. The
						// four empty strings fill the remaining CMakeOptions arguments, and
						// tsOptions carries the selected toolchain's build options onto that
						// configuration.
						List<CMakeBuildConfigurationSetup> cdtConfigs = Arrays.asList(new CMakeBuildConfigurationSetup(cdtConfigurationName, 
																													  cdtConfigurationBuildDirectory, 
																													  makeArgs, 
																													  new CMakeOptions(cmakeSrcArg, cmakeBuildArg, "Unix Makefiles", "", "", "", ""), 
																													  tsOptions));
						
						// The target's arguments form a cmake generate call. With the example
						// above they read -S . -B config_default -G"Unix Makefiles". Both paths
						// are relative, so they resolve against whatever directory the target is
						// run from.
						List<CMakeBuildTarget> buildTargets = Arrays.asList(new CMakeBuildTarget("CMake " + cdtConfigurationName, 
																								 "-S " + cmakeSrcArg + " -B " + cmakeBuildArg + " -G\"Unix Makefiles\""));
						try
						{
							getContainer().run(true, true, CMakeUtils.createCmakeProjectSetupTask(projectName, projectLocation, sourceDirectory, 
							  													                                  tsToolchainId, tsProjectTypeId, 
							  													                                  cdtConfigs, buildTargets));
						}
						catch (InvocationTargetException | InterruptedException e)
						{
							ret = false;
							MCULoggerPlugin.logException("com.st.stm32cube.ide.cmake", e, "Failed to setup project");
						}
					}
					else  // project located somewhere outside of source root...
					{
						// Create CDT configurations using the additionally specified build directory
						IPath buildDirectorySourceRelative = buildDirectory.makeRelativeTo(sourceDirectory);	
						// The relative-path derivation is the same as in the branch above; only
						// the configuration's build directory differs, because the project folder
						// is not the source root here.
						String cdtConfigurationName = buildDirectorySourceRelative.lastSegment();
						// Points at a folder inside the project named after the source directory's
						// last segment. For example, project demo with source /src/app gives
						// ${workspace_loc:/demo/app}. The make and cmake arguments stay relative
						// to the source root, as in the other branch.
						String cdtConfigurationBuildDirectory = "${workspace_loc:/" + projectName + "/" + sourceDirectory.lastSegment() + "}";
						String makeArgs = "-C " + buildDirectorySourceRelative.toString() + " VERBOSE=1 -j";
						String cmakeSrcArg = ".";
						String cmakeBuildArg = buildDirectorySourceRelative.toString();

						List<CMakeBuildConfigurationSetup> cdtConfigs = Arrays.asList(new CMakeBuildConfigurationSetup(cdtConfigurationName, 
																													  cdtConfigurationBuildDirectory, 
																													  makeArgs, 
																													  new CMakeOptions(cmakeSrcArg, cmakeBuildArg, "Unix Makefiles", "", "", "", ""), 
																													  tsOptions));

						List<CMakeBuildTarget> buildTargets = Arrays.asList(new CMakeBuildTarget("CMake " +  cdtConfigurationName, 
																								 "-S " + cmakeSrcArg + " -B " + cmakeBuildArg + " -G\"Unix Makefiles\""));

						try
						{
							getContainer().run(true, true, CMakeUtils.createCmakeProjectSetupTask(projectName, projectLocation, sourceDirectory, 
																								  tsToolchainId, tsProjectTypeId, 
																								  cdtConfigs, buildTargets));
						}
						catch (InvocationTargetException | InterruptedException e)
						{
							ret = false;
							MCULoggerPlugin.logException("com.st.stm32cube.ide.cmake", e, "Failed to setup project");
						}
					}
				}
				else
				{
					// project already exists
					MessageDialog.openError(getShell(), DIALOG_TITLE, "Project '" + projectName + "' already exists in workspace.");
				}
				
				// MCU Analytics handling
				IToolChainInfo tcInfo = ToolChainHelper.getDefaultToolChain();
			    // Mirrors the template case: analytics is registered once the name is non-null,
			    // whether setup ran, failed or was skipped because the project exists.
			    String mcuOptStr = tsOptions.get(tcInfo.getBuildOptionMcuId());
				String mcu = TargetHelper.getMcu(mcuOptStr).map(Mcu::getName).orElse(null);
		        MCUAnalytics.registerEvent(project, "project_cmak_CubeIde"); //$NON-NLS-1$
		        MCUAnalytics.registerData(project, "project_cmak_CubeIde", mcu); //$NON-NLS-1$
		        MCUAnalytics.sendAnalyticsData();
			}
			else 
			{
				MessageDialog.openError(getShell(), DIALOG_TITLE, "Project creation failed.");
			}
		}
		
		return ret;
	}

	/**
	 * Navigation ignores the order in which pages were added to the wizard and walks the active
	 * use-case list instead, so switching the radio on the selection page changes which page
	 * follows. Example: in the standalone existing-sources flow, index 0 (selection) leads to the
	 * existing-sources page, which leads to the toolchain page, which has no next page.
	 */
	@Override
	public IWizardPage getNextPage(IWizardPage page)
	{
		List<IWizardPage> pages = getPagesForUseCase(); 
		int index = pages.indexOf(page);
		// indexOf gives -1 for a page outside the active list, such as a page that belongs only to
		// the other use case.
		if (index == pages.size() - 1 || index == -1)
		{
			// the last page or the page was not found
			return null;
		}
		
		// configurePage runs before the page is returned, so the toolchain page has its toolchain
		// list ready when it is shown.
		return configurePage(pages.get(index + 1));	
	}

	/**
	 * Mirrors getNextPage: the first entry of the active list, or a page outside it, has no
	 * previous page.
	 */
	@Override
	public IWizardPage getPreviousPage(IWizardPage page)
	{
		List<IWizardPage> pages = getPagesForUseCase(); 
		int index = pages.indexOf(page);
		if (index == 0 || index == -1)
		{
			// the first page or the page was not found
			return null;
		}
		
		return configurePage(pages.get(index - 1));
	}

	/**
	 * Only the toolchain page is touched. Its combo is refilled with the toolchains allowed for
	 * the active use case, which also reselects the first entry and creates any subpage controls
	 * not yet built; any other page is returned unchanged.
	 */
	private IWizardPage configurePage(IWizardPage page)
	{
		// Use-case dependent page configuration
		if (page instanceof ToolchainSettingsPage)
		{
			ToolchainSettingsPage targetPage = (ToolchainSettingsPage) getPage(PAGE_ID_TARGET_SETTINGS);

			UseCase useCase = getUseCase();
			if (UseCase.PROJECT_FROM_TEMPLATE == useCase)
			{
				// Activate toolchain pages according to the currently employed template
				FromTemplatePage templatePage = (FromTemplatePage) getPage(PAGE_ID_PROJECT_FROM_TEMPLATE_TEMPLATE_SELECT);
				CmakeTemplate template = templatePage.getTemplate();
				// With no template chosen, the toolchain list is left as it was. FromTemplatePage
				// only reports complete once a template is selected.
				if (template != null)
				{
					targetPage.activateToolChains(template.getSupportedToolchains());
				}
			}
			else if (UseCase.PROJECT_WITH_EXISTING == useCase)
			{
				
				// Existing sources always offer the MCU toolchain first. The list order decides
				// the combo order, so the MCU toolchain is the one preselected.
				List<String> toolchainIds = new ArrayList<>();
				toolchainIds.add(CMakeUtils.TOOLCHAIN_ID_MCUARMGCC);
				// The MPU toolchain is offered on Linux only
				if(Platform.getOS().equals(Platform.OS_LINUX))
					toolchainIds.add(CMakeUtils.TOOLCHAIN_ID_OPENSTLINUXSDK);
				
				targetPage.activateToolChains(toolchainIds);
			}
		}
		
		return page;
	}

	/**
	 * Finish is enabled only when every page of the active list reports complete, including pages
	 * not yet opened. The toolchain page starts incomplete because its combo is empty until
	 * configurePage fills it, so the user has to reach that page first.
	 */
	@Override
	public boolean canFinish()
	{
		for (IWizardPage page : getPagesForUseCase())
		{
			if (!page.isPageComplete())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * setNeedsProgressMonitor(true) gives the wizard dialog the progress area that
	 * getContainer().run reports into during finish. The workbench and selection arguments are not
	 * used; the target container comes only from the constructor.
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		setWindowTitle(DIALOG_TITLE);
		setNeedsProgressMonitor(true);
	}

	/**
	 * A preset use case wins. Otherwise the selection page's radio state decides, so without a
	 * preset this relies on that page's controls already existing.
	 */
	private UseCase getUseCase()
	{
		return (fUseCase != null) ? fUseCase : ((UseCaseSelectionPage) getPage(PAGE_ID_USE_CASE_SELECTION)).getUseCase();
	}

	// Helper - the main use-case aware flow function
	private List<IWizardPage> getPagesForUseCase()
	{
		// For any new use-case a branch needs to be added here to return the use-case defined wizard pages
		switch (getUseCase())
		{
		// Each use case maps to the list filled in addPages, and the list itself is returned.
		case PROJECT_FROM_TEMPLATE:
			return ucFromTemplatePages;
		case PROJECT_WITH_EXISTING:
			return ucWithExistingPages;
		}
		// Reached only by a UseCase constant with no case above. An empty list gives no next and
		// no previous page.
		return new ArrayList<>();
	}

	// _________________________________________________________________________________________________________________
	//
	//  Wizard pages
	// _________________________________________________________________________________________________________________
	
	// Page IDs
	private static final String PAGE_ID_USE_CASE_SELECTION = "PAGE_ID_USE_CASE_SELECTION";
	/**
	 * The IDs double as WizardPage names, which getPage looks up by name, so each ID must stay
	 * distinct.
	 */
	private static final String PAGE_ID_PROJECT_FROM_TEMPLATE_TEMPLATE_SELECT = "PAGE_ID_PROJECT_FROM_TEMPLATE_TEMPLATE_SELECT";
	private static final String PAGE_ID_TARGET_SETTINGS = "PAGE_ID_TARGET_SETTINGS";
	private static final String PAGE_ID_PROJECT_WITH_EXISTING_NAME_LOCATION = "PAGE_ID_PROJECT_WITH_EXISTING_NAME_LOCATION";
	private static final String PAGE_ID_PROJECT_WITH_EXISTING_PRESET_SELECT = "PAGE_ID_PROJECT_WITH_EXISTING_PRESET_SELECT";
	
	// Page titles that might be referred in multiple places  
	private static final String PAGE_TITLE_UC_PROJECT_FROM_TEMPLATE = "Project from CMake template";
	/**
	 * The titles are also used as the radio labels on the selection page, so the chosen option's
	 * label matches the title of the page that follows.
	 */
	private static final String PAGE_TITLE_UC_WITH_EXISTING = "Project with existing CMake sources";
	
	/**
	 * Wizard page - Use case selection.
	 */
	private class UseCaseSelectionPage
		extends WizardPage
	{
		/**
		 * Shown as the page message for the chosen option; useCaseChanged sets it.
		 */
		private static final String UC_EXPLAINED_PROJECT_FROM_TEMPLATE = "Creates a new STM32 CubeIDE CMake project using one of the available templates";
		private static final String UC_EXPLAINED_WITH_EXISTING = "Creates a new STM32 CubeIDE CMake project using existing CMake sources";
		private Button fBtnFromTemplate;
		private Button fBtnWithExisting;
		
		public UseCaseSelectionPage(String pageName)
		{
			super(pageName);
		}
		
		/**
		 * Both radio buttons share one parent, so SWT treats them as one exclusive group. initUi
		 * must run after both exist, because it selects a button and updates the title from their
		 * state.
		 */
		@Override
		public void createControl(Composite parent)
		{
			final Composite baseComposite = new Composite(parent, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(1).applyTo(baseComposite);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(baseComposite);
			
			//Project from template
			fBtnFromTemplate = new Button(baseComposite,  SWT.RADIO);
			fBtnFromTemplate.setText(PAGE_TITLE_UC_PROJECT_FROM_TEMPLATE);
			// Both listeners call the same handler, which reads the button state rather than the
			// event. That way the deselection and selection events SWT sends for radio buttons
			// both produce the same title.
			fBtnFromTemplate.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					useCaseChanged();
				}
			});
			
			// Project with existing
			fBtnWithExisting = new Button(baseComposite, SWT.RADIO);
			fBtnWithExisting.setText(PAGE_TITLE_UC_WITH_EXISTING);
			fBtnWithExisting.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					useCaseChanged();
				}
			});
			
			initUi();
			
			setControl(baseComposite);
		}

		// === public accessors ===
		
		public UseCase getUseCase()
		{
			// Anything other than a selected existing-sources radio counts as the template use
			// case.
			UseCase ret = UseCase.PROJECT_FROM_TEMPLATE;
			if (fBtnWithExisting.getSelection())
			{
				ret = UseCase.PROJECT_WITH_EXISTING;
			}
			return ret;
		}
		
		// === event processing ===
		
		private void useCaseChanged()
		{
			switch (getUseCase())
			{
			case PROJECT_FROM_TEMPLATE:
				// The title and message follow the chosen option, so the wizard header describes
				// the flow about to start.
				setTitle(PAGE_TITLE_UC_PROJECT_FROM_TEMPLATE);
				setMessage(UC_EXPLAINED_PROJECT_FROM_TEMPLATE);	
				break;
			case PROJECT_WITH_EXISTING:
				setTitle(PAGE_TITLE_UC_WITH_EXISTING);
				setMessage(UC_EXPLAINED_WITH_EXISTING);
				break;
			}
		}
		
		// === page implementation ===
		
		// Initialise UI
		private void initUi()
		{
			// Preselects the template option, so the template flow is active and the page is
			// complete from the start.
			fBtnFromTemplate.setSelection(true);
			useCaseChanged();
			
			validate();
		}
		
		// Validate UI
		private void validate()
		{
			// No input here can be invalid, so the page always reports complete.
			boolean pageValid = true;
			
			setPageComplete(pageValid);
		}
	}
	
	/**
	 * Project name status
	 */
	public enum ProjectNameStatus {
		/**
		 * Each constant pairs the text shown in the page header with an IMessageProvider severity.
		 * An empty name is only INFORMATION, so a fresh page shows a hint rather than an error.
		 */
		OK("", IMessageProvider.NONE),
		ERROR("Invalid project name", IMessageProvider.ERROR),
		NAME_EMPTY("Project name must be specified", IMessageProvider.INFORMATION),
		NAME_BUSY("A project with that name already exists in the workspace", IMessageProvider.ERROR);
		
		private String fMessage;
		private int    fType;
		
		ProjectNameStatus(String message, int type) {
			fMessage = message;
			fType = type;		}
		
		public String getMessage()
		{
			return fMessage;
		}
		
		public int getType()
		{
			return fType;
		}	
		
		/**
		 * Checks run in order and stop at the first failure. A blank name, including whitespace
		 * only, gives NAME_EMPTY; a name the workspace rejects for projects gives ERROR; a valid
		 * name already used by a workspace project gives NAME_BUSY. Example: "  " gives NAME_EMPTY
		 * without the other checks running.
		 */
		public static ProjectNameStatus validate(String name)
		{
			ProjectNameStatus ret = OK;
			if (name.isBlank())
			{
				ret = NAME_EMPTY;
			}
			if (ret == OK && !ResourcesPlugin.getWorkspace().validateName(name, IResource.PROJECT).isOK())
			{
				ret = ERROR;
			}
			if (ret == OK && ResourcesPlugin.getWorkspace().getRoot().getProject(name).exists())
			{
				ret = NAME_BUSY;
			}
			return ret;
		}
	}
	
	/**
	 * Project location status
	 */
	public enum ProjectLocationStatus {
		/**
		 * Only the path-related failures are errors; an empty field is an INFORMATION hint.
		 */
		OK("", IMessageProvider.NONE), 
		ERROR("Invalid project location", IMessageProvider.ERROR), 
		INVALID_PATH("Project location directory is not a valid file system path", IMessageProvider.ERROR), 
		PATH_EMPTY("Project location directory must be specified", IMessageProvider.INFORMATION),
		LOCATION_BUSY("Project location directory already contains an existing project", IMessageProvider.ERROR);	
		
		private String fMessage;
		private int    fType;
		
		ProjectLocationStatus(String message, int type) {
			fMessage = message;
			fType = type;		}
		
		public String getMessage()
		{
			return fMessage;
		}
		
		public int getType()
		{
			return fType;
		}	
		
		/**
		 * Variables in the path, such as ${workspace_loc}, are substituted before the path is
		 * checked for validity. A blank path gives PATH_EMPTY. Only after those checks pass is the
		 * resolved directory searched for .project and .cproject; either file makes the result
		 * LOCATION_BUSY.
		 */
		public static ProjectLocationStatus validate(String path)
		{
			ProjectLocationStatus ret = OK;
			String projectLocResolved = "";
			try {
				if (!path.isBlank())
				{
					projectLocResolved = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(path);
					if (!Path.ROOT.isValidPath(projectLocResolved))
					{
						ret = INVALID_PATH;
					}
				}
				else
				{
					ret = PATH_EMPTY;
				}	
			} catch (Exception e) {
				ret = ERROR;
			}
			if (ret == OK)
			{
				// A location that does not exist yet passes, since neither file can be found
				// there.
				File proj = new File(projectLocResolved + "/.project");
				File Cproj = new File(projectLocResolved + "/.cproject");
				if (proj.exists() || Cproj.exists()) {
					ret = LOCATION_BUSY;
				}
			}
			return ret;
		}
	}
	
	/**
	 * CMake source directory status
	 */
	public enum SourceDirectoryStatus {
		OK("", IMessageProvider.NONE), 
		ERROR("Invalid source directory location", IMessageProvider.ERROR), 
		INVALID_PATH("Source directory location is not a valid file system path", IMessageProvider.ERROR),
		NO_SRC_DIR("Invalid source directory location. No 'CMakeList.txt' found.", IMessageProvider.ERROR),
		PATH_EMPTY("Location of a CMake source directory location must be specified", IMessageProvider.INFORMATION);	
		
		private String fMessage;
		private int    fType;
		
		SourceDirectoryStatus(String message, int type) {
			fMessage = message;
			fType = type;		
			}
		
		public String getMessage()
		{
			return fMessage;
		}
		
		public int getType()
		{
			return fType;
		}	
		
		/**
		 * Resolution and validity checks match the location check. A resolved path that passes
		 * them is then given to CMakeUtils.checkCmakeSourceDirectory, and failing that check gives
		 * NO_SRC_DIR.
		 */
		public static SourceDirectoryStatus validate(String path)
		{
			SourceDirectoryStatus ret = OK;
			String sourceLocResolved = "";
			try {
				if (!path.isBlank())
				{
					sourceLocResolved = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(path);	
					if (!Path.ROOT.isValidPath(sourceLocResolved))
					{
						ret = INVALID_PATH;
					}
				}
				else
				{
					ret = PATH_EMPTY;
				}	
			} catch (Exception e) {
				ret = ERROR;
			}
			if (OK == ret && !CMakeUtils.checkCmakeSourceDirectory(sourceLocResolved)) {
				ret = NO_SRC_DIR;
				}
			return ret;
		}
	}

	/**
	 * CMake build directory status
	 */
	public enum BuildDirectoryStatus {
		OK("", IMessageProvider.NONE), 
		ERROR("Invalid build directory location", IMessageProvider.ERROR), 
		INVALID_PATH("Build directory location is not a valid file system path", IMessageProvider.ERROR), 
		PATH_EMPTY("Location of a CMake build directory must be specified", IMessageProvider.INFORMATION),
		/**
		 * PATH_EXIST is only INFORMATION: WithExistingPage still counts its page complete, and the
		 * wizard asks for confirmation on finish.
		 */
		PATH_EXIST("Specified build directory already exists and might be corrupted/overwritten by this configuration", IMessageProvider.INFORMATION);	
		
		private String fMessage;
		private int    fType;
		
		BuildDirectoryStatus(String message, int type) {
			fMessage = message;
			fType = type;		}
		
		public String getMessage()
		{
			return fMessage;
		}
		
		public int getType()
		{
			return fType;
		}	
		
		/**
		 * After the shared resolution steps, an existing file or directory at the resolved path
		 * gives PATH_EXIST; a path that does not exist yet is OK.
		 */
		public static BuildDirectoryStatus validate(String path)
		{
			BuildDirectoryStatus ret = OK;
			String buildLocResolved = "";
			try {
				if (!path.isBlank())
				{
					buildLocResolved = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(path);
					if (!Path.ROOT.isValidPath(buildLocResolved))
					{
						ret = INVALID_PATH;
					}
				}
				else
				{
					ret = PATH_EMPTY;
				}	
			} catch (Exception e) {
				ret = ERROR;
			}
			if (OK == ret && (new Path(buildLocResolved).toFile()).exists()) 
			{
				ret = PATH_EXIST;
			}
			return ret;
		}
	}

	/**
	 * Wizard page - Selection of CMake template to be used for new Project setup.
	 * Collects the project name, location and selected template.
	 */
	private class FromTemplatePage
		  extends WizardPage
	{
		/**
		 * Shown as an INFORMATION hint while no template is chosen.
		 */
		private static final String TEMPLATE_EMPTY_MSG = "Select template";
		private Text fTxtProjectName;
		private Button fBtnUseDefaultLocation;
		private Label fLblProjectLocation;
		private Text fTxtProjectLocation;
		private Button fBtnBrowseProjectLocation;
		
		private Combo fCmbTemplateSelection;
		
		/**
		 * Parent container for the default location; null falls back to the workspace root.
		 */
		private IContainer fProjectContainer;
		
		protected FromTemplatePage(String pageName, IContainer projectContainer)
		{
			super(pageName);
			setTitle(PAGE_TITLE_UC_PROJECT_FROM_TEMPLATE);
			
			fProjectContainer = projectContainer;
		}

		/**
		 * The name/location group is built before the template group. initUi runs last, because it
		 * writes the location field and validates using every control.
		 */
		@Override
		public void createControl(Composite parent)
		{
			final Composite baseComposite = new Composite(parent, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(1).applyTo(baseComposite);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(baseComposite);

			createNameLocationGroup(baseComposite);
			createTemplateGroup(baseComposite);
			
			initUi();
			
			setControl(baseComposite);
		}
		
		// === public accessors ===
		
		public String getProjectName()
		{
			return fTxtProjectName.getText();
		}
		
		/**
		 * The text is taken as typed. Variables in it are substituted only for validation, not
		 * here.
		 */
		public IPath getProjectLocation()
		{
			return new Path(fTxtProjectLocation.getText());
		}
		
		/**
		 * Matches the combo text against template names and returns the first match, or null when
		 * nothing is selected.
		 */
		public CmakeTemplate getTemplate()
		{
			return CmakeTemplate.getTemplates().stream()
													 .filter(item -> item.getName().equals(fCmbTemplateSelection.getText()))
													 .findFirst()
													 .orElse(null);
		}

		// === page implementation ===
		
		private void createNameLocationGroup(Composite parent)
		{
			Composite baseComp = new Composite(parent, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(3).applyTo(baseComp);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(baseComp);
			
			// Project name
			Label lblProjectName = new Label(baseComp, SWT.NONE);
			lblProjectName.setText("Project name:");
			fTxtProjectName = new Text(baseComp, SWT.SINGLE | SWT.BORDER);
			GridDataFactory.fillDefaults().span(2, 1).applyTo(fTxtProjectName);
			// While the default-location box is checked, each name edit rewrites the location as
			// default container plus name; for example, container /ws and name demo give /ws/demo.
			// The location field's own listener then validates as well.
			fTxtProjectName.addModifyListener(new ModifyListener()
			{
				@Override
				public void modifyText(ModifyEvent e)
				{
					if (fBtnUseDefaultLocation.getSelection())
					{
						fTxtProjectLocation.setText(getDefaultLocationContainer().append(fTxtProjectName.getText()).toOSString());
					}
					validate();		
				}
			});
			// --------------------------------------------------------------------------------------------- //
			// Project location 
			fBtnUseDefaultLocation = new Button(baseComp, SWT.CHECK);
			GridDataFactory.fillDefaults().span(3, 1).applyTo(fBtnUseDefaultLocation);
			fBtnUseDefaultLocation.setSelection(true);
			fBtnUseDefaultLocation.setText("Use default location");
			// Unchecking enables manual editing and browsing and keeps the current text. Checking
			// disables them again and recomputes the default path from the name.
			fBtnUseDefaultLocation.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					fLblProjectLocation.setEnabled(!fBtnUseDefaultLocation.getSelection());
					fTxtProjectLocation.setEnabled(!fBtnUseDefaultLocation.getSelection());
					fBtnBrowseProjectLocation.setEnabled(!fBtnUseDefaultLocation.getSelection());
					
					if (fBtnUseDefaultLocation.getSelection())
					{
						fTxtProjectLocation.setText(getDefaultLocationContainer().append(fTxtProjectName.getText()).toOSString());
					}
					
					validate();	
				}
			});			
			// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - //					
			fLblProjectLocation = new Label(baseComp, SWT.NONE);
			fLblProjectLocation.setText("Location:");
			fTxtProjectLocation = new Text(baseComp, SWT.SINGLE | SWT.BORDER);
			// Disabled at start because the default location is checked initially.
			fTxtProjectLocation.setEnabled(false);
			fTxtProjectLocation.addModifyListener(new ModifyListener()
			{
				@Override
				public void modifyText(ModifyEvent e)
				{
					validate();
				}
			});
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(fTxtProjectLocation);
			fBtnBrowseProjectLocation = new Button(baseComp, SWT.NONE);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).applyTo(fBtnBrowseProjectLocation);
			fBtnBrowseProjectLocation.setText("Browse...");
			fBtnBrowseProjectLocation.setEnabled(false);
			fBtnBrowseProjectLocation.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// A cancelled dialog returns null and leaves the field unchanged. A chosen
					// folder replaces the text, which triggers validation through the modify
					// listener.
					DirectoryDialog dialog = new DirectoryDialog(getShell());
					dialog.setText("Select Folder");
					String selected = dialog.open();
					if (selected != null)
					{
						fTxtProjectLocation.setText(selected);
					}
				}
			});
		}
		
		private void createTemplateGroup(Composite parent)
		{
			Composite baseComp = new Composite(parent, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(2).applyTo(baseComp);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(baseComp);

			// Template selection
			Label lblSelectTemplate = new Label(baseComp, SWT.NONE);
			lblSelectTemplate.setText("Template:");
			fCmbTemplateSelection = new Combo(baseComp, SWT.READ_ONLY);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(fCmbTemplateSelection);
			// Selecting a template only revalidates; the toolchain page reads the template later
			// through configurePage.
			fCmbTemplateSelection.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					validate();
				}
			});
			// The combo is read-only, so its text is always empty or one of these template names,
			// which is what getTemplate relies on.
			fCmbTemplateSelection.setItems(CmakeTemplate.getTemplates().stream().map(s -> s.getName()).toArray(String[]::new));
		}
		
		// Initialise UI
		private void initUi()
		{
			// Sets the checkbox and the default location explicitly, then validates, so the page
			// starts incomplete and shows the empty-name hint.
			fBtnUseDefaultLocation.setSelection(true);
			fTxtProjectLocation.setText(getDefaultLocationContainer().append(fTxtProjectName.getText()).toOSString());
			validate();
		}
		
		private IPath getDefaultLocationContainer()
		{
			// getLocation of the container gives its file-system location, which is used as the
			// parent folder.
			return (fProjectContainer == null) ? fWorkspaceLoc : fProjectContainer.getLocation(); 
		}
		
		// Validate UI
		private void validate()
		{
			// Checks run name, location and template in that order and stop at the first failure,
			// so only one message is shown at a time. Messages are cleared first so a fixed
			// problem does not leave its old text behind.
			boolean pageValid = true;
			setMessage(null);
			setErrorMessage(null);
			
			// --- Project name ---
			ProjectNameStatus nameStatus = ProjectNameStatus.validate(fTxtProjectName.getText());
			if (ProjectNameStatus.OK != nameStatus) 
			{
				setMessage(nameStatus.getMessage(), nameStatus.getType());
				pageValid = false;
			}
			
			// --- Project location ---
			if (pageValid) {
				ProjectLocationStatus locStatus = ProjectLocationStatus.validate(fTxtProjectLocation.getText());
				if (ProjectLocationStatus.OK != locStatus) 
				{
					setMessage(locStatus.getMessage(), locStatus.getType());
					pageValid = false;
				}
			}
			
			// --- CMake template selection ---
			if (pageValid) {
				// An empty combo text means no template has been picked.
				pageValid = !fCmbTemplateSelection.getText().isEmpty();
				if (!pageValid)
				{
					setMessage(TEMPLATE_EMPTY_MSG, IMessageProvider.INFORMATION);
				}
			}

			setPageComplete(pageValid);
		}

	}
	
	/**
	 * Wizard page - Project with existing CMake sources configuration.
	 * Collects the project name, location and the CMake source and build directory.
	 */
	private class WithExistingPage
		  extends WizardPage
	{
		/**
		 * Folder name appended to the source directory to form the default build directory.
		 */
		private static final String DEFAULT_BUILD_DIR = "config_default";
		
		private Text fTxtProjectName;
		private Button fBtnUseDefaultLocation;
		private Label fLblProjectLocation;
		private Text fTxtProjectLocation;
		private Button fBtnBrowseProjectLocation;
		
		private Text fTxtLinkSourceLocation;
		private Button fBtnBrowseLinkSourceLocation;
		
		private Button fBtnUseDefaultBuildDirectory;
		private Label fLblBuildDirectory;
		private Text fTxtBuildDirectory;
		private Button fBtnBrowseBuildDirectory;
		
		private Label fLblSourcesLocation;
		private Composite fLocationGroup;
		
		private IContainer fProjectContainer;
		
		/**
		 * True while CMake sources were detected at the project location. It makes validate skip
		 * the source-directory check and selects the source-at-location branch on finish.
		 */
		private boolean fSourceAtLocation = false;
		
		public WithExistingPage(String pageName, IContainer projectContainer)
		{
			super(pageName);
			setTitle(PAGE_TITLE_UC_WITH_EXISTING);
			fProjectContainer = projectContainer;
		}

		/**
		 * All groups are created before initUi, because the location listener fired by initUi's
		 * setText touches the source and build controls.
		 */
		@Override
		public void createControl(Composite parent)
		{
			final Composite baseComposite = new Composite(parent, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(1).applyTo(baseComposite);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(baseComposite);

			createNameLocationGroup(baseComposite);
			createLinkedSourcesGroup(baseComposite);
			createBuildLocationGroup(baseComposite);
			
			initUi();
			
			setControl(baseComposite);
		}
		
		// === public accessors ===
		
		public String getProjectName()
		{
			return fTxtProjectName.getText();
		}
		
		public IPath getProjectLocation()
		{
			return new Path(fTxtProjectLocation.getText());
		}
		
		public boolean getSourceAtLocation()
		{
			return fSourceAtLocation;
		}
		
		/**
		 * Returns the raw field text as a Path. When sources sit at the project location, this
		 * field mirrors that location.
		 */
		public Path getSourceLocation()
		{
			return new Path(fTxtLinkSourceLocation.getText());
		}
		
		public Path getBuildDirectory()
		{
			return new Path(fTxtBuildDirectory.getText());
		}

		// === page implementation ===
		
		private void createNameLocationGroup(Composite parent)
		{
			Composite baseComp = new Composite(parent, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(3).applyTo(baseComp);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(baseComp);
			
			// Project name
			Label lblProjectName = new Label(baseComp, SWT.NONE);
			lblProjectName.setText("Project name:");
			fTxtProjectName = new Text(baseComp, SWT.SINGLE | SWT.BORDER);
			GridDataFactory.fillDefaults().span(2, 1).applyTo(fTxtProjectName);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(fTxtProjectName);
			// Name edits rewrite the location while the default box is checked, which in turn
			// fires the location listener and its CMake source detection.
			fTxtProjectName.addModifyListener(new ModifyListener()
			{
				@Override
				public void modifyText(ModifyEvent e)
				{
					if (fBtnUseDefaultLocation.getSelection())
					{
						fTxtProjectLocation.setText(getDefaultLocationContainer().append(fTxtProjectName.getText()).toOSString());
					}
					validate();		
				}
			});
			// --------------------------------------------------------------------------------------------- //
			// Project location 
			fLocationGroup = new Composite(baseComp, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(3).applyTo(fLocationGroup);
			GridDataFactory.fillDefaults().span(3, 1).grab(true, false).applyTo(fLocationGroup);
			
			fBtnUseDefaultLocation = new Button(fLocationGroup, SWT.CHECK);
			GridDataFactory.fillDefaults().span(3, 1).applyTo(fBtnUseDefaultLocation);
			fBtnUseDefaultLocation.setText("Use default location");
			fBtnUseDefaultLocation.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					fLblProjectLocation.setEnabled(!fBtnUseDefaultLocation.getSelection());
					fTxtProjectLocation.setEnabled(!fBtnUseDefaultLocation.getSelection());
					fBtnBrowseProjectLocation.setEnabled(!fBtnUseDefaultLocation.getSelection());
					
					if (fBtnUseDefaultLocation.getSelection())
					{
						fTxtProjectLocation.setText(getDefaultLocationContainer().append(fTxtProjectName.getText()).toOSString());
					}
					
					validate();	
				}
			});						
			// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -//		
			fLblProjectLocation = new Label(fLocationGroup, SWT.NONE);
			fLblProjectLocation.setText("Location:");
			fTxtProjectLocation = new Text(fLocationGroup, SWT.SINGLE | SWT.BORDER);
			fTxtProjectLocation.setEnabled(false);
			fTxtProjectLocation.addModifyListener(new ModifyListener()
			{
				@Override
				public void modifyText(ModifyEvent e)
				{
					// Runs on every change of the location text, whether typed, browsed or derived
					// from the name. When the CMake check accepts the location, the source field
					// is locked to the same path and an information dialog is opened.
					if (CMakeUtils.checkCmakeSourceDirectory(fTxtProjectLocation.getText()))
					{
						// project located in source root 
						fLblSourcesLocation.setEnabled(false);
						fBtnBrowseLinkSourceLocation.setEnabled(false);
						fTxtLinkSourceLocation.setEnabled(false);
						// Setting the source text fires its listener, so while the default build
						// box is checked the build path follows as <location>/config_default.
						fTxtLinkSourceLocation.setText(fTxtProjectLocation.getText());
						fSourceAtLocation = true;
						// Inform the user
						MessageDialog.openInformation(getShell(), DIALOG_TITLE, "Existing CMake sources found at project location.");
					}
					else
					{
						// Outside a source root the source controls are re-enabled, but the field
						// keeps its last text.
						fLblSourcesLocation.setEnabled(true);
						fBtnBrowseLinkSourceLocation.setEnabled(true);
						fTxtLinkSourceLocation.setEnabled(true);
						fSourceAtLocation = false;
					}
					validate();
				}
			});
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(fTxtProjectLocation);
			fBtnBrowseProjectLocation = new Button(fLocationGroup, SWT.NONE);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).applyTo(fBtnBrowseProjectLocation);
			fBtnBrowseProjectLocation.setText("Browse...");
			fBtnBrowseProjectLocation.setEnabled(false);
			fBtnBrowseProjectLocation.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					DirectoryDialog dialog = new DirectoryDialog(getShell());
					dialog.setText("Select Folder");
					String selected = dialog.open();
					if (selected != null)
					{
						fTxtProjectLocation.setText(selected);
					}
				}
			});
		}
		
		private void createLinkedSourcesGroup(Composite parent)
		{
			Composite baseComp = new Composite(parent, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(3).applyTo(baseComp);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(baseComp);

			fLblSourcesLocation = new Label(baseComp, SWT.NONE);
			fLblSourcesLocation.setText("Source directory:");
			fTxtLinkSourceLocation = new Text(baseComp, SWT.SINGLE | SWT.BORDER);			
			fTxtLinkSourceLocation.addModifyListener(new ModifyListener()
			{
				@Override
				public void modifyText(ModifyEvent e)
				{
					String linkLocation = fTxtLinkSourceLocation.getText();
					// Only the default build directory follows the source directory
					if (fBtnUseDefaultBuildDirectory.getSelection()) {
						// A blank source clears the build field instead of producing a bare
						// config_default path. Example: source /ws/app gives
						// /ws/app/config_default, written with the OS separator.
						if(!linkLocation.isBlank()) {
							fTxtBuildDirectory.setText(new Path(linkLocation).append(DEFAULT_BUILD_DIR).toOSString());
						} else {
							fTxtBuildDirectory.setText("");
						}
					}
					validate();
				}
			});
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(fTxtLinkSourceLocation);
			fBtnBrowseLinkSourceLocation = new Button(baseComp, SWT.NONE);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).applyTo(fBtnBrowseLinkSourceLocation);
			fBtnBrowseLinkSourceLocation.setText("Browse...");
			fBtnBrowseLinkSourceLocation.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					DirectoryDialog dialog = new DirectoryDialog(getShell());
					dialog.setText("Select CMake Folder");
					String selected = dialog.open();
					if (selected != null)
					{
						fTxtLinkSourceLocation.setText(selected);
					}
				}
			});
		}
		
		private void createBuildLocationGroup(Composite parent)
		{
			Composite baseComp = new Composite(parent, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(3).applyTo(baseComp);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(baseComp);
			
			// The default build directory box starts checked, so the build field is disabled and
			// filled from the source path.
			fBtnUseDefaultBuildDirectory = new Button(baseComp, SWT.CHECK);
			GridDataFactory.fillDefaults().span(3, 1).applyTo(fBtnUseDefaultBuildDirectory);
			fBtnUseDefaultBuildDirectory.setSelection(true);
			fBtnUseDefaultBuildDirectory.setText("Use default build directory");
			fBtnUseDefaultBuildDirectory.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					boolean useDefault = fBtnUseDefaultBuildDirectory.getSelection();
					fLblBuildDirectory.setEnabled(!useDefault);
					fTxtBuildDirectory.setEnabled(!useDefault);
					fBtnBrowseBuildDirectory.setEnabled(!useDefault);
					
					if (useDefault)
					{
						// When the box is re-checked, the default is rebuilt from the current
						// source text.
						fTxtBuildDirectory.setText(new Path(fTxtLinkSourceLocation.getText()).append(DEFAULT_BUILD_DIR).toOSString());
					}
					
					validate();	
				}
			});			
			
			fLblBuildDirectory = new Label(baseComp, SWT.NONE);
			fLblBuildDirectory.setText("Build directory:");
			fTxtBuildDirectory = new Text(baseComp, SWT.SINGLE | SWT.BORDER);
			fTxtBuildDirectory.setEnabled(false);
			fTxtBuildDirectory.addModifyListener(new ModifyListener()
			{
				@Override
				public void modifyText(ModifyEvent e)
				{
					validate();
				}
			});
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(fTxtBuildDirectory);
			fBtnBrowseBuildDirectory = new Button(baseComp, SWT.NONE);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).applyTo(fBtnBrowseBuildDirectory);
			fBtnBrowseBuildDirectory.setText("Browse...");
			fBtnBrowseBuildDirectory.setEnabled(false);
			fBtnBrowseBuildDirectory.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					DirectoryDialog dialog = new DirectoryDialog(getShell());
					dialog.setText("Select Folder");
					String selected = dialog.open();
					if (selected != null)
					{
						fTxtBuildDirectory.setText(selected);
					}
				}
			});
		}
		
		// Initialise UI
		private void initUi()
		{
			// Writing the location fires the detection listener and the source and build chain
			// before the final validate.
			fBtnUseDefaultLocation.setSelection(true);
			fTxtProjectLocation.setText(getDefaultLocationContainer().append(fTxtProjectName.getText()).toOSString());
			validate();
		}
		
		private IPath getDefaultLocationContainer()
		{
			return (fProjectContainer == null) ? fWorkspaceLoc : fProjectContainer.getLocation(); 
		}
		
		// Validate UI
		private void validate()
		{
			// Uses the template page's order and stop-at-first-failure rule, with source and build
			// checks added. The source check is skipped when sources sit at the project location,
			// since the source path then equals that location.
			boolean pageValid = true;
			setMessage(null);
			setErrorMessage(null);
			
			// --- Project name ---
			ProjectNameStatus nameStatus = ProjectNameStatus.validate(fTxtProjectName.getText());
			if (ProjectNameStatus.OK != nameStatus) 
			{
				setMessage(nameStatus.getMessage(), nameStatus.getType());
				pageValid = false;
			}
			
			// --- Project location ---
			if (pageValid) {
				ProjectLocationStatus locStatus = ProjectLocationStatus.validate(fTxtProjectLocation.getText());
				if (ProjectLocationStatus.OK != locStatus) 
				{
					setMessage(locStatus.getMessage(), locStatus.getType());
					pageValid = false;
				}
			}
			
			// --- CMake source location ---
			if (pageValid && !fSourceAtLocation) {
				SourceDirectoryStatus srcDirStatus = SourceDirectoryStatus.validate(fTxtLinkSourceLocation.getText());
				if (SourceDirectoryStatus.OK != srcDirStatus) 
				{
					setMessage(srcDirStatus.getMessage(), srcDirStatus.getType());
					pageValid = false;
				}
			}	
			
			// --- CMake build directory ---
			if (pageValid) {
				BuildDirectoryStatus bStatus = BuildDirectoryStatus.validate(fTxtBuildDirectory.getText());
				if (BuildDirectoryStatus.OK != bStatus) 
				{
					setMessage(bStatus.getMessage(), bStatus.getType());
					// PATH_EXIST still shows its message but leaves the page complete; any other
					// non-OK build status makes it incomplete.
					pageValid = (BuildDirectoryStatus.PATH_EXIST == bStatus);
				}
			}	
			
			setPageComplete(pageValid);
		}
		
	}
	
	/**
	 * Wizard page - project build target toolchain selection
	 * and specific settings.
	 * Used to collect the default project setup toolchains.
	 */
	public class ToolchainSettingsPage 
		extends WizardPage
	{
		// === Inner definitions ===
		
		/**
		 * Subpages implement toolchain specific selection 
		 * (and respective validation and options evaluation).
		 */
		public abstract class ToolchainSettingsSubpage
		{	
			/**
			 * The name is shown in the toolchain combo and serves as the key for the subpage's
			 * combo data. The toolchain id is matched against the ids passed to
			 * activateToolChains.
			 */
			private String fName;
			private String fToolchainId;
			private String fProjectTypeId;
			/**
			 * Set by createControl and null until then; activateToolChains relies on this to build
			 * the controls only once.
			 */
			protected Composite fControls;
			protected Map<String,String> fOptions; 		// build option Id:value pairs, that needs to be set 
														// for the project/configuration when the toolchain is selected
			
			public ToolchainSettingsSubpage(String name, String toolchainId, String projectTypeId)
			{
				fName = name;
				fToolchainId = toolchainId;
				fProjectTypeId = projectTypeId;
				
				// Subclasses fill this map in getOptions, and the same map object is returned each
				// time.
				fOptions = new HashMap<>();
			}
			
			public String getToolchainId()
			{
				return fToolchainId;
			}

			public String getProjectTypeId()
			{
				return fProjectTypeId;
			}

			public String getName()
			{
				return fName;
			}

			public Composite getControls()
			{
				return fControls;
			}
			
			public Map<String,String> getOptions()
			{
				return fOptions;
			}
			
			/**
			 * Implementations must set fControls, since the stack layout shows that composite.
			 */
			public abstract void createControl(Composite parent);			
			/**
			 * Implementations set the message and completion of the enclosing page.
			 */
			public abstract void validate();
		}
		
		/**
		 * The specific subpage implementation
		 * handling MCU toolchain default selection.
		 * Used to collect the target MCU settings. 
		 */
		public class McuArmGccPage
			   extends ToolchainSettingsSubpage
		{
			private String NO_SELECTION_MESSAGE = "Select STM32 device";
			private TargetWidget fTargetWidget;
			
			public McuArmGccPage(String name, String toolchainId, String projectTypeId)
			{
				super(name, toolchainId, projectTypeId);
			}

			@Override
			public void createControl(Composite parent)
			{
				fControls = new Composite(parent, SWT.NONE);
				GridLayoutFactory.swtDefaults().numColumns(1).applyTo(fControls);
				GridDataFactory.fillDefaults().grab(true, false).applyTo(fControls);
				// -------------- Target/device -------------- //
				Group devSettingsGrp = new Group(fControls, SWT.NONE);
				devSettingsGrp.setText("STM32 device");
				GridLayoutFactory.swtDefaults().applyTo(devSettingsGrp);
				GridDataFactory.fillDefaults().grab(true, false).applyTo(devSettingsGrp);
				// The widget calls validate on each selection change, keeping the page's
				// completion in step with the device choice.
				fTargetWidget = new TargetWidget(devSettingsGrp, SWT.NONE, () -> validate());
				GridDataFactory.fillDefaults().grab(true, false).span(3, 1).applyTo(fTargetWidget);
				
			}

			@Override	
			public void validate()
			{
				// Acts on the enclosing page, replacing its message and completion. A device is
				// required only when the page is not optional, and the wizard always creates the
				// page with isOptional false.
				boolean pageValid = true;
				setMessage(null);
				
				// --- STM32 device ---
				if ( !validTargetSettings() && !fIsOptional) {
					setMessage(NO_SELECTION_MESSAGE, IMessageProvider.INFORMATION);
					pageValid = false;
				}
				
				setPageComplete(pageValid);
			}	
			
			private boolean validTargetSettings()
			{
				// MCU, CPU and core must all be chosen.
				if (fTargetWidget.getSelectedMcu().isPresent() && 
					fTargetWidget.getSelectedCpu().isPresent() &&
					fTargetWidget.getSelectedCore().isPresent()) 
				{
					return true;
				}
				return false;
			}
			
			@Override
			public Map<String, String> getOptions() {
				// Writes the MCU reference name, CPU id and core id under the default toolchain's
				// option ids, using an empty string for any missing part. CPU and core are read
				// only when an MCU is chosen. Example: with no MCU selected, all three values are
				// empty.
				Mcu mcu = fTargetWidget.getSelectedMcu().orElse(null);
				Cpu cpu = null;
				Core core = null;
				if (mcu != null) {
					cpu = fTargetWidget.getSelectedCpu().orElse(null);
					core = fTargetWidget.getSelectedCore().orElse(null);
				}
				
				IToolChainInfo tcInfo = ToolChainHelper.getDefaultToolChain();
				
				fOptions.put(tcInfo.getBuildOptionMcuId(), mcu != null ? mcu.getRefName() : "" ); //$NON-NLS-1$
				fOptions.put(tcInfo.getBuildOptionCpuId(), cpu != null ? cpu.getId() : "" ); //$NON-NLS-1$
				fOptions.put(tcInfo.getBuildOptionCoreId(), core != null ? core.getId() : "" ); //$NON-NLS-1$
				return fOptions;
			}
			
		}
		
		/**
		 * The specific subpage implementation
		 * handling OpenSTLinux toolchain default selection.
		 * Used to collect the OpenSTLinux version setting(s). 
		 */
		public class OpenSTLinuxPage
			   extends ToolchainSettingsSubpage
		{
			private String MISSING_SDK_MESSAGE = "No installed OpenSTLinux version found";
			
			private Combo fOstlVersionCombo;
			
			public OpenSTLinuxPage(String name, String toolchainId, String projectTypeId)
			{
				super(name, toolchainId, projectTypeId);
			}

			@Override
			public void createControl(Composite parent)
			{
				fControls = new Composite(parent, SWT.NONE);
				GridLayoutFactory.swtDefaults().numColumns(2).applyTo(fControls);
				GridDataFactory.fillDefaults().grab(true, false).applyTo(fControls);
				
				// ---- OpenSTLinux Settings group ---- //
				Group ostlGroup = new Group(fControls, SWT.NONE);
				ostlGroup.setText("OpenSTLinux");
				GridLayoutFactory.swtDefaults().numColumns(2).applyTo(ostlGroup);
				GridDataFactory.fillDefaults().grab(true, false).applyTo(ostlGroup);
				
				Label lblVersion = new Label(ostlGroup, SWT.NONE);
				lblVersion.setText("Version:");
				fOstlVersionCombo = new Combo(ostlGroup, SWT.READ_ONLY);
				GridDataFactory.fillDefaults().grab(true, false).applyTo(fOstlVersionCombo);
				// Adds one entry per installed SDK location, using its identifier string.
				for (IMCUExternalTool tool : MCUExternalToolsPlugin.getOpenSTLinuxSDKLocations())
				{
					fOstlVersionCombo.add(tool.getIdentifier());
				}
				// Preselects the first version. With no SDKs installed the combo stays empty,
				// which validate reports.
				fOstlVersionCombo.select(0);
			}

			@Override	
			public void validate()
			{
				// An empty combo means no SDK version can be chosen, which gives a WARNING and an
				// incomplete page.
				boolean pageValid = true;
				setMessage(null);
				
				// --- OpenSTLinux SDK version check ---
				if (fOstlVersionCombo.getText().isEmpty()) {
					setMessage(MISSING_SDK_MESSAGE, IMessageProvider.WARNING);
					pageValid = false;
				}
				
				setPageComplete(pageValid);
			}
			@Override
			public Map<String, String> getOptions() {
				// Only the SDK version is stored; nothing is put under the MCU option id.
				final String SDK_VERSION_OPTION_ID = "com.st.stm32cube.ide.mpu.option.sdkversion"; //$NON-NLS-1$

				fOptions.put(SDK_VERSION_OPTION_ID, fOstlVersionCombo.getText());
	
				return fOptions;
			}
		}
		
		// === Class ToolchainSettingsPage implementation ===
		
		// Strings
		private static final String PAGE_TITLE_TOOLCHAIN_SETTINGS = "Configure default tool-chain settings for the project";
		/**
		 * Set as the page's first message; validate clears it on its first run.
		 */
		private static final String DEVICE_SETTINGS_MSG = "Tool-chain settings can be changed, per build configuration, later.";
		
		// --- Page data ---
		
		// Respective page sub-page lists
		private List<ToolchainSettingsSubpage> fToolchainPages = Arrays.asList(
				new McuArmGccPage("MCU ARM GCC", CMakeUtils.TOOLCHAIN_ID_MCUARMGCC, CMakeUtils.TOOLCHAIN_MCUARMGCC_PROJECTTYPE_ID),
				new OpenSTLinuxPage("OpenSTLinux SDK", CMakeUtils.TOOLCHAIN_ID_OPENSTLINUXSDK, CMakeUtils.TOOLCHAIN_ID_OPENSTLINUXSDK_PROJECTTYPE_ID)
			);
		
		// --- UI ---
		private Composite fBaseComposite;
		
		/**
		 * Items are subpage names, and each name is also a data key mapping to its subpage object.
		 */
		private Combo fCmbToolchainSelection;
		private Label fLblToolchainSelection;
		
		/**
		 * Shows one subpage composite, or a placeholder label, at a time inside
		 * fToolchainSettings.
		 */
		private StackLayout fStackLayout;
		private Composite fToolchainSettings;
		
		/**
		 * When true, McuArmGccPage accepts a missing device.
		 */
		private boolean fIsOptional;
		
		// === ToolchainSettingsPage implementation ===
		
		public ToolchainSettingsPage(String pageName, boolean isOptional)
		{
			super(pageName);
			setTitle(PAGE_TITLE_TOOLCHAIN_SETTINGS);
			setMessage(DEVICE_SETTINGS_MSG);
			
			fIsOptional = isOptional;	
		}
		
		/**
		 * The stack composite is created empty, and activateToolChains adds subpage controls to it
		 * later. Until toolchains are activated, initUi leaves the page incomplete.
		 */
		@Override
		public void createControl(Composite parent)
		{
			fBaseComposite = new Composite(parent, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(2).applyTo(fBaseComposite);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(fBaseComposite);

			// -------------- Toolchain selection -------------- //
	
			// Toolchain selection
			fLblToolchainSelection = new Label(fBaseComposite, SWT.NONE);
			fLblToolchainSelection.setText("Toolchain:");
			fCmbToolchainSelection = new Combo(fBaseComposite, SWT.READ_ONLY);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(fCmbToolchainSelection);
			fCmbToolchainSelection.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					toolchainSelectionChanged();
				}
			});

			// -------------- Toolchain settings -------------- //
			
			// Layout the toolchain pages
			fToolchainSettings = new Composite(fBaseComposite, SWT.NONE);
			GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(fToolchainSettings);
			fStackLayout = new StackLayout();
			fToolchainSettings.setLayout(fStackLayout);
			
			initUi();
			
			setControl(fBaseComposite);
		}
		
		
		// === public accessors ===
		
		public void activateToolChains(List<String> active)
		{
			// Rebuilds the combo from the given ids in order and skips ids with no matching
			// subpage. Subpage controls are created on first activation and kept afterwards, so
			// values entered there survive a later refill. It then selects the first entry and
			// updates the stack and validation; with no match, the combo stays empty and a
			// placeholder label is shown.
			fCmbToolchainSelection.removeAll();
			for (String tsId : active) {
				ToolchainSettingsSubpage controls = getToolchainControls(tsId);
				if( (null != controls))
				{
					if( controls.getControls() == null ) {
						controls.createControl(fToolchainSettings);
						}
					fCmbToolchainSelection.add(controls.getName());
					// Using the name as the data key lets getToolchainPage and the selection
					// handler find the subpage from the combo text.
					fCmbToolchainSelection.setData(controls.getName(), controls);
				}
			}
			fCmbToolchainSelection.select(0);
			toolchainSelectionChanged();
		}
		
		/**
		 * Returns null when the combo is empty or its text has no subpage data.
		 */
		public ToolchainSettingsSubpage getToolchainPage()
		{
			ToolchainSettingsSubpage ret = null;
			String selectedId = fCmbToolchainSelection.getText();
			if (!selectedId.isEmpty())
			{
				Object data = fCmbToolchainSelection.getData(selectedId);
				if (data instanceof ToolchainSettingsSubpage)
				{
					ret = (ToolchainSettingsSubpage) data;
				}
			}
			return ret;
		}
		
		// === event processing ===
		
		// Helper
		private ToolchainSettingsSubpage getToolchainControls(String id)
		{
			// Searches the two fixed subpages by toolchain id and returns null for an unknown id.
			for (ToolchainSettingsSubpage tsControls : fToolchainPages)
			{
				if (id.equals(tsControls.getToolchainId()))
				{
					return tsControls;
				}
			}
			return null;
		}
		
		// Toolchain changed dispatch
		private void toolchainSelectionChanged()
		{
			// Dispose the label of an earlier call that found no supported toolchain
			if (fStackLayout.topControl instanceof Label) {
				// The label is created by this page, so it is disposed before being replaced;
				// subpage composites are kept.
				fStackLayout.topControl.dispose();
			}
			// If supported toolchain available (for the template)
			if (fCmbToolchainSelection.getItemCount() > 0) {
				// getData returns the subpage stored under the selected name.
				ToolchainSettingsSubpage tsControls = (ToolchainSettingsSubpage) fCmbToolchainSelection.getData(fCmbToolchainSelection.getText());
				fStackLayout.topControl = tsControls.getControls();
			}
			else {
				// Toolchain not supported...
				Label na = new Label(fToolchainSettings, SWT.NONE);
				na.setText("No supported toolchains available");
				fStackLayout.topControl = na;
			}
			
			// layout(true, true) re-lays out all descendants, so the control newly on top is sized
			// and shown.
			fBaseComposite.layout(true, true);
			
			validate();
		}
		
		// === page implementation ===
		
		// Initialise UI
		private void initUi()
		{					
			validate();
		}
		
		// Validate UI
		private void validate()
		{
			// The page-level check runs first: if no subpage is selected, the page stays
			// incomplete and shows a hint. Otherwise the page is marked complete, and the
			// subpage's validate then overrides both message and completion, so the subpage has
			// the final say.
			boolean pageValid = true;
			setMessage(null);
			setErrorMessage(null);

			// --- Toolchain selection ---
			ToolchainSettingsSubpage subPage = getToolchainPage();
			if (subPage == null) {
				setMessage("Select default tool-chain", IMessageProvider.INFORMATION);
				pageValid = false;
			}

			setPageComplete(pageValid);
			
			// Validate toolchain specific settings
			if (pageValid) {
				subPage.validate();
			}
		}

	}
	
}
