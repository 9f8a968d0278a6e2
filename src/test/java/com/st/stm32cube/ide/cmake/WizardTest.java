/*
 * Runs the registered New Project wizard through its own widgets and checks the projects it
 * produces: files, generated CMakeLists.txt text, nature, builder and the CMake options of each
 * configuration. runWizard opens the wizard on the display thread and hands each page to one
 * consumer, pressing Next between pages and Finish after the last. The last test runs the command
 * on a selected folder and checks that the wizard it opens starts from that folder's location. The
 * OpenSTLinux test sets a system property that stays set for later tests in the same JVM.
 */
package com.st.stm32cube.ide.cmake;

import static com.st.stm32cube.ide.cmake.TestSupport.after;
import static com.st.stm32cube.ide.cmake.TestSupport.click;
import static com.st.stm32cube.ide.cmake.TestSupport.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.st.stm32cube.ide.cmake.utils.CMakeOptions;
import com.st.stm32cube.ide.cmake.utils.CMakeUtils;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The New Project wizard, as registered, filled through its own widgets; and the command that opens it on a folder.
 */
@RunWith(EclipseRunner.class)
public class WizardTest {

	/**
	 * Opens the registered wizard, works each page through the action and presses Next, then Finish.
	 */
	@SafeVarargs
	private static void runWizard(Consumer<Composite>... pages) throws Exception {
		// The whole wizard runs inside one sync call; setBlockOnOpen(false) lets open return so
		// the loop can work the pages.
		TestSupport.sync(() -> {
			IWorkbenchWizard wizard;
			try {
				// The wizard is looked up by its registered id, so it is tested as the workbench
				// would create it; a CoreException becomes an AssertionError.
				wizard = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard("com.st.stm32cube.ide.cmake.wizards.STM32CmakeWizard").createWizard();
			} catch (CoreException e) {
				throw new AssertionError(e);
			}
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			dialog.setBlockOnOpen(false);
			dialog.open();
			// With three consumers, the first two pages are followed by Next and the third by
			// Finish.
			for (int i = 0; i < pages.length; i++) {
				pages[i].accept((Composite) dialog.getCurrentPage().getControl());
				click(dialog.getShell(), (i < pages.length - 1) ? "Next >" : "Finish");
			}
			// A null shell means the dialog closed, so Finish completed rather than leaving an
			// error on the page.
			assertTrue("the wizard closed", dialog.getShell() == null);
			return null;
		});
	}

	private static Consumer<Composite> fromTemplate(String name, String template) {
		return page -> {
			((Text) after(page, "Project name:")).setText(name);
			select(after(page, "Template:"), template);
		};
	}

	private static Consumer<Composite> device(String mcu) {
		return page -> select(after(page, "MCU:"), mcu);
	}

	private static String read(IProject project, String path) throws Exception {
		return Files.readString(project.getFile(path).getLocation().toFile().toPath());
	}

	private static CMakeOptions options(ICConfigurationDescription cfg) {
		CMakeOptions options = new CMakeOptions();
		options.load(cfg);
		return options;
	}

	/**
	 * The nature must be present, the configure builder must come first in the build spec, and the
	 * configuration names must match in the given order.
	 */
	private static void assertCmakeProject(IProject project, String... configurations) throws Exception {
		assertTrue(project.hasNature(CMakeUtils.CMAKE_PROJECT_NATURE_ID));
		assertEquals(CMakeUtils.CMAKE_CONFIGURE_BUILDER_ID, project.getDescription().getBuildSpec()[0].getBuilderName());
		ICConfigurationDescription[] cfgs = CoreModel.getDefault().getProjectDescription(project, false).getConfigurations();
		assertArrayEquals(configurations, Arrays.stream(cfgs).map(ICConfigurationDescription::getName).toArray());
	}

	@Test
	public void executableFromTemplate() throws Exception {
		// The first page's consumer does nothing, so its default choice is kept.
		runWizard(page -> { }, fromTemplate("exe", "Executable"), device("STM32F401RETx"));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("exe");
		// The file names follow the MCU name, upper case for the linker script and lower case for
		// the startup file.
		for (String file : new String[] {"STM32F401RETX_FLASH.ld", "Startup/startup_stm32f401retx.s", "cubeide-gcc.cmake", "Sources/main.c", "Sources/syscalls.c", "Sources/sysmem.c"}) {
			assertTrue(file, project.getFile(file).exists());
		}
		String cmakeLists = read(project, "CMakeLists.txt");
		// For this Cortex-M4 device the CMakeLists carries its CPU and FPU flags and the project
		// name in quotes.
		assertTrue(cmakeLists, cmakeLists.contains("\"-mcpu=cortex-m4\"") && cmakeLists.contains("\"-mfpu=fpv4-sp-d16\"") && cmakeLists.contains("\"exe\""));
		assertTrue(cmakeLists, cmakeLists.contains("Startup/startup_stm32f401retx.s") && cmakeLists.contains("\"../STM32F401RETX_FLASH.ld\""));
		assertCmakeProject(project, "Debug", "Release");
		ICConfigurationDescription[] cfgs = CoreModel.getDefault().getProjectDescription(project, false).getConfigurations();
		String mcuOption = ToolChainHelper.getDefaultToolChain().getBuildOptionMcuId();
		for (ICConfigurationDescription cfg : cfgs) {
			assertEquals("STM32F401RETx", ManagedBuildManager.getConfigurationForDescription(cfg).getToolChain().getOptionBySuperClassId(mcuOption).getValue());
			CMakeOptions options = options(cfg);
			assertEquals(".", options.getSourceDirectory());
			// Each configuration's build directory and build type equal its name, such as Debug.
			assertEquals(cfg.getName(), options.getBuildDirectory());
			assertEquals(cfg.getName(), options.getfCmakeBuildType());
			assertEquals("Unix Makefiles", options.getfGenerator());
			assertEquals("cubeide-gcc.cmake", options.getfCmakeToolchainFile());
		}
	}

