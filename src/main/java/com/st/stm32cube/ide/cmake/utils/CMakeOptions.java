package com.st.stm32cube.ide.cmake.utils;

import java.util.Objects;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Holds seven CMake option strings for one CDT configuration description. The fields are the
 * working copy; they are written into the description's storage module once one is associated, and
 * copied to instance-scope preferences under a per-configuration key by activate().
 */
public class CMakeOptions {
    // storage key
    private static final String STORAGE_MODULE_ID     = "com.st.stm32cube.ide.cmake.cmakeTarget";

    // option tags
    private static final String OPTION_TAG_SOURCE_DIR = "src";
    /**
     * Each tag names both a storage child element and a preference key, so renaming one leaves
     * values already saved under the old name unread.
     */
    private static final String OPTION_TAG_BUILD_DIR  = "build";
    private static final String OPTION_TAG_GENERATOR  = "generator";
    private static final String OPTION_TAG_MISC       = "misc_command";
    private static final String OPTION_TAG_CMAKE_BUILD_TYPE = "cmake_build_type";
    private static final String OPTION_TAG_CMAKE_EXPORT_COMPILE_COMMANDS = "cmake_export_compile_commands";
    private static final String OPTION_TAG_CMAKE_TOOLCHAIN_FILE = "cmake_toolchain_file";
    /**
     * The delimiter and the UNDEF marker are used only by isActive() to build and compare joined
     * option strings.
     */
    private static final String OPTION_DELIM  = ":";
    private static final String OPTION_UNDEF  = "UNDEF";

    // CMake options, default to empty ones
    private String fSourceDirectory = "";
    private String fBuildDirectory = "";
    private String fGenerator = "";
    private String fMiscCommand = "";
    private String fCmakeBuildType ="";
    private String fCmakeExportCompileCommands ="";
    private String fCmakeToolchainFile ="";

    // associated Configuration or null
    private ICConfigurationDescription fConfigDescription;
    /**
     * Cached storage module of fConfigDescription; load() and store() reset it to null so it is
     * fetched again for the new description.
     */
    private ICStorageElement fStorageModule;

    /**
     * Default constructor
     */
    public CMakeOptions() {

        // leave CMakeOptions with empty ones
    }

    /**
     * Constructor
     *
     * @param sourceDirectory   source dir option
     * @param buildDirectory    build dir option
     * @param generator         generator option
     * @param miscCommand       misc commands
     */
    public CMakeOptions(String sourceDirectory, String buildDirectory, String generator,
            String cmakeBuildType, String cmakeExportCompileCommands, String cmakeToolchaineFile, String miscCommand) {
        // source directory
        fSourceDirectory = sourceDirectory;

        // build directory
        fBuildDirectory = buildDirectory;

        // generator
        fGenerator = generator;

        // build type
        fCmakeBuildType = cmakeBuildType;

        // export compile commands
        fCmakeExportCompileCommands = cmakeExportCompileCommands;

        // toolchaine file
        fCmakeToolchainFile = cmakeToolchaineFile;

        // misc options
        fMiscCommand = miscCommand;
    }

    /**
     * Returns the source directory option.
     *
     * @return the source directory option, or empty if none
     */
    public String getSourceDirectory() {

        return fSourceDirectory;
    }

    /**
     * Sets the source directory option.
     *
     * @param sourceDirectory The source directory option to set (shall not be null)
     */
    public void setSourceDirectory(String sourceDirectory) {

        // Storage is touched only when the value really changes; Objects.equals also tolerates
        // null on either side. Without an associated description, only the field is updated.
        if (!Objects.equals(sourceDirectory, fSourceDirectory)) {
            fSourceDirectory = sourceDirectory;
            ICStorageElement se = getStorage(OPTION_TAG_SOURCE_DIR);
            if (se != null) {
                se.setValue(fSourceDirectory);
            }
        }
    }

    /**
     * Returns the build directory option.
     *
     * @return the build directory option, or empty if none
     */
    public String getBuildDirectory() {

        return fBuildDirectory;
    }

    /**
     * Sets the build directory option.
     *
     * @param buildDirectory The build directory option to set (shall not be null)
     */
    public void setBuildDirectory(String buildDirectory) {

        if (!Objects.equals(buildDirectory, fBuildDirectory)) {
            fBuildDirectory = buildDirectory;
            ICStorageElement se = getStorage(OPTION_TAG_BUILD_DIR);
            if (se != null) {
                se.setValue(fBuildDirectory);
            }
        }
    }

