/*
 * Creates Eclipse CDT projects that build with CMake, either from an existing CMake source tree or
 * from a template. Each of the two IRunnableWithProgress tasks, obtained through the factory
 * methods at the end, first creates a bare CDT project with createBaseCdtProject. The
 * project-setup task then optionally links the source directory and calls setupForCmake, while the
 * template task hands the project to the template's generator. Both then refresh the project. The
 * static helpers log their failures and return null or false, and the tasks turn those results
 * into InvocationTargetException so the caller running the operation sees one failure path.
 */
package com.st.stm32cube.ide.cmake.utils;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.projectcreation.core.ProjectUtilities;
import com.st.stm32cube.ide.cmake.wizards.templates.CmakeTemplate;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CMakeUtils {
	
	public static final String TOOLCHAIN_ID_MCUARMGCC = "com.st.stm32cube.ide.mcu.gnu.managedbuild.toolchain.exe.debug";
	public static final String TOOLCHAIN_MCUARMGCC_PROJECTTYPE_ID = "com.st.stm32cube.ide.mcu.gnu.managedbuild.projecttype.exe";
	public static final String TOOLCHAIN_ID_OPENSTLINUXSDK = "com.st.stm32cube.ide.mpu.gnu.managedbuild.toolchain.base";
	public static final String TOOLCHAIN_ID_OPENSTLINUXSDK_PROJECTTYPE_ID = "com.st.stm32cube.ide.mpu.gnu.managedbuild.projecttype.exe";
	
	public static final String CMAKE_PROJECT_NATURE_ID = "com.st.stm32cube.ide.cmake.CmakeConfigProjectNature";
	public static final String CMAKE_CONFIGURE_BUILDER_ID = "com.st.stm32cube.ide.cmake.CmakeConfigureProjectBuilder";
	
	/**
	 * Runs the import of an existing CMake source directory: create the project, link the sources
	 * when they live elsewhere, then convert the project to a CMake build through setupForCmake.
	 */
	public static class CmakeProjectSetupTask implements IRunnableWithProgress
	{
		private String fProjectName;
		private IPath fProjectLocation;
		private IPath fSourceLocation;
		private String fToolchainId;
		private String fProjectTypeId;
		private List<CMakeBuildConfigurationSetup> fBuildConfigSetups;
		private List<CMakeBuildTarget> fBuildTargetSetups;
		
		/**
		 * ctor
		 * 
		 * @param projectName
		 * @param projectLocation
		 * @param sourceLocation
		 * @param toolchainId
		 * @param projectTypeId
		 * @param buildConfigSetups
		 * @param buildTargetSetups
		 */
		public CmakeProjectSetupTask(String projectName, IPath projectLocation, IPath sourceLocation, 
				String toolchainId, String projectTypeId, 
				List<CMakeBuildConfigurationSetup> buildConfigSetups,
				List<CMakeBuildTarget> buildTargetSetups) {
			
			fProjectName = projectName;
			fProjectLocation = projectLocation;
			fSourceLocation = sourceLocation;
			fToolchainId = toolchainId;
			fProjectTypeId = projectTypeId;
			fBuildConfigSetups = buildConfigSetups;
			fBuildTargetSetups = buildTargetSetups;
		}
		

		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			
			// The locations are compared only after variable substitution, so a location written
			// with variables and its expanded form count as the same directory. When they are the
			// same, no link is created.
			boolean linkSources = false;

			// if project and source location differs, create symbolic link in project
			try {
				String locationResolved = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(fProjectLocation.toString());
				String sourceLocationResolved = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(fSourceLocation.toString());
				if (!locationResolved.equals(sourceLocationResolved)) {
					linkSources = true;
				}
			}
			catch (CoreException ex) {
				throw new InvocationTargetException(ex);
			}
			
			/**
			 * Project setup steps
			 */
			if (monitor != null) {
				monitor.beginTask("Configure project for CMake", 3);
			}
			// Step 1, create CDT project
			IProject projectHandle = CMakeUtils.createBaseCdtProject(fProjectName, fProjectLocation);
			// A null handle means a project of that name already existed or creation threw;
			// createBaseCdtProject has already logged which.
			if (projectHandle != null) {
				
				if (monitor != null) {
					monitor.worked(1);
				}
				// Step 1b, additional link source location
				if (linkSources) {
					// The link is named after the last segment of the source path, so a source
					// location of /home/u/fw appears in the project as folder fw.
					IFolder sourceLink = linkDirectory(projectHandle, fSourceLocation.toString());
					if (sourceLink == null) {
						throw new InvocationTargetException(new Exception("Project setup failed. Failed linking source directory"));
					}
				}
				// Step 2, setup CDT per given configurations
				if(!setupForCmake(projectHandle, fToolchainId, fProjectTypeId, fBuildConfigSetups, fBuildTargetSetups)) {
					throw new InvocationTargetException(new Exception("Project setup failed"));
				}
				if (monitor != null) {
					monitor.worked(1);
				}
				// Finally, refresh project
				if (monitor != null) {
					monitor.worked(1);
				}
				// A failed refresh is ignored because the project is already fully configured at
				// this point; only the workspace view may be stale.
				try {
					projectHandle.refreshLocal(IResource.DEPTH_INFINITE, monitor);
					if (monitor != null) {
						monitor.worked(1);
					}
				}
				catch (CoreException ex) {
					// NOP
				}
			}
			else {
				throw new InvocationTargetException(new Exception("Project creation failed"));
			}
		}
		
	}
	
	/**
	 * Runs template-based creation: after the bare project exists, the template's generator
	 * receives the project, toolchain id, project type id and the option map unchanged, and a
	 * false result aborts with an exception.
	 */
	public static class CmakeTemplateSetupTask implements IRunnableWithProgress
	{
		private CmakeTemplate fTemplate;
		private String fProjectName;
		private IPath fProjectLocation;
		private String fToolchainId;
		private String fProjectTypeId;
		private Map<String, String> fTsOptions;
		
		/**
		 * ctor
		 * 
		 * @param template
		 * @param projectName
		 * @param projectLocation
		 * @param toolchainId
		 * @param projectTypeId
		 * @param tsOptions
		 */
		public CmakeTemplateSetupTask(CmakeTemplate template, String projectName, IPath projectLocation, String toolchainId, String projectTypeId, Map<String, String> tsOptions) {
			
			fTemplate = template;
			fProjectName = projectName;
			fProjectLocation = projectLocation;
			fToolchainId = toolchainId;
			fProjectTypeId = projectTypeId;
			fTsOptions = tsOptions;
		}
		
		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

			/**
			 * Template setup steps
			 */
			if (monitor != null) {
				monitor.beginTask("Executing template...", 3);
			}
			// Step 1, create CDT project
			IProject projectHandle = CMakeUtils.createBaseCdtProject(fProjectName, fProjectLocation);
			if (projectHandle != null) {
				
				if (monitor != null) {
					monitor.worked(1);
				}
				// Step 2, modify per given template (copy/link source location and setup CDT per given configurations)
				if(!fTemplate.getGenerator().generate(projectHandle, fToolchainId, fProjectTypeId, fTsOptions)) {
					throw new InvocationTargetException(new Exception("Project setup failed"));
				}
				if (monitor != null) {
					monitor.worked(1);
				}
				// Finally, refresh project
				if (monitor != null) {
					monitor.worked(1);
				}
				try {
					projectHandle.refreshLocal(IResource.DEPTH_INFINITE, monitor);
					if (monitor != null) {
						monitor.worked(1);
					}
				}
				catch (CoreException ex) {
					// NOP
				}
			}
			else {
				throw new InvocationTargetException(new Exception("Project creation failed"));
			}
		}
	}

	/**
	 * Creates "nature-less" CDT project.
	 * 
	 * @param projectName
	 * @param location
	 * @return
	 */
	public static IProject createBaseCdtProject(String projectName, IPath location) {

		// The result stays null unless createCProject succeeds, so both the already-exists case
		// and any exception give the caller null rather than an existing or half-made project.
		IProject ret = null;
		IWorkspace wc = ResourcesPlugin.getWorkspace();
		IProject project = wc.getRoot().getProject(projectName);
		
		if (!project.exists()) {
			IProjectDescription projDesc = wc.newProjectDescription(project.getName());
			// With no location the description keeps its default, which places the project under
			// the workspace root.
			if (location != null) {
				projDesc.setLocation(location);
			}
			try {
				ret = CCorePlugin.getDefault().createCProject(projDesc, project, null, "org.eclipse.cdt.debug");
			}
			catch (Exception ex) {
				MCULoggerPlugin.logException("com.st.stm32cube.ide.cmake", ex, "createBaseCdtProject, Failed create project.");
			}
		}
		else {
			MCULoggerPlugin.logErrorMessage("com.st.stm32cube.ide.cmake", "createBaseCdtProject, project already exists: " + projectName);
		}
		return ret;
	}
	
	/**
	 * Modifies given CDT project to build with CMake.
	 */
	public static boolean setupForCmake(IProject project, String toolchainId, String projectTypeId, List<CMakeBuildConfigurationSetup> buildConfigSetups, List<CMakeBuildTarget> buildTargetSetups) {
		
		// ret becomes true only after every step including saving build info; errMsg records which
		// precondition failed, and errExc holds an exception caught during setup, each logged once
		// at the end.
		boolean ret = false;
		String errMsg = "";
		Exception errExc = null;
		
		/**
		 * Common stuff for ManagedBuildSystem based project
		 */
		IToolChain toolChain = ManagedBuildManager.getExtensionToolChain(toolchainId);
		IProjectType projType = ManagedBuildManager.getExtensionProjectType(projectTypeId);
		if ((toolChain != null)  && (projType != null))
		{
			// Only extension configurations matching both the toolchain and the project type are
			// candidates, and an empty result stops setup before the project is touched.
			IConfiguration[] configs = ManagedBuildManager.getExtensionConfigurations(toolChain, projType);
			
			/**
			 * Config per configuration setup
			 */
			if (configs.length > 0)
			{
				ICProjectDescriptionManager projectDescMngr = CoreModel.getDefault().getProjectDescriptionManager();
				try {
					ICProjectDescription description = projectDescMngr.createProjectDescription(project, false);

					IManagedBuildInfo buildInfo = ManagedBuildManager.createBuildInfo(project);
					if (buildInfo != null) {
						
						ManagedProject managedProject = new ManagedProject(project, projType);
						buildInfo.setManagedProject(managedProject); 

						// Each setup produces one CDT configuration. An empty list still writes
						// the description, adds the nature and builder, and returns true, leaving
						// a project with no configurations.
						for (CMakeBuildConfigurationSetup configSetup : buildConfigSetups) {
							/**
							 * CDT part
							 */
							Configuration buildConfigTemplate = (Configuration)configs[0];
							// calculateChildId derives a fresh id from the template's id, giving
							// every configuration created in this loop a distinct id.
							Configuration buildConfigNew = new Configuration(managedProject, buildConfigTemplate, ManagedBuildManager.calculateChildId(buildConfigTemplate.getId(), null), false, true);
							
							// Create internal CDT structure
							ICConfigurationDescription cfgDes = description.createConfiguration(ManagedBuildManager.CFG_DATA_PROVIDER_ID, buildConfigNew.getConfigurationData());
							buildConfigNew.setConfigurationDescription(cfgDes);
							buildConfigNew.exportArtifactInfo();
							
							// Set config name
							buildConfigNew.setName(configSetup.getConfigurationName());
							
							// Override build command
							buildConfigNew.setBuildCommand("cmake");
							
							// Configure config specific builder for cmake
							IBuilder builder = buildConfigNew.getEditableBuilder();
							if (builder != null) {
								// Turning managed build off stops CDT from generating its own
								// makefiles, so the builder just runs the cmake command in the
								// build path.
								builder.setManagedBuildOn(false);
								builder.setBuildPath(configSetup.getBuildLocation());
								builder.setUseDefaultBuildArgsOnly(false);	// "Use build arguments"
								// With the build command set to cmake, a build directory of
								// build/Debug makes the builder run cmake --build build/Debug.
								builder.setArguments("--build " + configSetup.getCmakeOptions().getBuildDirectory());	// Build arguments
								// An empty incremental target adds nothing to a normal build,
								// while a clean passes --target clean after the build arguments so
								// cmake runs its clean target.
								builder.setIncrementalBuildTarget("");
								builder.setCleanBuildTarget("--target clean");
							}
							
							// setup options
							IToolChain buildConfigNewToolchain = buildConfigNew.getToolChain();
							// Keys are superclass ids of toolchain options; an id the cloned
							// toolchain does not have is logged and skipped, and setup carries on
							// with the remaining options.
							for (Map.Entry<String,String> optionEntry : configSetup.getToolOptions().entrySet()) {
								
								IOption option = buildConfigNewToolchain.getOptionBySuperClassId(optionEntry.getKey());
								if (option != null) {
									ManagedBuildManager.setOption(buildConfigNew, buildConfigNewToolchain, option, optionEntry.getValue());
								}
								else {
									MCULoggerPlugin.logErrorMessage("com.st.stm32cube.ide.cmake", "setupForCmake, option not available" + optionEntry.getKey());
								}
							}
							
							/**
							 * CMake part
							 */
							CMakeOptions cmakeOpts = configSetup.getCmakeOptions();
							if (cmakeOpts != null) {
								// Stored per configuration description, so each build
								// configuration keeps its own CMake settings.
								cmakeOpts.store(cfgDes);
							}
						}
						
						/**
						 * Write setups into project
						 */
						projectDescMngr.setProjectDescription(project, description);

						/**
						 * Template specific setup steps
						 */
						ProjectUtilities.setProjectNature(project, CMAKE_PROJECT_NATURE_ID);
						// The description is re-read after the nature is set so the modified build
						// spec is based on the current description.
						IProjectDescription descriptionUpdated = project.getDescription();
						ICommand cmakeBuildCommand = descriptionUpdated.newCommand();
						cmakeBuildCommand.setBuilderName(CMAKE_CONFIGURE_BUILDER_ID);
						List<ICommand> commands = new ArrayList<> ();
						commands.add(cmakeBuildCommand);
						// The configure builder is placed ahead of every existing builder, so the
						// CMake configure step runs before the CDT build in each build cycle.
						commands.addAll(Arrays.asList(descriptionUpdated.getBuildSpec()));
						descriptionUpdated.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
						project.setDescription(descriptionUpdated, null);							
						
						// Saving the build info persists the managed project and its
						// configurations to the project.
						ManagedBuildManager.saveBuildInfo(project, true);
						ret = true;
					}
					else {
						errMsg = "setupForCmake, Failed create build info.";
					}
				}
				catch (Exception ex) {
					// Setup stops here with ret still false, but changes already applied to the
					// project, such as the build info or nature, are not rolled back.
					errExc = ex;
				}
			}
			else {
				errMsg = "setupForCmake, config template not found.";
			}
		}
		else {
			errMsg = "setupForCmake, toolchain/projecttype not found.";
		}
		// At most one of the two is set on any path, since errMsg is assigned only in the
		// precondition branches and errExc only in the catch.
		if (!errMsg.isEmpty()) {
			MCULoggerPlugin.logErrorMessage("com.st.stm32cube.ide.cmake", errMsg);
		}
		if (errExc != null) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.cmake", errExc, "setupForCmake, Failed setup project.");
		}
		return ret;
	}

	/**
	 * Create link to given target inside specified project.
	 * @param project
	 * @param target
	 * @return
	 */
	public static IFolder linkDirectory(IProject project, String target) {
		
		// The link name is the last segment of the target, e.g. a target of C:/src/app yields
		// folder app at the project root.
		IPath targetPath = new Path(target);
		String linkName = targetPath.lastSegment();
		IFolder link = project.getFolder(linkName);
		try {
			// ALLOW_MISSING_LOCAL lets the link be created even when the target directory does not
			// exist yet.
			link.createLink(targetPath, IResource.ALLOW_MISSING_LOCAL, null);
		}
		catch (CoreException ex) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.cmake", ex, "CmakeToSTM32CubeIdeWizard, failed to create link.");
		}
		// Success is judged by whether the folder exists afterwards rather than by the exception,
		// so a null result always means no folder of that name is present.
		return link.exists() ? link : null;
	}
	
	/**
	 * Validate existance of valid CMake project directory.
	 * 
	 * @param path
	 * @return
	 */
	public static boolean checkCmakeSourceDirectory(String path) {
		
		boolean valid = false;
		// Null or blank paths are rejected before any substitution; any exception, such as an
		// undefined variable in the path, also leaves the result false.
		if ((path != null) && !path.isBlank()) {
			try {
				String pathResolved = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(path);
				File fileHandle = new File(pathResolved);
				if (fileHandle .isDirectory()) {
					// The directory counts as a CMake project only when it directly contains
					// CMakeLists.txt; a file of that name in a subdirectory does not count.
					File cmakeFile = new File(pathResolved + "/CMakeLists.txt");
					if (cmakeFile.exists()) {
						valid = true;
					}
				}
			}
			catch (Exception e) {
				// NOP
			}
		}
		return valid;
	}
	
	/**
	 * Factory method
	 * 
	 * @param projectName
	 * @param projectLocation
	 * @param sourceLocation
	 * @param toolchainId
	 * @param projectTypeId
	 * @param buildConfigSetups
	 * @param buildTargetSetups
	 * @return
	 */
	public static IRunnableWithProgress createCmakeProjectSetupTask(String projectName, IPath projectLocation, IPath sourceLocation, 
			String toolchainId, String projectTypeId, 
			List<CMakeBuildConfigurationSetup> buildConfigSetups,
			List<CMakeBuildTarget> buildTargetSetups)
	{
		// Returns the task unstarted; nothing is created until the caller runs it with a monitor.
		return new CmakeProjectSetupTask(projectName, projectLocation, sourceLocation, toolchainId, projectTypeId, buildConfigSetups, buildTargetSetups);
	}
	
	/**
	 * Factory method
	 * 
	 * @param template
	 * @param projectName
	 * @param projectLocation
	 * @param toolchainId
	 * @param projectTypeId
	 * @param tsOptions
	 * @return
	 */
	public static IRunnableWithProgress createCmakeTemplateSetupTask(CmakeTemplate template, String projectName, IPath projectLocation, String toolchainId, String projectTypeId, Map<String, String> tsOptions) {
		
		// Like the other factory, this only captures the arguments; the template generator is
		// first called when the task is run.
		return new CmakeTemplateSetupTask(template, projectName, projectLocation, toolchainId, projectTypeId, tsOptions);
	}
}
