/*
 * Stand-in for Eclipse CDT's managed build: a build configuration, as declared in the build definitions
 * or made from one for a project, with its builder settings and its own copy of the tool-chain.
 * Its build settings are written to and read from the storage of its configuration description.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.VariablesPlugin;

public class Configuration implements IConfiguration {

	private final String fId;
	private String fName;
	private final ManagedProject fManagedProject;
	private final ToolChain fToolChain;
	private final Builder fBuilder = new Builder();
	private ICConfigurationDescription fDescription;

	private final CConfigurationData fData = new CConfigurationData() {
		@Override
		public String getId() {
			return fId;
		}

		@Override
		public String getName() {
			return fName;
		}
	};

	private static class Builder implements IBuilder {
		private boolean fManagedBuildOn = true;
		private String fBuildPath = ""; //$NON-NLS-1$
		private boolean fUseDefaultBuildArgsOnly = true;
		private String fCommand = "make"; //$NON-NLS-1$
		private String fArguments = ""; //$NON-NLS-1$
		private String fIncrementalBuildTarget = "all"; //$NON-NLS-1$
		private String fCleanBuildTarget = "clean"; //$NON-NLS-1$

		@Override
		public void setManagedBuildOn(boolean on) {
			fManagedBuildOn = on;
		}

		@Override
		public void setBuildPath(String path) {
			fBuildPath = path;
		}

		@Override
		public void setUseDefaultBuildArgsOnly(boolean on) {
			fUseDefaultBuildArgsOnly = on;
		}

		@Override
		public void setArguments(String args) {
			fArguments = args;
		}

		@Override
		public void setIncrementalBuildTarget(String target) {
			fIncrementalBuildTarget = target;
		}

		@Override
		public void setCleanBuildTarget(String target) {
			fCleanBuildTarget = target;
		}

		@Override
		public IPath getBuildLocation() {
			try {
				return new Path(VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(fBuildPath));
			} catch (CoreException e) {
				return new Path(fBuildPath);
			}
		}
	}

	/**
	 * A configuration declared in the build definitions.
	 */
	public Configuration(IConfigurationElement element) {
		fId = element.getAttribute("id"); //$NON-NLS-1$
		fName = element.getAttribute("name"); //$NON-NLS-1$
		fManagedProject = null;
		fToolChain = new ToolChain(element.getChildren("toolChain")[0]); //$NON-NLS-1$
	}

	/**
	 * A configuration of the managed project, made from another one.
	 */
	public Configuration(ManagedProject managedProject, Configuration cloneConfig, String id, boolean cloneChildren, boolean temporary) {
		fId = id;
		fName = cloneConfig.fName;
		fManagedProject = managedProject;
		fToolChain = new ToolChain(cloneConfig.fToolChain);
		managedProject.addConfiguration(this);
	}

	/**
	 * A configuration of the managed project, read from the build settings stored in its configuration description.
	 */
	public Configuration(ManagedProject managedProject, ICConfigurationDescription description, ICStorageElement storage) {
		fId = description.getId();
		fName = description.getName();
		fManagedProject = managedProject;
		fToolChain = (ToolChain) ManagedBuildManager.getExtensionToolChain(child(storage, "toolChain").getValue()); //$NON-NLS-1$
		fToolChain.load(storage);
		fBuilder.fBuildPath = child(storage, "buildPath").getValue(); //$NON-NLS-1$
		fBuilder.fArguments = child(storage, "arguments").getValue(); //$NON-NLS-1$
		fBuilder.fCommand = child(storage, "command").getValue(); //$NON-NLS-1$
		managedProject.addConfiguration(this);
	}

	/**
	 * Writes the build settings into the storage of the configuration description.
	 */
	public void store(ICStorageElement storage) {
		// This stub stores only the tool-chain, build path, arguments and command. CDT's
		// Configuration also stores the builder's other settings, such as the managed build flag
		// and the build targets, so in this stub those settings go back to their defaults when
		// read back.
		child(storage, "toolChain").setValue(fToolChain.getId()); //$NON-NLS-1$
		fToolChain.store(storage);
		child(storage, "buildPath").setValue(fBuilder.fBuildPath); //$NON-NLS-1$
		child(storage, "arguments").setValue(fBuilder.fArguments); //$NON-NLS-1$
		child(storage, "command").setValue(fBuilder.fCommand); //$NON-NLS-1$
	}

	static ICStorageElement child(ICStorageElement storage, String name) {
		ICStorageElement[] children = storage.getChildrenByName(name);
		return (children.length > 0) ? children[0] : storage.createChild(name);
	}

	public CConfigurationData getConfigurationData() {
		return fData;
	}

	public void setConfigurationDescription(ICConfigurationDescription description) {
		fDescription = description;
	}

	/**
	 * The build artifact is CMake's: there is nothing to describe to the configuration description.
	 */
	public void exportArtifactInfo() {
	}

	public void setName(String name) {
		fName = name;
	}

	public void setBuildCommand(String command) {
		fBuilder.fCommand = command;
	}

	public IBuilder getEditableBuilder() {
		return fBuilder;
	}

	@Override
	public String getId() {
		return fId;
	}

	@Override
	public String getName() {
		return fName;
	}

	@Override
	public IResource getOwner() {
		return (fManagedProject != null) ? fManagedProject.getOwner() : null;
	}

	@Override
	public IBuilder getBuilder() {
		return fBuilder;
	}

	@Override
	public IToolChain getToolChain() {
		return fToolChain;
	}
}
