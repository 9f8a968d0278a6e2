/*
 * Stand-in for Eclipse CDT's core model: the projects' descriptions, their configurations and settings storage.
 * As in CDT, a description asked for writing is a copy, stored when it is set; a description set is written
 * to the project's .cproject file, which is read when the IDE has no description for the project.
 */
package org.eclipse.cdt.core.model;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CoreModel implements ICProjectDescriptionManager {

	private static final CoreModel fDefault = new CoreModel();
	private static final String SETTINGS_FILE = ".cproject"; //$NON-NLS-1$

	private final Map<IProject, ProjectDescription> fDescriptions = new ConcurrentHashMap<>();

	public static CoreModel getDefault() {
		return fDefault;
	}

	public ICProjectDescriptionManager getProjectDescriptionManager() {
		return this;
	}

	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		ProjectDescription stored = fDescriptions.computeIfAbsent(project, CoreModel::read);
		return (stored != null && write) ? stored.copy() : stored;
	}

	@Override
	public ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) {
		// loadIfExists is ignored, so the description always starts with no configurations,
		// whereas CDT, given true, first loads the description kept in the project's .cproject
		// file.
		return new ProjectDescription(project);
	}

	@Override
	public void setProjectDescription(IProject project, ICProjectDescription des) {
		fDescriptions.put(project, (ProjectDescription) des);
		write((ProjectDescription) des);
	}

	private static Stream<Element> childElements(Element parent) {
		NodeList nodes = parent.getChildNodes();
		return IntStream.range(0, nodes.getLength()).mapToObj(nodes::item).filter(Element.class::isInstance).map(Element.class::cast);
	}

	private static void write(ProjectDescription description) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// The layout written here, configuration elements holding nested element ones under a
			// cproject root, is this stub's own; CDT's .cproject keeps its settings in
			// storageModule and cconfiguration elements instead.
			Element root = (Element) document.appendChild(document.createElement("cproject")); //$NON-NLS-1$
			for (ConfigurationDescription cfg : description.fConfigurations) {
				Element cfgElement = (Element) root.appendChild(document.createElement("configuration")); //$NON-NLS-1$
				cfgElement.setAttribute("id", cfg.getId()); //$NON-NLS-1$
				cfgElement.setAttribute("name", cfg.getName()); //$NON-NLS-1$
				cfgElement.setAttribute("active", Boolean.toString(cfg == description.fActive)); //$NON-NLS-1$
				cfg.fStorage.values().forEach(storage -> storage.write(cfgElement));
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(document), new StreamResult(out));
			description.fProject.getFile(SETTINGS_FILE).write(out.toByteArray(), true, false, false, null);
		} catch (Exception e) {
			// Failures are only logged, so setProjectDescription returns normally here, while
			// CDT's setProjectDescription declares CoreException for them.
			Platform.getLog(CoreModel.class).error("Cannot write the settings of " + description.fProject.getName(), e); //$NON-NLS-1$
		}
	}

	/**
	 * @return the description held by the project's .cproject file, or null when it has none
	 */
	private static ProjectDescription read(IProject project) {
		IFile file = project.getFile(SETTINGS_FILE);
		if (!file.exists()) {
			return null;
		}
		try (InputStream in = file.getContents(true)) {
			ProjectDescription description = new ProjectDescription(project);
			childElements(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement()).forEach(cfgElement -> {
				String id = cfgElement.getAttribute("id"); //$NON-NLS-1$
				String name = cfgElement.getAttribute("name"); //$NON-NLS-1$
				ConfigurationDescription cfg = (ConfigurationDescription) description.createConfiguration(null, new CConfigurationData() {
					@Override
					public String getId() {
						return id;
					}

					@Override
					public String getName() {
						return name;
					}
				});
				if (Boolean.parseBoolean(cfgElement.getAttribute("active"))) { //$NON-NLS-1$
					description.fActive = cfg;
				}
				childElements(cfgElement).map(StorageElement::read).forEach(storage -> cfg.fStorage.put(storage.fName, storage));
			});
			return description;
		} catch (Exception e) {
			Platform.getLog(CoreModel.class).error("Cannot read the settings of " + project.getName(), e); //$NON-NLS-1$
			return null;
		}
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
			// buildSystemId is ignored and the configuration takes its id and name straight from
			// data; CDT uses that id to choose the configuration data provider for the new
			// configuration.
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

		void write(Element parent) {
			Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElement("element")); //$NON-NLS-1$
			element.setAttribute("name", fName); //$NON-NLS-1$
			if (fValue != null) {
				element.setAttribute("value", fValue); //$NON-NLS-1$
			}
			fChildren.forEach(child -> child.write(element));
		}

		static StorageElement read(Element element) {
			StorageElement storage = new StorageElement(element.getAttribute("name")); //$NON-NLS-1$
			storage.fValue = element.hasAttribute("value") ? element.getAttribute("value") : null; //$NON-NLS-1$ //$NON-NLS-2$
			childElements(element).map(StorageElement::read).forEach(storage.fChildren::add);
			return storage;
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