    /**
     * Returns the generator option.
     *
     * @return the generator option, or empty if none
     */
    public String getfGenerator() {

        return fGenerator;
    }

    /**
     * Sets the generator option.
     *
     * @param generator The generator option to set (shall not be null)
     */
    public void setGenerator(String generator) {

        if (!Objects.equals(generator, fGenerator)) {
            fGenerator = generator;
            ICStorageElement se = getStorage(OPTION_TAG_GENERATOR);
            if (se != null) {
                se.setValue(fGenerator);
            }
        }
    }

    /**
     * Returns the miscellaneous commands
     *
     * @return the miscellaneous commands, or empty if none
     */
    public String getMiscCommand() {

        return fMiscCommand;
    }

    /**
     * Sets the miscellaneous command.
     *
     * @param miscCommand The miscellaneous command to set (shall not be null)
     */
    public void setMiscCommand(String miscCommand) {

        if (!Objects.equals(miscCommand, fMiscCommand)) {
            fMiscCommand = miscCommand;
            ICStorageElement se = getStorage(OPTION_TAG_MISC);
            if (se != null) {
                se.setValue(fMiscCommand);
            }
        }
    }

    /**
     * Returns the CMake build type
     *
     * @return the build type, or empty if none
     */
    public String getfCmakeBuildType() {

        return fCmakeBuildType;
    }

    /**
     * Sets the Cmake build type.
     *
     * @param cmakeBuildType The cmake build type to set (shall not be null)
     */
    public void setfCmakeBuildType(String cmakeBuildType) {

        if (!Objects.equals(cmakeBuildType, fCmakeBuildType)) {
            fCmakeBuildType = cmakeBuildType;
            ICStorageElement se = getStorage(OPTION_TAG_CMAKE_BUILD_TYPE);
            if (se != null) {
                se.setValue(fCmakeBuildType);
            }
        }
    }

    /**
     * Returns the CMake toolchain file option
     *
     * @return the CMake toolchain file, or empty if none
     */
    public String getfCmakeToolchainFile() {

        return fCmakeToolchainFile;
    }

    /**
     * Sets the Cmake toolchain file option
     *
     * @param cmakeToolchainFile The cmake toolchainefile option to set (shall not be null)
     */
    public void setfCmakeToolchainFile(String cmakeToolchainFile) {

        if (!Objects.equals(cmakeToolchainFile, fCmakeToolchainFile)) {
            fCmakeToolchainFile = cmakeToolchainFile;
            ICStorageElement se = getStorage(OPTION_TAG_CMAKE_TOOLCHAIN_FILE);
            if (se != null) {
                se.setValue(fCmakeToolchainFile);
            }
        }
    }

    /**
     * Returns the CMake export compile commands option
     *
     * @return the CMake export compile commands option, or empty if none
     */
    public String getfCmakeExportCompileCommands() {

        return fCmakeExportCompileCommands;
    }

    /**
     * Sets the Cmake export compile commands option
     *
     * @param cmakeExportCompileCommands The cmake export compile commands option to set (shall not be null)
     */
    public void setfCmakeExportCompileCommands(String cmakeExportCompileCommands) {

        if (!Objects.equals(cmakeExportCompileCommands, fCmakeExportCompileCommands)) {
            fCmakeExportCompileCommands = cmakeExportCompileCommands;
            ICStorageElement se = getStorage(OPTION_TAG_CMAKE_EXPORT_COMPILE_COMMANDS);
            if (se != null) {
                se.setValue(fCmakeExportCompileCommands);
            }
        }
    }

