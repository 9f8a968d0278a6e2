/*
 * Stand-in for Eclipse CDT's managed build manager: the project types and tool-chains declared
 * to the extension point org.eclipse.cdt.managedbuilder.core.buildDefinitions, and the projects'
 * build information, saved into the projects' descriptions and read from them when the IDE has none.
 */
package org.eclipse.cdt.managedbuilder.core;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class ManagedBuildManager {

	public static final String CFG_DATA_PROVIDER_ID = "org.eclipse.cdt.managedbuilder.core.configurationDataProvider"; //$NON-NLS-1$

	private static final Map<IProject, IManagedBuildInfo> fBuildInfos = new ConcurrentHashMap<>();
	private static final Random fRandom = new Random();
	private static final String BUILD_SYSTEM_STORAGE = "cdtBuildSystem"; //$NON-NLS-1$

	private record ProjectType(IConfigurationElement element) implements IProjectType {
	}

	private static class ManagedBuildInfo implements IManagedBuildInfo {
		private IManagedProject fManagedProject;

		@Override
		public void setManagedProject(IManagedProject project) {
			fManagedProject = project;
		}

		@Override
		public IManagedProject getManagedProject() {
			return fManagedProject;
		}
	}

	private static Stream<IConfigurationElement> projectTypes() {
		return Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.cdt.managedbuilder.core.buildDefinitions")) //$NON-NLS-1$
				.filter(element -> element.getName().equals("projectType")); //$NON-NLS-1$
	}

	private static Stream<IConfigurationElement> configurations(IConfigurationElement projectType) {
		return Arrays.stream(projectType.getChildren("configuration")); //$NON-NLS-1$
	}

	private static IConfigurationElement toolChainOf(IConfigurationElement configuration) {
		return configuration.getChildren("toolChain")[0]; //$NON-NLS-1$
	}

	public static IProjectType getExtensionProjectType(String id) {
		return projectTypes().filter(element -> element.getAttribute("id").equals(id)).findFirst() //$NON-NLS-1$
				.map(ProjectType::new).orElse(null);
	}

	public static IToolChain getExtensionToolChain(String id) {
		return projectTypes().flatMap(ManagedBuildManager::configurations).map(ManagedBuildManager::toolChainOf)
				.filter(element -> element.getAttribute("id").equals(id)).findFirst() //$NON-NLS-1$
				.map(ToolChain::new).orElse(null);
	}

	/**
	 * @return the configurations that the project type declares with the tool-chain
	 */
	public static IConfiguration[] getExtensionConfigurations(IToolChain toolChain, IProjectType projectType) {
		return configurations(((ProjectType) projectType).element())
				.filter(element -> toolChainOf(element).getAttribute("id").equals(toolChain.getId())) //$NON-NLS-1$
				.map(Configuration::new).toArray(IConfiguration[]::new);
	}

	public static IManagedBuildInfo createBuildInfo(IProject project) {
		IManagedBuildInfo buildInfo = new ManagedBuildInfo();
		fBuildInfos.put(project, buildInfo);
		return buildInfo;
	}

	public static IManagedBuildInfo getBuildInfo(IProject project) {
		return fBuildInfos.computeIfAbsent(project, ManagedBuildManager::loadBuildInfo);
	}

	/**
	 * @return the build information stored in the project's description, or null when it has none
	 */
	private static IManagedBuildInfo loadBuildInfo(IProject project) {
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project, false);
		if (description == null) {
			return null;
		}
		ManagedProject managedProject = new ManagedProject(project, null);
		try {
			for (ICConfigurationDescription cfgDes : description.getConfigurations()) {
				ICStorageElement storage = cfgDes.getStorage(BUILD_SYSTEM_STORAGE, false);
				if (storage != null) {
					new Configuration(managedProject, cfgDes, storage);
				}
			}
		} catch (CoreException e) {
			Platform.getLog(ManagedBuildManager.class).log(e.getStatus());
			return null;
		}
		IManagedBuildInfo buildInfo = new ManagedBuildInfo();
		buildInfo.setManagedProject(managedProject);
		return buildInfo;
	}

	/**
	 * Stores the build settings of the project's configurations in its description, which writes them to its .cproject file.
	 */
	public static boolean saveBuildInfo(IProject project, boolean force) {
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project, true);
		if (!fBuildInfos.containsKey(project) || description == null) {
			return false;
		}
		try {
			for (ICConfigurationDescription cfgDes : description.getConfigurations()) {
				IConfiguration config = getConfigurationForDescription(cfgDes);
				if (config != null) {
					((Configuration) config).store(cfgDes.getStorage(BUILD_SYSTEM_STORAGE, true));
				}
			}
			CoreModel.getDefault().setProjectDescription(project, description);
		} catch (CoreException e) {
			Platform.getLog(ManagedBuildManager.class).log(e.getStatus());
			return false;
		}
		return true;
	}

	public static String calculateChildId(String superId, String suffix) {
		// Unlike CDT, which keeps a version part of superId at the end of the new id, this stub
		// only appends a dot and the suffix, or a random non-negative int when suffix is null, so
		// "a.b" with null gives something like "a.b.42".
		return superId + "." + ((suffix != null) ? suffix : Integer.toString(fRandom.nextInt(Integer.MAX_VALUE))); //$NON-NLS-1$
	}

	public static IOption setOption(IConfiguration config, IToolChain holder, IOption option, String value) {
		((ToolChain.Option) option).setValue(value);
		// config and holder are ignored: the given option takes the value itself and is returned,
		// while CDT may make and return a new option in the holder.
		return option;
	}

	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription cfgDes) {
		IManagedBuildInfo buildInfo = getBuildInfo(cfgDes.getProjectDescription().getProject());
		if (buildInfo == null || buildInfo.getManagedProject() == null) {
			return null;
		}
		return Arrays.stream(buildInfo.getManagedProject().getConfigurations())
				.filter(config -> config.getId().equals(cfgDes.getId())).findFirst().orElse(null);
	}
}
