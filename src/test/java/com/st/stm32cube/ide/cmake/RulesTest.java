/*
 * Checks, without the UI, the validation statuses of the wizard's fields, the test for a CMake
 * source directory, activation of CMake options, a failed project setup, and template variable
 * replacement. Each test builds its own projects and temporary directories in the shared
 * workspace, so none depends on another's order.
 */
package com.st.stm32cube.ide.cmake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.stm32cube.ide.cmake.utils.CMakeOptions;
import com.st.stm32cube.ide.cmake.utils.CMakeUtils;
import com.st.stm32cube.ide.cmake.wizards.STM32CmakeWizard.BuildDirectoryStatus;
import com.st.stm32cube.ide.cmake.wizards.STM32CmakeWizard.ProjectLocationStatus;
import com.st.stm32cube.ide.cmake.wizards.STM32CmakeWizard.ProjectNameStatus;
import com.st.stm32cube.ide.cmake.wizards.STM32CmakeWizard.SourceDirectoryStatus;
import com.st.stm32cube.ide.cmake.wizards.templates.ExecGenerator;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules that the wizard, the builder and the generators rest on.
 */
@RunWith(EclipseRunner.class)
public class RulesTest {

	@Test
	public void wizardStatuses() throws Exception {
		// An existing project named "busy" makes both its name and its location count as taken
		// below.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("busy");
		project.create(null);
		File empty = Files.createTempDirectory("empty").toFile();
		File sources = Files.createTempDirectory("sources").toFile();
		new File(sources, "CMakeLists.txt").createNewFile();

		// A name of only whitespace counts as empty, not as a name to check for clashes.
		assertEquals(ProjectNameStatus.NAME_EMPTY, ProjectNameStatus.validate(" "));
		assertEquals(ProjectNameStatus.NAME_BUSY, ProjectNameStatus.validate("busy"));
		assertEquals(ProjectNameStatus.OK, ProjectNameStatus.validate("free"));

		assertEquals(ProjectLocationStatus.PATH_EMPTY, ProjectLocationStatus.validate(""));
		// A location with a variable that cannot be resolved yields ERROR rather than an empty or
		// busy status.
		assertEquals(ProjectLocationStatus.ERROR, ProjectLocationStatus.validate("${no_such_variable}"));
		assertEquals(ProjectLocationStatus.LOCATION_BUSY, ProjectLocationStatus.validate(project.getLocation().toOSString()));
		assertEquals(ProjectLocationStatus.OK, ProjectLocationStatus.validate(empty.getPath()));

		assertEquals(SourceDirectoryStatus.PATH_EMPTY, SourceDirectoryStatus.validate(""));
		assertEquals(SourceDirectoryStatus.NO_SRC_DIR, SourceDirectoryStatus.validate(empty.getPath()));
		assertEquals(SourceDirectoryStatus.OK, SourceDirectoryStatus.validate(sources.getPath()));

		assertEquals(BuildDirectoryStatus.PATH_EMPTY, BuildDirectoryStatus.validate(""));
		// For the build directory, an existing directory is refused with PATH_EXIST, while a path
		// not yet created, such as a "build" child of that directory, is OK.
		assertEquals(BuildDirectoryStatus.PATH_EXIST, BuildDirectoryStatus.validate(empty.getPath()));
		assertEquals(BuildDirectoryStatus.OK, BuildDirectoryStatus.validate(new File(empty, "build").getPath()));
	}

	@Test
	public void checkCmakeSourceDirectory() throws Exception {
		File sources = Files.createTempDirectory("check").toFile();
		// null, whitespace and a directory without CMakeLists.txt all give false; the last check
		// shows that a path to the CMakeLists.txt file itself, not its folder, also gives false.
		assertFalse(CMakeUtils.checkCmakeSourceDirectory(null));
		assertFalse(CMakeUtils.checkCmakeSourceDirectory(" "));
		assertFalse(CMakeUtils.checkCmakeSourceDirectory(sources.getPath()));
		File cmakeLists = new File(sources, "CMakeLists.txt");
		cmakeLists.createNewFile();
		assertTrue(CMakeUtils.checkCmakeSourceDirectory(sources.getPath()));
		assertFalse(CMakeUtils.checkCmakeSourceDirectory(cmakeLists.getPath()));
	}

	@Test
	public void optionsActivation() throws Exception {
		IProject project = TestSupport.fromTemplate("active", "Executable", "STM32F401RETx");
		CMakeOptions options = BuilderTest.activeOptions(project);
		// Options of a freshly set up project are not active until they are activated, for
		// instance by a configure build.
		assertFalse(options.isActive());
		options.activate();
		assertTrue(options.isActive());
		// the other configuration is not the active one
		CMakeOptions release = new CMakeOptions();
		// Index 1 is the second configuration, Release for this template, which stays inactive
		// while Debug is activated.
		release.load(CoreModel.getDefault().getProjectDescription(project, false).getConfigurations()[1]);
		assertFalse(release.isActive());
		// Changing the build type after activating makes isActive false again, so being active
		// depends on the current values matching those stored at activation.
		options.setfCmakeBuildType("MinSizeRel");
		assertFalse(options.isActive());
		options.activate();
		// Activation is stored with the configuration, so a freshly loaded copy also reports
		// active until deActivate.
		assertTrue(BuilderTest.activeOptions(project).isActive());
		options.deActivate();
		assertFalse(options.isActive());
		assertFalse(new CMakeOptions().isActive());
	}

	@Test
	public void setupWithUnknownToolChainFails() throws Exception {
		IProject project = CMakeUtils.createBaseCdtProject("unknown", null);
		// An unknown toolchain id makes setup return false, leaving the project with neither the
		// CMake nature nor a CDT project description.
		assertFalse(CMakeUtils.setupForCmake(project, "no.such.toolchain", CMakeUtils.TOOLCHAIN_MCUARMGCC_PROJECTTYPE_ID, List.of(), List.of()));
		assertFalse(project.hasNature(CMakeUtils.CMAKE_PROJECT_NATURE_ID));
		assertEquals(null, CoreModel.getDefault().getProjectDescription(project, false));
	}

	@Test
	public void templateVariablesReplaced() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("vars");
		project.create(null);
		project.open(null);
		// The sources replacement contains "$1", and the text must keep it literally, so
		// replacement values are not treated as pattern group references; the target file goes
		// into a subfolder.
		assertTrue(new ExecGenerator().processTemplateResource("exec_lib_template.txt",
				Map.of("<TEMPLATE_VAR_TARGET_SETTINGS>", "set (PROJECT_NAME \"vars\")\n", "<TEMPLATE_VAR_SOURCES>", "\tSources/a$1.c\n"), project, "sub/CMakeLists.txt"));
		String text = Files.readString(project.getFile("sub/CMakeLists.txt").getLocation().toFile().toPath());
		assertTrue(text, text.contains("set (PROJECT_NAME \"vars\")") && text.contains("\tSources/a$1.c") && !text.contains("<TEMPLATE_VAR"));
		// A template resource that does not exist yields false rather than an exception.
		assertFalse(new ExecGenerator().processTemplateResource("no_such_template.txt", null, project, "none.txt"));
	}
}