	@Test
	public void staticLibraryFromTemplate() throws Exception {
		runWizard(page -> { }, fromTemplate("lib", "Static library"), device("STM32G071RBTx"));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("lib");
		assertTrue(project.getFile("cubeide-gcc.cmake").exists());
		assertFalse(project.getFile("Sources/main.c").exists());
		String cmakeLists = read(project, "CMakeLists.txt");
		// The library uses no main.c, and for this Cortex-M0+ device no -mfpu flag appears at all.
		assertTrue(cmakeLists, cmakeLists.contains("\"static-lib\"") && cmakeLists.contains("\"-mcpu=cortex-m0plus\"") && !cmakeLists.contains("-mfpu"));
		assertCmakeProject(project, "Debug", "Release");
	}

	@Test
	public void templatesFailOnUnknownDevice() throws Exception {
		for (String template : new String[] {"Executable", "Static library"}) {
			try {
				// Spaces are replaced to form the project name, so "Static library" becomes
				// "Static_library".
				TestSupport.fromTemplate(template.replace(' ', '_'), template, "STM32NOSUCH");
				fail(template + " reported success");
			} catch (InvocationTargetException e) {
				// An unknown device makes the setup task fail, and the cause carries this exact
				// message.
				assertEquals("Project setup failed", e.getCause().getMessage());
			}
		}
	}

	private static File sources(String name) throws Exception {
		File sources = Files.createTempDirectory(name).toFile();
		// A minimal CMakeLists.txt is enough for the folder to pass as a CMake source directory.
		Files.writeString(new File(sources, "CMakeLists.txt").toPath(), "cmake_minimum_required(VERSION 3.20)\nproject(ext C)\n");
		return sources;
	}

	private static Consumer<Composite> withExisting(String name, File sources) {
		return page -> {
			((Text) after(page, "Project name:")).setText(name);
			((Text) after(page, "Source directory:")).setText(sources.getPath());
		};
	}

	@Test
	public void existingSourcesElsewhere() throws Exception {
		File sources = sources("elsewhere");
		// The first page picks the existing-sources radio, the second gives the name and source
		// folder, and the third the device.
		runWizard(page -> click(page, "Project with existing CMake sources"), withExisting("ext", sources), device("STM32H745ZITx"));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("ext");
		// The outside sources appear in the project as a linked folder named after their
		// directory.
		IFolder link = project.getFolder(sources.getName());
		assertTrue(link.isLinked());
		assertEquals(sources.getPath(), link.getLocation().toOSString());
		// A project from existing sources gets one configuration, config_default, which is also
		// its build directory.
		assertCmakeProject(project, "config_default");
		CMakeOptions options = options(CoreModel.getDefault().getProjectDescription(project, false).getConfigurations()[0]);
		assertEquals(".", options.getSourceDirectory());
		assertEquals("config_default", options.getBuildDirectory());
		assertEquals("Unix Makefiles", options.getfGenerator());
	}

	@Test
	public void existingSourcesWithOpenSTLinux() throws Exception {
		// The property points at a directory holding an openstlinux-6.1 folder before the wizard
		// opens, and the third page then picks the OpenSTLinux SDK toolchain.
		File sdks = Files.createTempDirectory("sdks").toFile();
		new File(sdks, "openstlinux-6.1").mkdir();
		System.setProperty("openstlinux.sdk.dir", sdks.getPath());
		runWizard(page -> click(page, "Project with existing CMake sources"), withExisting("mpu", sources("mpu")),
				page -> select(after(page, "Toolchain:"), "OpenSTLinux SDK"));
		assertCmakeProject(ResourcesPlugin.getWorkspace().getRoot().getProject("mpu"), "config_default");
	}

	@Test
	public void commandOpensWizardOnFolder() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("cmd");
		project.create(null);
		project.open(null);
		IFolder folder = project.getFolder("sub");
		folder.create(true, true, null);
		// asyncExec is used because the command opens the wizard on the display thread, while this
		// thread goes on to wait for its shell; failures are only printed, since they cannot reach
		// the test thread.
		TestSupport.display().asyncExec(() -> {
			try {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				((ISetSelectionTarget) page.showView(IPageLayout.ID_PROJECT_EXPLORER)).selectReveal(new StructuredSelection(folder));
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.st.stm32cube.ide.cmake.commands.cmakeToSTM32CubeIde", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		Shell shell = TestSupport.waitForShell("New STM32 CMake Project");
		String location = TestSupport.sync(() -> {
			// Fields are read on the display thread; the template choice is absent and the source
			// directory is a text field.
			String text = ((Text) after(shell, "Location:")).getText();
			assertTrue(after(shell, "Source directory:") instanceof Text);
			assertTrue(TestSupport.find(shell, Button.class).stream().noneMatch(b -> b.getText().equals("Project from CMake template")));
			click(shell, "Cancel");
			return text;
		});
		// The wizard's location must be the selected folder's location in the file system.
		assertEquals(folder.getLocation().toOSString(), location);
	}
}