    /**
     * Loads the CMake options from given ConfigurationDescription and remember association.
     * Options are initialized empty if not defined in ConfigurationDescription.
     *
     * @param configDescription The ConfigurationDescription to use (shall not be null)
     */
    public void load(ICConfigurationDescription configDescription) {
        // remember Configuration Description
        fConfigDescription = configDescription;

        // update Storage module
        fStorageModule = null;

        // update CMake options
        ICStorageElement se;

        //
        // source directory
        //
        se = getStorage(OPTION_TAG_SOURCE_DIR);
        // A missing element leaves the field as it was, so values set before load() survive when
        // no storage module can be obtained. An element with no value, for example one just
        // created by getStorage(), reads as empty.
        if (se != null) {
            fSourceDirectory = (se.getValue() != null)? se.getValue(): "";
        }
        //
        // build directory
        //
        se = getStorage(OPTION_TAG_BUILD_DIR);
        if (se != null) {
            fBuildDirectory = (se.getValue() != null) ? se.getValue() : "";
        }
        //
        // generator
        //
        se = getStorage(OPTION_TAG_GENERATOR);
        if (se != null) {
            fGenerator = (se.getValue() != null) ? se.getValue() : "";
        }
        //
        // build type
        //
        se = getStorage(OPTION_TAG_CMAKE_BUILD_TYPE);
        if (se != null) {
            fCmakeBuildType = (se.getValue() != null) ? se.getValue() : "";
        }
        //
        // compile commands
        //
        se = getStorage(OPTION_TAG_CMAKE_EXPORT_COMPILE_COMMANDS);
        if (se != null) {
            fCmakeExportCompileCommands = (se.getValue() != null) ? se.getValue() : "";
        }
        //
        // toolchain file
        //
        se = getStorage(OPTION_TAG_CMAKE_TOOLCHAIN_FILE);
        if (se != null) {
            fCmakeToolchainFile = (se.getValue() != null) ? se.getValue() : "";
        }
        //
        // misc. commands
        //
        se = getStorage(OPTION_TAG_MISC);
        if (se != null) {
            fMiscCommand = (se.getValue() != null) ? se.getValue() : "";
        }
    }

    /**
     * Stores the CMake options into given ConfigurationDescription and remember association.
     *
     * @param configDescription The ConfigurationDescription to use (shall not be null)
     */
    public void store(ICConfigurationDescription configDescription) {

        // remember Configuration Description
        fConfigDescription = configDescription;

        // update Storage module
        fStorageModule = null;

        // update CMake options
        ICStorageElement se;

        //
        // source directory
        //
        se = getStorage(OPTION_TAG_SOURCE_DIR);
        // getStorage() creates any missing child, so after store() every tag exists in the module
        // even when its value is empty.
        if (se != null) {
            se.setValue(fSourceDirectory);
        }
        //
        // build directory
        //
        se = getStorage(OPTION_TAG_BUILD_DIR);
        if (se != null) {
            se.setValue(fBuildDirectory);
        }
        //
        // generator
        //
        se = getStorage(OPTION_TAG_GENERATOR);
        if (se != null) {
            se.setValue(fGenerator);
        }
        //
        // build type
        //
        se = getStorage(OPTION_TAG_CMAKE_BUILD_TYPE);
        if (se != null) {
            se.setValue(fCmakeBuildType);
        }
        //
        // compile commands
        //
        se = getStorage(OPTION_TAG_CMAKE_EXPORT_COMPILE_COMMANDS);
        if (se != null) {
            se.setValue(fCmakeExportCompileCommands);
        }
        //
        // toolchain file
        //
        se = getStorage(OPTION_TAG_CMAKE_TOOLCHAIN_FILE);
        if (se != null) {
            se.setValue(fCmakeToolchainFile);
        }
        //
        // misc. commands
        //
        se = getStorage(OPTION_TAG_MISC);
        if (se != null) {
            se.setValue(fMiscCommand);
        }
    }

