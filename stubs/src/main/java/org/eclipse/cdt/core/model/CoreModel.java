/*
 * Stand-in for Eclipse CDT's core model: the projects' descriptions, their configurations and settings storage,
 * kept while the IDE runs. As in CDT, a description asked for writing is a copy, stored when it is set.
 */
package org.eclipse.cdt.core.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.resources.IProject;

public class CoreModel implements ICProjectDescriptionManager {

	private static final CoreModel fDefault = new CoreModel();

	private final Map<IProject, ProjectDescription> fDescriptions = new ConcurrentHashMap<>();

	public static CoreModel getDefault() {
		return fDefault;
	}

	public ICProjectDescriptionManager getProjectDescriptionManager() {
		return this;
	}

	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		ProjectDescription stored = fDescriptions.get(project);
		return (stored != null && write) ? stored.copy() : stored;
	}

	@Override
	public ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) {
		return new ProjectDescription(project);
	}

	@Override
	public void setProjectDescription(IProject project, ICProjectDescription des) {
		fDescriptions.put(project, (ProjectDescription) des);
	}

	private static class ProjectDescription implements ICProjectDescription {
		private final IProject fProject;
		private final List<ConfigurationDescription> fConfigurations = new ArrayList<>();
		private ConfigurationDescription fActive;

		ProjectDescription(IProject project) {
			fProject = project;
		}

		ProjectDescription copy() {
			ProjectDescription copy = new ProjectDescription(fProject);
			for (ConfigurationDescription cfg : fConfigurations) {
				ConfigurationDescription cfgCopy = new ConfigurationDescription(copy, cfg.fData);
				cfg.fStorage.forEach((id, element) -> cfgCopy.fStorage.put(id, element.copy()));
				copy.fConfigurations.add(cfgCopy);
				if (cfg == fActive) {
					copy.fActive = cfgCopy;
				}
			}
			return copy;
		}

		@Override
		public ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data) {
			ConfigurationDescription cfg = new ConfigurationDescription(this, data);
			fConfigurations.add(cfg);
			if (fActive == null) {
				fActive = cfg;
			}
			return cfg;
		}

		@Override
		public ICConfigurationDescription[] getConfigurations() {
			return fConfigurations.toArray(new ICConfigurationDescription[0]);
		}

		@Override
		public ICConfigurationDescription getDefaultSettingConfiguration() {
			return fActive;
		}

		@Override
		public void setActiveConfiguration(ICConfigurationDescription cfg) {
			fActive = (ConfigurationDescription) cfg;
		}

		@Override
		public IProject getProject() {
			return fProject;
		}
	}

	private static class ConfigurationDescription implements ICConfigurationDescription {
		private final ProjectDescription fProjectDescription;
		private final CConfigurationData fData;
		private final Map<String, StorageElement> fStorage = new HashMap<>();

		ConfigurationDescription(ProjectDescription projectDescription, CConfigurationData data) {
			fProjectDescription = projectDescription;
			fData = data;
		}

		@Override
		public ICConfigurationDescription getConfiguration() {
			return this;
		}

		@Override
		public String getId() {
			return fData.getId();
		}

		@Override
		public String getName() {
			return fData.getName();
		}

		@Override
		public ICStorageElement getStorage(String id, boolean create) {
			return create ? fStorage.computeIfAbsent(id, StorageElement::new) : fStorage.get(id);
		}

		@Override
		public ICProjectDescription getProjectDescription() {
			return fProjectDescription;
		}
	}

	private static class StorageElement implements ICStorageElement {
		private final String fName;
		private final List<StorageElement> fChildren = new ArrayList<>();
		private String fValue;

		StorageElement(String name) {
			fName = name;
		}

		StorageElement copy() {
			StorageElement copy = new StorageElement(fName);
			copy.fValue = fValue;
			fChildren.forEach(child -> copy.fChildren.add(child.copy()));
			return copy;
		}

		@Override
		public ICStorageElement[] getChildrenByName(String name) {
			return fChildren.stream().filter(child -> child.fName.equals(name)).toArray(ICStorageElement[]::new);
		}

		@Override
		public ICStorageElement createChild(String name) {
			StorageElement child = new StorageElement(name);
			fChildren.add(child);
			return child;
		}

		@Override
		public String getValue() {
			return fValue;
		}

		@Override
		public void setValue(String value) {
			fValue = value;
		}
	}
}
