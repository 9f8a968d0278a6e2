package com.st.stm32cube.ide.cmake;

import com.st.stm32cube.ide.cmake.utils.CMakeOptions;
import com.st.stm32cube.ide.common.utils.ThreadHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.utils.PathUtil;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.eclipse.ui.console.MessageConsole;

/**
 * Builder that runs a CMake configure for the project's active configuration, and skips it when
 * the build directory exists and the stored options are marked active. A failed or refused
 * configure ends the build with OperationCanceledException.
 */
public class CmakeConfigureProjectBuilder extends IncrementalProjectBuilder {
	public static final String BUILDER_ID                       = "com.st.stm32cube.ide.cmake.CmakeConfigureProjectBuilder"; //$NON-NLS-1$
	public static final String BUILDER_ARG_FORCE                = "force";      //$NON-NLS-1$
	public static final String BUILDER_ARG_FORCE_TRUE           = "true";       //$NON-NLS-1$

	private static final String CMAKE_EXE                       = "cmake";      //$NON-NLS-1$
	private static final int CMAKE_EXIT_SUCCESS                 = 0;
	@SuppressWarnings("unused")
	private static final String CMAKE_MSG_CONFIGURE_ERROR       = "CMake configuration failure. Please verify your CMake configuration setup."; //$NON-NLS-1$
	private static final String CMAKE_MSG_EXEC_ERROR_1          = "Cannot run program"; //$NON-NLS-1$
	private static final String CMAKE_MSG_EXEC_ERROR_2          = "Ensure CMake is installed and available from the system PATH."; //$NON-NLS-1$
	private static final String CONSOLE_NAME_PREFIX             = "CMake Configure Console"; //$NON-NLS-1$
	private static final String CONSOLE_HEADER_1                = "**** CMake Configure of configuration";    //$NON-NLS-1$
	private static final String CONSOLE_HEADER_2                = "for project";    //$NON-NLS-1$
	private static final String CONSOLE_HEADER_3                = "****";    //$NON-NLS-1$
	private static final String BUILDER_DIALOG_TITLE            = "CMake Configure"; //$NON-NLS-1$
	private static final String BUILDER_DIALOG_MSG_DIRTY_CACHE  = "Existing build directory found"; //$NON-NLS-1$
	private static final String BUILDER_DIALOG_MSG_CONFIRM      = "Please confirm deletion of directory: "; //$NON-NLS-1$
	private static final String CMAKE_BUILD_TYPE                = "CMAKE_BUILD_TYPE";    //$NON-NLS-1$
	private static final String CMAKE_EXPORT_COMPILE_COMMANDS   = "CMAKE_EXPORT_COMPILE_COMMANDS";   //$NON-NLS-1$
	private static final String CMAKE_TOOLCHAIN_FILE            = "CMAKE_TOOLCHAIN_FILE";    //$NON-NLS-1$
	private static final String DIRTYCACHE_ACTION_LBL_DELETE_RECONFIG = "Delete and Reconfigure"; //$NON-NLS-1$
	private static final String DIRTYCACHE_ACTION_LBL_RECONFIG  = "Reconfigure"; //$NON-NLS-1$
	private static final String DIRTYCACHE_ACTION_LBL_CANCEL_CONFIG = "Cancel"; //$NON-NLS-1$
	public enum DirtyCacheAction {
		DIRTYCACHE_ACTION_DELETE_RECONFIG(DIRTYCACHE_ACTION_LBL_DELETE_RECONFIG),
		DIRTYCACHE_ACTION_RECONFIG(DIRTYCACHE_ACTION_LBL_RECONFIG),
		DIRTYCACHE_ACTION_CANCEL_CONFIG(DIRTYCACHE_ACTION_LBL_CANCEL_CONFIG);
		private String fLabel;
		DirtyCacheAction(String lbl) {
			fLabel = lbl;
		}

		public String getLabel() {
			return fLabel;
		}
	}

	public class CmakeBuildException extends CoreException {
		public CmakeBuildException(String message) {
			super(new Status(Status.ERROR, "com.st.stm32cube.ide.cmake", 75 /* EX_TEMPFAIL */, message , null)); //$NON-NLS-1$
		}
	}