    /**
     * Stores the associated Configuration and
     * sets the associated Configuration options as active one
     */
    public void activate() {
        // Does nothing until load() or store() has associated a description. Otherwise all seven
        // options go into the node named by getStateKey().
        if (fConfigDescription != null) {
            // get Instance State node
            // null if the Preferences implementation does not have access to the node path
            IEclipsePreferences prefsStore = InstanceScope.INSTANCE.getNode("com.st.stm32cube.ide.cmake");
            if (prefsStore != null) {
                Preferences node = prefsStore.node(getStateKey());
                node.put(OPTION_TAG_SOURCE_DIR, fSourceDirectory);
                node.put(OPTION_TAG_BUILD_DIR, fBuildDirectory);
                node.put(OPTION_TAG_GENERATOR, fGenerator);
                node.put(OPTION_TAG_CMAKE_BUILD_TYPE, fCmakeBuildType);
                node.put(OPTION_TAG_CMAKE_EXPORT_COMPILE_COMMANDS, fCmakeExportCompileCommands);
                node.put(OPTION_TAG_CMAKE_TOOLCHAIN_FILE, fCmakeToolchainFile);
                node.put(OPTION_TAG_MISC, fMiscCommand);    
                // store
                try {
                    // A flush failure is only printed; the values already put into the node are
                    // not rolled back.
                    prefsStore.flush();
                } catch (BackingStoreException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears the CMake options from Instance State
     */
    public void deActivate() {
        // Removing the node drops every option of this configuration at once. After that,
        // isActive() reads UNDEF for each tag and returns false.
        if (fConfigDescription != null) {
            // get Instance State node
            // null if the Preferences implementation does not have access to the node path
            IEclipsePreferences prefsStore = InstanceScope.INSTANCE.getNode("com.st.stm32cube.ide.cmake");
            if (prefsStore != null) {
                Preferences node = prefsStore.node(getStateKey());
                try {
                    node.removeNode();
                    // store
                    prefsStore.flush();
                } catch (BackingStoreException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tells whether current CMake options are the ones in active Configuration
     *
     * @return true if current CMake options are the ones in active Configuration, false otherwise
     */
    public boolean isActive() {

        boolean isActive = false;
        if (fConfigDescription != null) {
            // get Instance State node
            IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.st.stm32cube.ide.cmake");
            // prefs.node() creates an empty node if none exists, so a configuration never
            // activated reads all defaults here.
            Preferences node = prefs.node(getStateKey());
            // build raw state options
            String activeOptions = node.get(OPTION_TAG_SOURCE_DIR, OPTION_UNDEF) + OPTION_DELIM +
                                   node.get(OPTION_TAG_BUILD_DIR,  OPTION_UNDEF) + OPTION_DELIM +
                                   node.get(OPTION_TAG_GENERATOR,  OPTION_UNDEF) + OPTION_DELIM +
                                   node.get(OPTION_TAG_CMAKE_BUILD_TYPE, OPTION_UNDEF) + OPTION_DELIM +
                                   node.get(OPTION_TAG_CMAKE_EXPORT_COMPILE_COMMANDS, OPTION_UNDEF) + OPTION_DELIM +
                                   node.get(OPTION_TAG_CMAKE_TOOLCHAIN_FILE, OPTION_UNDEF) + OPTION_DELIM +
                                   node.get(OPTION_TAG_MISC,       OPTION_UNDEF);
            // build raw current options
            String currentOptions = fSourceDirectory + OPTION_DELIM +
                                    fBuildDirectory  + OPTION_DELIM +
                                    fGenerator       + OPTION_DELIM +
                                    fCmakeBuildType  + OPTION_DELIM +
                                    fCmakeExportCompileCommands + OPTION_DELIM +
                                    fCmakeToolchainFile + OPTION_DELIM +
                                    fMiscCommand;
            // compare both
            isActive = activeOptions.equals(currentOptions);
        }
        return isActive;
    }

    /**
     * Builds and returns Instance state key from Configuration associated with current
     * ConfigurationDescription.
     * Returns "NULL_STATE_KEY" when there is no Configuration associated.
     *
     * @return the state key to be used for instance scope
     */
    private String getStateKey() {

        // Every description whose configuration is missing or not owned by a project shares this
        // one key, and so shares one preference node.
        String stateKey = "NULL_STATE_KEY";

        if (fConfigDescription != null) {
            // get the Configuration
            IConfiguration config = ManagedBuildManager.getConfigurationForDescription(fConfigDescription);
            if (config != null) {
                // could be a project or a folder
                IResource res = config.getOwner();
                // For project "app" with configuration "Debug" the key is "app:Debug".
                // Configurations owned by a folder fall back to NULL_STATE_KEY.
                if (res instanceof IProject) {
                    // in case of a project use: "ProjName:ConfigName"
                    stateKey = ((IProject) res).getName() + ":" + config.getName();
                }
            }
        }

        return stateKey;
    }

    /**
     * Returns the Storage Element and create it if it does not exist
     *
     * @param optionTag Designate the wanted storage element
     *
     * @return The optionTag StorageElement or null if no associated
     */
    private ICStorageElement getStorage(String optionTag) {

    	ICStorageElement ret = null;

        // get storage
        if (fStorageModule == null) {
            // On CoreException the module stays null, so this returns null and the fetch is
            // retried on the next call.
            try {
                if (fConfigDescription != null) {
                    // Passing true asks the description to create the storage module if it does
                    // not exist yet.
                    fStorageModule = fConfigDescription.getStorage(STORAGE_MODULE_ID, true);
                }
            } catch (CoreException e) {
                e.printStackTrace();
            }
        }

        if (fStorageModule != null) {
            // Only the first child with this tag is used; any further children of the same name
            // are ignored.
            ICStorageElement[] tags = fStorageModule.getChildrenByName(optionTag);
            if (tags.length == 0) {
                // not found, create it
                ret = fStorageModule.createChild(optionTag);
            } else {
                ret = tags[0];
            }
        }
        return ret;
    }
}