	/*****************************************************************************
	 * Helpers
	 ****************************************************************************/
	private List<String> createCmakeCommand(CMakeOptions cmakeConfiguration) {
		List<String> ret = new ArrayList<String>();
		ret.add(CMAKE_EXE);
		// Add CMake command line invocation options
		ret.add("-S"); //$NON-NLS-1$
		ret.add(cmakeConfiguration.getSourceDirectory());
		ret.add("-B"); //$NON-NLS-1$
		ret.add(cmakeConfiguration.getBuildDirectory());
		// Add generator to CMake command line invocation options
		ret.add("-G" + cmakeConfiguration.getfGenerator()); //$NON-NLS-1$
		// An empty build type is left out, so cmake's own default applies.
		if (!cmakeConfiguration.getfCmakeBuildType().isEmpty()) {
			ret.add("-D" + CMAKE_BUILD_TYPE + "=" + cmakeConfiguration.getfCmakeBuildType()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// Only the exact value "ON" adds the define. Any other value, including "OFF", leaves it
		// out.
		if (cmakeConfiguration.getfCmakeExportCompileCommands().equals("ON")) { //$NON-NLS-1$
			ret.add("-D" + CMAKE_EXPORT_COMPILE_COMMANDS + "=" + cmakeConfiguration.getfCmakeExportCompileCommands()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (!cmakeConfiguration.getfCmakeToolchainFile().isEmpty()) {
			ret.add("-D" + CMAKE_TOOLCHAIN_FILE + "=" + cmakeConfiguration.getfCmakeToolchainFile()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// Split on single spaces: "-DA=1  -DB=2" gives two options once the empty token is
		// dropped. A quoted value containing spaces is split as well.
		for (String opt: cmakeConfiguration.getMiscCommand().split(" ")) { //$NON-NLS-1$
			if (!opt.isEmpty()) {
				ret.add(opt);
			}
		}

		return ret;
	}
	/**
	 * Returns the console associated with this build builder process.
	 *
	 * @param projectName project for which to retrieve console
	 * @param configName build configuration to which this console is tied
	 * @return console instance
	 */
	private IConsole getConsole(String projectName, String configName) {
		String consoleName = CONSOLE_NAME_PREFIX + " [" + projectName + "]";  //$NON-NLS-1$//$NON-NLS-2$
		ConsolePlugin cp = ConsolePlugin.getDefault();
		IConsoleManager cpMan = cp.getConsoleManager();
		IConsole[] consoles = cpMan.getConsoles();
		// An existing console is found by name only. It is cast to IOConsole when used.
		IConsole console = Arrays.stream(consoles).filter(x -> x.getName().equals(consoleName)).findFirst().orElse(null);
		if (console == null) {
			console = new MessageConsole(consoleName, null);
			cpMan.addConsoles(new IConsole[] {console});
		} else {
			((IOConsole) console).clearConsole();
		}
		return console;
	}
	/**
	 * Returns the header for a build process console
	 *
	 * @param projectName name of the project being built
	 * @param configName this builder slot's build configuration name
	 * @return header line
	 */
	private String getConsoleHeader(String projectName, String configName) {
		return String.format("%s %s %s %s %s",CONSOLE_HEADER_1, configName, CONSOLE_HEADER_2, projectName, CONSOLE_HEADER_3); //$NON-NLS-1$
	}
	/**
	 * Output to console
	 * @param ostream console stream to write to
	 * @param data text to write
	 */
	private void consoleOut(IOConsoleOutputStream ostream, String data) {
		try {
			ostream.write(data);
		} catch (IOException e) {
			// Don't care
		}
	}
	/**
	 * Output to console
	 * @param ostream console stream to write to
	 * @param bytes data to write
	 * @param offset start offset (not applied, writing always starts at 0)
	 * @param len number of bytes to write
	 */
	private void consoleOut(IOConsoleOutputStream ostream, byte[] bytes, int offset, int len) {
		try {
			ostream.write(bytes, 0, len);
		} catch (IOException e) {
			// Don't care
		}
	}
	/**
	 * Checks whether the given directory path is considered to be a valid build directory.
	 * @param buildDirectory directory to check
	 * @return true if the directory exists
	 */
	private boolean isValidBuildDirectory(IPath buildDirectory) {
		// A valid build directory seems to be simply existing.
		boolean ret = false;
		// Existence alone counts; a regular file at this path is also taken as an existing build
		// directory.
		File fileHandle = new File(buildDirectory.toOSString());
		if (fileHandle.exists())
			ret = true;
		return ret;
	}


	/*****************************************************************************
	 * Build methods.
	 ****************************************************************************/
	/**
	 * This is the regular "build" invocation.
	 */
	@Override
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
		SubMonitor progress = SubMonitor.convert(monitor, "CMake Configure", 2); //$NON-NLS-1$

		OperationCanceledException excRet = null;
		boolean argForceConfig = false;
		// Only the exact string "true" forces a configure.
		if (null != args) {
			// check if configure is forced.
			String tmp = args.get(BUILDER_ARG_FORCE);
			if (null != tmp) {
				if (tmp.equals(BUILDER_ARG_FORCE_TRUE)) {
					argForceConfig = true;
				}
			}
		}
		IProject project = this.getProject();
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (null != buildInfo) {
			IConfiguration[] buildConfigurations = buildInfo.getManagedProject().getConfigurations();
			if (buildConfigurations.length > 0) {
				// Get the active configuration and its toolchain details
				ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project, false);
				if (null != projectDescription) {
					ICConfigurationDescription defaultConfigDescription = projectDescription.getDefaultSettingConfiguration();
					if (null != defaultConfigDescription) {
						// The configuration is matched to the default setting configuration by id.
						// If none matches, the build returns without configuring and without an
						// error.
						IConfiguration activeConfiguration = Arrays.stream(buildConfigurations).filter(x -> x.getId().equals(defaultConfigDescription.getId())).findFirst().orElse(null);
						if (null != activeConfiguration) {
							// Get a CMake Configuration object and gather configuration details.
							CMakeOptions tmpCMakeConfiguration = new CMakeOptions();
							tmpCMakeConfiguration.load(defaultConfigDescription);
							List<String> cmakeCommand = createCmakeCommand(tmpCMakeConfiguration);
							// Misc options come after the fixed -B, so a "-B" among them is found
							// here and its next token is checked instead. If misc options end with
							// "-B", there is no next token and the build stops with "No build
							// directory argument specified".
							int bFlagIdx = cmakeCommand.lastIndexOf("-B"); //$NON-NLS-1$
							if (-1 != bFlagIdx && bFlagIdx + 1 < cmakeCommand.size()) {
								String cmakeBuildDirectoryParam = cmakeCommand.get(bFlagIdx + 1);
								if ((null != cmakeBuildDirectoryParam) && (!cmakeBuildDirectoryParam.isBlank())) {
									// This is the build directory.
									// Make sure we configure in project's subdirectory given by parameter B
									IPath projectBuildLocation = activeConfiguration.getBuilder().getBuildLocation();
									// The relative -B value is resolved against the build
									// location. cmake's working directory is set to that same
									// location below, so this check and cmake look at the same
									// directory.
									IPath cmakeBuildDirectoryLocation = projectBuildLocation.append(cmakeBuildDirectoryParam);
									boolean existingBuildDirectory = isValidBuildDirectory(cmakeBuildDirectoryLocation);
									// Have we been cmake configured before?
									boolean optionsActive = tmpCMakeConfiguration.isActive();
									/* We need to configure in the following cases:
									 *   1. There is no valid build directory.
									 *   2. The CMake options are not marked as successfully configured.
									 *   3. A configure is forced through the builder arguments.
									 */
									if ((!existingBuildDirectory || !optionsActive || argForceConfig)) {
										// De-activate our CMake configuration as a marker in case the configure process failed
										tmpCMakeConfiguration.deActivate();
										// Check for dirty cache
										final DirtyCacheAction[] dirtyCacheAction = new DirtyCacheAction[] {DirtyCacheAction.DIRTYCACHE_ACTION_RECONFIG};
										if (existingBuildDirectory) {
											// The dialogs and any deletion run on the UI thread,
											// and the builder waits here until the user answers.
											ThreadHelper.runInUiThreadSync(() -> {
												MessageDialog deleteReconfigDialog = new MessageDialog(
														PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), BUILDER_DIALOG_TITLE, null,
														String.format("CMake Configure of configuration '%s' for project '%s'\n\n%s:\n'%s'", //$NON-NLS-1$
																activeConfiguration.getName(), project.getName(),
																BUILDER_DIALOG_MSG_DIRTY_CACHE, cmakeBuildDirectoryLocation),
														MessageDialog.QUESTION, new String[] {
																DirtyCacheAction.DIRTYCACHE_ACTION_DELETE_RECONFIG.getLabel(),
																DirtyCacheAction.DIRTYCACHE_ACTION_RECONFIG.getLabel(),
																DirtyCacheAction.DIRTYCACHE_ACTION_CANCEL_CONFIG.getLabel()
														}, 0);
												int deleteReconfigureReply = deleteReconfigDialog.open();
												if (0 == deleteReconfigureReply) {
													// Delete and Reconfigure
													dirtyCacheAction[0] = DirtyCacheAction.DIRTYCACHE_ACTION_DELETE_RECONFIG;
													// Get the container for the cmake build directory
													IWorkspace workspace = ResourcesPlugin.getWorkspace();
													// One location can map to several workspace
													// containers. All of them are deleted, but only the
													// first location is shown in the confirmation.
													IContainer[] containersToDelete = workspace.getRoot().findContainersForLocationURI(URIUtil.toURI(cmakeBuildDirectoryLocation));
													// We need to ask once again whether to delete the build directory.
													if (containersToDelete.length > 0) {
														// Note: we assume here user pressed "Cancel" in the confirmation dialog, if the modal dialog is closed otherwise.
														if (MessageDialog.openConfirm(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), BUILDER_DIALOG_TITLE,
																String.format("%s '%s'", BUILDER_DIALOG_MSG_CONFIRM, containersToDelete[0].getLocation()))) { //$NON-NLS-1$
															// Now, as user has explicitly re-confirmed this deletion we can simply delete all matching containers...
															try {
																for (IContainer container: containersToDelete) {
																	// Forced delete, so resources out of sync with the
																	// file system are removed too. Each container takes
																	// one unit from a progress of 2.
																	container.delete(true, progress.split(1));
																}
																// Leave the dialog handler; the configure continues below.
																return;
															} catch (Exception e) {
																e.printStackTrace();
																// No configure on a half-deleted build directory
																dirtyCacheAction[0] = DirtyCacheAction.DIRTYCACHE_ACTION_CANCEL_CONFIG;
															} // end try
														} // end if openConfirm
														else {
															// User clicked "Cancel" in confirmation dialog
															dirtyCacheAction[0] = DirtyCacheAction.DIRTYCACHE_ACTION_CANCEL_CONFIG;
														} // end else
													} // end if containersToDelete
													else {
														// we can simply (re-)configure here.
														dirtyCacheAction[0] = DirtyCacheAction.DIRTYCACHE_ACTION_RECONFIG;
													} // end else
												} // end if deleteReconfigureReply
												else if (1 == deleteReconfigureReply) {
													// Reconfigure without deletion.
													dirtyCacheAction[0] = DirtyCacheAction.DIRTYCACHE_ACTION_RECONFIG;
												} // end else if deleteReconfigureReply
												else if (2 == deleteReconfigureReply) {
													// cancel configure
													dirtyCacheAction[0] = DirtyCacheAction.DIRTYCACHE_ACTION_CANCEL_CONFIG;
												} // end if deleteReconfigureReply
											}); // end ThreadHelper.runInUiThreadSync()
										}
										// Deletion may have used none, some or all of the
										// progress. This resets it so the final refresh always has
										// one unit.
										progress.setWorkRemaining(1);
										if (DirtyCacheAction.DIRTYCACHE_ACTION_CANCEL_CONFIG != dirtyCacheAction[0]) {
											// Invoke cmake with our arguments here... building shouldn't be necessary.
											progress.subTask(String.format("%s %s %s", "Invoking ", CMAKE_EXE, "...")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
											// Get the environment for the active configuration
											// Apply the build's path to the process builder for finding the tools
											IEnvironmentVariable activeConfigurationPathVar = CCorePlugin.getDefault().
												getBuildEnvironmentManager().getContributedEnvironment().getVariable("PATH", defaultConfigDescription); //$NON-NLS-1$
											if (activeConfigurationPathVar != null) {
												// cmake is looked up on the configuration's PATH. If
												// it is not found there, the bare "cmake" name stays
												// in the command.
												IPath toolLocation = PathUtil.findProgramLocation(CMAKE_EXE, activeConfigurationPathVar.getValue());
												if (toolLocation != null) {
													cmakeCommand.set(0, toolLocation.toOSString());
												}
											}
											ProcessBuilder procBuilder = new ProcessBuilder(cmakeCommand.toArray(new String[cmakeCommand.size()]));
											// Relative -S and -B paths are resolved from this
											// directory.
											procBuilder.directory(new File(projectBuildLocation.toOSString()));
											// stderr is merged into stdout, so the single read
											// loop below shows errors as well. This also keeps the
											// process from stalling on an unread stderr pipe.
											procBuilder.redirectErrorStream(true);
											// Get the active toolchain's environment variables
											Map<String, String> cmakeEnvironment = procBuilder.environment();
											// Only the configuration's build environment is passed
											// on; nothing is inherited from the IDE process.
											cmakeEnvironment.clear();
											IEnvironmentVariable[] configEnvironment = CCorePlugin.getDefault().getBuildEnvironmentManager().getVariables(defaultConfigDescription, true);
											for (var envVar: configEnvironment) {
												if (null != envVar) {
													cmakeEnvironment.put(envVar.getName(), envVar.getValue());
												}
											}
											// On Windows the path variable is handed to cmake
											// under the name "Path".
											if (Platform.getOS().equals(Platform.OS_WIN32)) {
												String pathVal = cmakeEnvironment.remove("PATH"); //$NON-NLS-1$
												cmakeEnvironment.put("Path", pathVal); //$NON-NLS-1$
											}
											// Spawn a console in which we display the cmake generate results.
											IConsole console = getConsole(project.getName(), activeConfiguration.getName());
											((IOConsole) console).activate();
											IOConsoleOutputStream consoleStream = ((IOConsole) console).newOutputStream();
											// Write some introductory text and the exact command line
											consoleOut(consoleStream, getConsoleHeader(project.getName(), activeConfiguration.getName()) + "\n"); //$NON-NLS-1$
											// The arguments are joined with spaces and not quoted,
											// for display only.
											consoleOut(consoleStream, String.join(" ", procBuilder.command()) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
											// Run the command.
											try {
												Process p = procBuilder.start();
												// Visualize output on console
												try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
													String cmakeOutput;
													while ((cmakeOutput = br.readLine()) != null) {
														consoleOut(consoleStream, cmakeOutput + "\n"); //$NON-NLS-1$
														// Allow the user to stop configure prematurely
														if (progress.isCanceled()) {
															p.destroy();
															consoleOut(consoleStream, "\nAborted..."); //$NON-NLS-1$
															break;
														}
													}
												}
												// A destroyed or failing cmake gives a non-zero exit
												// and leaves the configuration inactive.
												if (CMAKE_EXIT_SUCCESS == p.waitFor()) {
													// CMake configure went fine, we can "activate" this configuration
													tmpCMakeConfiguration.activate();
												} else {
													excRet = new OperationCanceledException();
												}
											} catch (Exception e) {
												// Most likely, the cmake command wasn't found, let's warn the user.
												consoleOut(consoleStream, String.format("%s: \"%s\": %s\n", CMAKE_MSG_EXEC_ERROR_1, CMAKE_EXE, CMAKE_MSG_EXEC_ERROR_2)); //$NON-NLS-1$
												excRet = new OperationCanceledException();
											}
											try {
												consoleStream.close();
											} catch (IOException e) {
												// Don't care
											}
											try {
												// Files generated by cmake become visible in the
												// workspace. A refresh failure does not change the
												// outcome.
												project.refreshLocal(IResource.DEPTH_INFINITE, progress.split(1));
											} catch (CoreException e) {
												// Ignore, we want to exit anyway.
											}
										} // end if (DirtyCacheAction.DIRTYCACHE_ACTION_CANCEL_CONFIG != dirtyCacheAction[0])
										else {
											// The user cancelled, or deletion failed part way;
											// configuring a half-deleted directory is not done.
											excRet = new OperationCanceledException();
										}
									} // endif configure needed
								} // end if (null != cmakeBuildDirectoryParam)
								else {
									excRet = new OperationCanceledException("No build directory specified."); //$NON-NLS-1$
								}
							} // end if (-1 != bFlagIdx && bFlagIdx + 1 < cmakeCommand.size())
							else {
								excRet = new OperationCanceledException("No build directory argument specified."); //$NON-NLS-1$
							}
						} // endif (null != activeConfiguration)
					} // endif (null != defaultConfigDescription)
				} // endif (null != projectDescription)
			} // endif  (buildConfigurations.length)
		} // endif (null != buildInfo)
		// This is thrown only after the console is closed and the project refreshed, so the output
		// stays visible.
		if (null != excRet)
			throw excRet;
		progress.done();
		// No other projects are registered for deltas.
		return null;
	}
}
